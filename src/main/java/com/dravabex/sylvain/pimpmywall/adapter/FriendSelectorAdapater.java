/*
 * Shows a list of Friend objects as ReceiverView rows and reports which friend the user taps. Each
 * row is built with its remove control hidden and stretched to the list's width. Binding reads the
 * friend at the row's position. A tap goes to the registered Listener, and is ignored until
 * setListener has been called.
 */
package com.dravabex.sylvain.pimpmywall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.view.ReceiverView;

import java.util.List;

public class FriendSelectorAdapater extends RecyclerView.Adapter<FriendSelectorAdapater.ViewHolder> {

    /**
     * Rows read this list on every bind and every tap. Changing it without notifying the adapter
     * leaves the rows and the positions out of step.
     */
    private List<Friend> friendList;
    private Listener listener;

    public FriendSelectorAdapater(List<Friend> friendList, Context context) {
        this.friendList = friendList;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ReceiverView view = new ReceiverView(parent.getContext());
        // The remove control is hidden because this list only offers a choice of friend.
        view.hideUserRemoveView();
        // The view is built in code and has no layout params of its own. These make each row fill
        // the list's width and take only the height it needs.
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Friend friend = friendList.get(position);
        holder.receiverView.setUser(friend);
    }

    @Override
    public int getItemCount() {
        return friendList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ReceiverView receiverView;

        public ViewHolder(ReceiverView receiverView) {
            super(receiverView);
            this.receiverView = receiverView;
            // Each holder listens to its own row, so one tap gives exactly one onClick for that
            // row.
            receiverView.setOnClickListener(this);
        }

        /**
         * The position is read at click time, so the friend reported matches the row's current
         * place in friendList. A row being removed or rebound has none, and its tap is dropped.
         */
        @Override
        public void onClick(View v) {
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onFriendSelected(friendList.get(getAdapterPosition()));
            }
        }
    }

    public interface Listener {
        void onFriendSelected(Friend friend);
    }
}
