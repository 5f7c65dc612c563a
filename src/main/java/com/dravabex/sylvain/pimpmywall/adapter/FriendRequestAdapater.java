/*
 * Shows pending friend requests under a single header row, with accept and refuse buttons on each
 * request and a progress bar while one is being sent. friendRequestSendingList runs parallel to
 * friendRequestList, one index per request, and is read on each bind to show or hide the spinner.
 * Taps are reported to Listener with the request and its list index. getAdapterPosition(int) turns
 * that index back into an adapter position for change notifications. With no requests the adapter
 * is empty, header included.
 */
package com.dravabex.sylvain.pimpmywall.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.FriendRequest;

import java.util.List;

public class FriendRequestAdapater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static int TYPE_HEADER = 0;
    private final static int TYPE_FRIEND_REQUEST = 1;

    private List<FriendRequest> friendRequestList;
    /**
     * Must hold an entry at every friendRequestList index, in the same order; true shows the
     * progress bar on that request's row.
     */
    private List<Boolean> friendRequestSendingList;
    private Listener listener;
    private String headerString;
    private String friendRequestString;

    public FriendRequestAdapater(List<FriendRequest> friendRequestList, List<Boolean> friendRequestSendingList) {
        this.friendRequestList = friendRequestList;
        this.friendRequestSendingList = friendRequestSendingList;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and row texts are read once from the first parent's context and reused.
        // onBindViewHolder relies on them, which works because a holder is always created before
        // it is bound.
        if(headerString == null) {
            headerString = parent.getContext().getString(R.string.notification_header_friend_request);
            friendRequestString = parent.getContext().getString(R.string.notification_friend_request);
        }
        if(viewType == TYPE_FRIEND_REQUEST) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_request, null);
            // Inflated without a parent, so layout params are set here to make the row fill the
            // width.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FriendRequestViewHolder(view);
        } else if(viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
            return new HeaderViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == TYPE_FRIEND_REQUEST) {
            FriendRequestViewHolder friendRequestViewHolder = (FriendRequestViewHolder) holder;
            FriendRequest friendRequest = friendRequestList.get(getFriendPosition(position));
            boolean isSending = friendRequestSendingList.get(getFriendPosition(position));
            // friendRequestString is a format string that receives the sender's user name.
            friendRequestViewHolder.userNameTextView.setText(String.format(friendRequestString, friendRequest.getSenderUserName()));
            if(isSending) {
                friendRequestViewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bar's space, so the row does not shift when sending starts
                // or ends.
                friendRequestViewHolder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else if(getItemViewType(position) == TYPE_HEADER) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.headerTextView.setText(headerString);
        }

    }

    @Override
    public int getItemCount() {
        // Example: 2 requests give 3 rows, the header then both requests; 0 requests give 0 rows,
        // so the header disappears too.
        if(friendRequestList.isEmpty()) {
            return 0;
        } else {
            return friendRequestList.size() + 1;
        }
    }

    // The header takes the first adapter position
    private int getFriendPosition(int position) {
        return position - 1;
    }

    /**
     * Inverse of getFriendPosition: request index 1 is adapter position 2.
     */
    public int getAdapterPosition(int friendPosition) {
        return friendPosition + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_FRIEND_REQUEST;
    }

    public class FriendRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView userNameTextView;
        private ImageButton acceptImageButton;
        private ImageButton refuseImageButton;
        private ProgressBar progressBar;

        public FriendRequestViewHolder(View itemView) {
            super(itemView);
            userNameTextView = itemView.findViewById(R.id.user_name_textview);
            acceptImageButton = itemView.findViewById(R.id.accept_image_button);
            refuseImageButton = itemView.findViewById(R.id.refuse_image_button);
            progressBar = itemView.findViewById(R.id.progress_bar);

            acceptImageButton.setOnClickListener(this);
            refuseImageButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row being removed (a second tap after the first answer) has no position: the tap
            // is dropped.
            if(getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            if(view == acceptImageButton) {
                if(listener != null) {
                    // The listener receives the friendRequestList index, not the adapter position,
                    // and has to convert it with getAdapterPosition(int) before notifying changes.
                    listener.onFriendAcceptedClick(friendRequestList.get(getFriendPosition(getAdapterPosition())), getFriendPosition(getAdapterPosition()));
                }
            } else if(view == refuseImageButton) {
                if(listener != null) {
                    listener.onFriendRefusedClick(friendRequestList.get(getFriendPosition(getAdapterPosition())), getFriendPosition(getAdapterPosition()));
                }
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerTextView;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.header_textview);
        }
    }

    public interface Listener {
        void onFriendAcceptedClick(FriendRequest friendRequest, int position);
        void onFriendRefusedClick(FriendRequest friendRequest, int position);
    }
}
