/*
 * Lists friends, with an optional first row holding a RecentUserListView filled from
 * recentFriendList. When recentFriendList is empty that row is dropped and positions map straight
 * to friendList; otherwise every friend position is shifted by one through getFriend. Taps on a
 * friend row, on its menu button or on a user in the recent row are forwarded to Listener. A
 * recent-row pick goes through onUserSelected as a plain friend-item click. Both lists are held by
 * reference, and whether the recent row shows is decided on each call from whether
 * recentFriendList is empty.
 */
package com.dravabex.sylvain.pimpmywall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.view.RecentUserListView;
import com.dravabex.sylvain.pimpmywall.view.RecentUserView;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FriendAdapater extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecentUserView.Listener {

    public static final int TYPE_FRIEND = 1;
    /**
     * Recent users row type, only ever returned for position 0.
     */
    public static final int TYPE_RECENT_USERS = 0;
    private List<Friend> friendList;
    private List<Friend> recentFriendList;
    private Listener listener;
    private Context context;

    public FriendAdapater(List<Friend> friendList, List<Friend> recentFriendList, Context context) {
        this.friendList = friendList;
        this.recentFriendList = recentFriendList;
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_FRIEND) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false);
            return new FriendViewHolder(view);
        } else if(viewType == TYPE_RECENT_USERS) {
            RecentUserListView recentUserListView = new RecentUserListView(parent.getContext());
            // Built in code rather than inflated, so it is given RecyclerView layout params to
            // fill the row width.
            recentUserListView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecentUserViewHolder(recentUserListView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == TYPE_FRIEND) {
            Friend friend = getFriend(position);
            FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
            friendViewHolder.userNameTextView.setText(friend.getUserName());
            Picasso.get()
                    .load(friend.getImageUrl())
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.user_background_2))
                    .into(friendViewHolder.userImageView);
        } else {
            RecentUserViewHolder recentUserViewHolder = (RecentUserViewHolder) holder;
            // The adapter passes itself as the listener so picks in the recent row reach
            // onUserSelected.
            recentUserViewHolder.userListView.setContent(recentFriendList, this);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 friends and 2 recent users give 4 rows, the recent row plus 3 friends; with
        // no recent users the same friends give 3 rows.
        if(!recentFriendList.isEmpty()) {
            return friendList.size() + 1;
        } else {
            return friendList.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(recentFriendList.isEmpty()) {
            return TYPE_FRIEND;
        } else {
            if(position == 0) {
                return TYPE_RECENT_USERS;
            } else {
                return TYPE_FRIEND;
            }
        }
    }

    // The recent users row, when shown, takes the first adapter position
    private Friend getFriend(int position) {
        if(recentFriendList.isEmpty()) {
            return friendList.get(position);
        } else {
            // Continuing the example, with the recent row shown, position 1 maps to friendList
            // index 0.
            return friendList.get(position - 1);
        }
    }

    @Override
    public void onUserSelected(Friend friend) {
        // A recent user pick is reported exactly like a tap on that friend's own row.
        if(listener != null) {
            listener.onFriendItemClick(friend);
        }
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView userNameTextView;
        private CircleImageView userImageView;
        private ImageButton menuImageButton;
        public FriendViewHolder(View itemView) {
            super(itemView);
            userNameTextView = itemView.findViewById(R.id.user_name_textview);
            userImageView =  itemView.findViewById(R.id.user_imageview);
            menuImageButton = itemView.findViewById(R.id.menu_image_button);
            itemView.setOnClickListener(this);
            menuImageButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row being removed or rebound has no position: the tap is dropped.
            if(getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // The row and its menu button share this handler, and the view argument tells them
            // apart; each case resolves the friend from the current adapter position, and the menu
            // case also passes the button view.
            if(view == menuImageButton) {
                if(listener != null) {
                    listener.onFriendMenuClick(getFriend(getAdapterPosition()), view);
                }
            } else if(view == itemView) {
                if (listener != null) {
                    listener.onFriendItemClick(getFriend(getAdapterPosition()));
                }
            }
        }
    }

    public class RecentUserViewHolder extends RecyclerView.ViewHolder {
        private RecentUserListView userListView;

        public RecentUserViewHolder(RecentUserListView itemView) {
            super(itemView);
            userListView = itemView;
        }
    }

    public interface Listener {
        void onFriendItemClick(Friend friend);
        void onFriendMenuClick(Friend friend, View menuButton);
    }
}
