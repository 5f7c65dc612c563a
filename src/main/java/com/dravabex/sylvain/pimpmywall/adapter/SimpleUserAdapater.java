/*
 * Shows a list of SimpleUser names in which at most one row is highlighted as selected. The
 * adapter keeps the selected position in selectedItem. onBindViewHolder compares each position
 * against it to pick the selected or unselected colours and the check icon. A tap moves the
 * selection and redraws the old row and the new one. The three colours are resolved once from
 * resources in the constructor.
 */
package com.dravabex.sylvain.pimpmywall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.SimpleUser;

import java.util.List;

public class SimpleUserAdapater extends RecyclerView.Adapter<SimpleUserAdapater.ViewHolder> {

    private List<SimpleUser> simpleUserList;
    private int selectedColor;
    private int notSelectedColor;
    private int textNotSelectedColor;
    /**
     * -1 means nothing is selected. It matches no position, so every row binds as unselected.
     */
    private int selectedItem = -1;

    public SimpleUserAdapater(List<SimpleUser> simpleUserList, Context context) {
        this.simpleUserList = simpleUserList;
        selectedColor = ContextCompat.getColor(context, R.color.accent);
        notSelectedColor = ContextCompat.getColor(context, R.color.white);
        textNotSelectedColor = ContextCompat.getColor(context, R.color.grey_400);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // Inflating with a null parent drops the layout params declared on the item layout's root.
       View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_user, null);
       return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SimpleUser simpleUser = simpleUserList.get(position);
        holder.userNameTextView.setText(simpleUser.getUserName());

        // The selected row shows the accent colour as its background and separator, white text,
        // and a visible check.
        if (position == selectedItem) {
            holder.userNameTextView.setTextColor(notSelectedColor);
            holder.itemView.setBackgroundColor(selectedColor);
            holder.checkedImageView.setVisibility(View.VISIBLE);
            holder.separator.setBackgroundColor(selectedColor);
        } else {
            // Any other row shows a white background, grey text and a grey separator. Its check is
            // INVISIBLE, so it still takes up space and the name does not shift when the row is
            // selected.
            holder.separator.setBackgroundColor(textNotSelectedColor);
            holder.userNameTextView.setTextColor(textNotSelectedColor);
            holder.itemView.setBackgroundColor(notSelectedColor);
            holder.checkedImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return simpleUserList.size();
    }

    public int getSelectedItem() {
       return selectedItem;
    }

    /**
     * This only stores the index and asks for no redraw. Rows change appearance the next time they
     * are bound.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView userNameTextView;
        private ImageView checkedImageView;
        private View separator;

        public ViewHolder(View itemView) {
            super(itemView);
            checkedImageView = itemView.findViewById(R.id.checked_imageview);
            userNameTextView = itemView.findViewById(R.id.user_name_textview);
            separator = itemView.findViewById(R.id.separator);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Example: row 2 is selected and row 5 is tapped. Row 2 is redrawn with the unselected
            // colours, selectedItem becomes 5, and row 5 is redrawn as selected.
            if (v == itemView) {
                notifyItemChanged(selectedItem);
                selectedItem = getAdapterPosition();
                notifyItemChanged(selectedItem);
            }
        }
    }
}
