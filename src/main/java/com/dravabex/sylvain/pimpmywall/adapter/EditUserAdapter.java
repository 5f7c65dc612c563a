/*
 * Lists an editable header followed by one row per URL in imageList, and keeps the chosen URL in
 * imageUrl. The header (through onUrlChanged) and a tap on an image row both set imageUrl and
 * report it to Listener.onImageSelected. A tap also moves the highlight held in selectedItem and
 * rebinds the header so it shows the new URL. Position 0 is always the header, so image rows map
 * to imageList through getImagePosition.
 */
package com.dravabex.sylvain.pimpmywall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.view.EditProfileHeaderView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EditUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final static int TYPE_HEADER = 0;
    public final static int TYPE_IMAGE = 1;


    private List<String> imageList;
    private Listener listener;
    private String imageUrl;
    /**
     * Adapter position of the highlighted image row, not an index into imageList; -1 means no row
     * is highlighted.
     */
    private int selectedItem = -1;
    private Context context;

    public EditUserAdapter(List<String> imageList, Context context) {
        this.imageList = imageList;
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER :
                EditProfileHeaderView editProfileHeaderView = new EditProfileHeaderView(parent.getContext());
                return new HeaderViewHolder(editProfileHeaderView);
            case TYPE_IMAGE :
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_default_image, null);
                return new ImageViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(getItemViewType(position) == TYPE_HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The header is given the current imageUrl on every bind, which is how a tapped image
            // reaches it after notifyItemChanged(0).
            headerViewHolder.editProfileHeaderView.setUrl(imageUrl);
        } else if(getItemViewType(position) == TYPE_IMAGE) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            Picasso.get()
                    .load(imageList.get(getImagePosition(position)))
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_broken_image_grey_24dp))
                    .into(imageViewHolder.defaultImageView);

            // Compared with the adapter position, which matches what onClick stores in
            // selectedItem.
            if (selectedItem == position) {
                imageViewHolder.selectedImageView.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.selectedImageView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty imageList still shows the header on its own.
        return imageList.size() + 1;
    }

    // The header takes the first adapter position
    private int getImagePosition(int position) {
        return position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_IMAGE;
        }
    }



    public class HeaderViewHolder extends RecyclerView.ViewHolder implements EditProfileHeaderView.Listener {
        private EditProfileHeaderView editProfileHeaderView;
        public HeaderViewHolder(EditProfileHeaderView itemView) {
            super(itemView);
            this.editProfileHeaderView = itemView;
            this.editProfileHeaderView.setListener(this);
        }

        @Override
        public void onUrlChanged(String url) {
            // Typing a URL in the header updates imageUrl but leaves selectedItem as it was, so a
            // previously tapped image row keeps its highlight.
            imageUrl = url;
            if(listener != null) {
                listener.onImageSelected(url);
            }
        }
    }


    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView defaultImageView;
        private ImageView selectedImageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            defaultImageView = itemView.findViewById(R.id.default_imageview);
            selectedImageView = itemView.findViewById(R.id.selected_imageview);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(view == itemView) {
                // Without a listener, or on a row with no position (being removed or rebound), a
                // click changes neither the URL nor the highlight.
                if(listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    imageUrl = imageList.get(getImagePosition(getAdapterPosition()));
                    int oldSelection = selectedItem;
                    selectedItem = getAdapterPosition();
                    // Rebinding position 0 pushes the new imageUrl into the header, and the old
                    // and new rows are rebound to move the highlight. Example: with images a, b,
                    // c, tapping adapter position 2 selects b, stores 2 in selectedItem and
                    // reports b.
                    notifyItemChanged(0);
                    notifyItemChanged(oldSelection);
                    notifyItemChanged(selectedItem);
                    listener.onImageSelected(imageList.get(getImagePosition(getAdapterPosition())));
                }
            }
        }
    }


    public interface Listener {
        void onImageSelected(String imageUrl);
    }

}
