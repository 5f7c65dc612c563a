/*
 * Builds a row of at most five RecentUserViews from a friend list, one per friend in list order,
 * each wired to the same caller-supplied listener. Every setContent call first empties the
 * container, so the list is replaced rather than appended to.
 */
package com.dravabex.sylvain.pimpmywall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.Friend;

import java.util.List;

public class RecentUserListView extends FrameLayout {

    private static final int MAX_RECENT_USERS = 5;
    private LinearLayout recentUserContainerLayout;

    public RecentUserListView(Context context) {
        super(context);

        initialize(context);
    }

    public RecentUserListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public RecentUserListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.item_recent_user_list, this);

        recentUserContainerLayout = findViewById(R.id.recent_users_container_layout);
    }

    public void setContent(List<Friend> friends, RecentUserView.Listener listener) {
        recentUserContainerLayout.removeAllViews();

        int recentUserCount = 0;

        for(Friend friend : friends) {
            // Example: with eight friends, views are added for the first five, the count reaches
            // 5, and the sixth iteration breaks; an empty list leaves the container empty.
            if (recentUserCount < MAX_RECENT_USERS) {
                final RecentUserView recentUserView = new RecentUserView(getContext());
                recentUserView.setUser(friend);
                // The same listener instance is shared by every child, so it tells selections
                // apart by the Friend it receives.
                recentUserView.setListener(listener);

                recentUserContainerLayout.addView(recentUserView);

                recentUserCount++;
            } else {

                break;
            }
        }
    }
}
