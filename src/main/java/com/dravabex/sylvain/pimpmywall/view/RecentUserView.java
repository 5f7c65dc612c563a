/*
 * One tappable entry for a recent friend, showing the name and a circular avatar loaded by Picasso
 * with a placeholder during the download. setUser stores the Friend object, and a click on the
 * view hands that same object to the listener's onUserSelected.
 */
package com.dravabex.sylvain.pimpmywall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class RecentUserView extends FrameLayout {

    private TextView userNameTextView;
    private CircleImageView userImageView;

    private Listener listener;

    /**
     * Kept so the click handler can return the whole Friend rather than just an id; null until
     * setUser runs, and a click then passes null.
     */
    private Friend friend;

    public RecentUserView(Context context) {
        super(context);

        initialize(context);
    }

    public RecentUserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public RecentUserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.item_recent_user, this);

        userNameTextView = findViewById(R.id.user_name_textview);
        userImageView = findViewById(R.id.user_imageview);

        // The listener is set on this view itself rather than on the name or image child.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserSelected(friend);
                }
            }
        });
    }

    public void setUser(Friend friend) {
        // Stored before the UI is updated, so the next click reports this friend even while its
        // avatar is still loading.
        this.friend = friend;

        userNameTextView.setText(friend.getUserName());

        Picasso.get().load(friend.getImageUrl())
                .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.user_background_2))
                .into(userImageView);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onUserSelected(Friend friend);
    }
}
