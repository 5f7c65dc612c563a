/*
 * A row showing one friend as a receiver, with name text, a circular avatar loaded by Picasso, and
 * a remove button. setUser fills the row and remembers the friend's user id; pressing remove
 * passes that id to the listener's onDestroyed, so the listener learns which friend's row was
 * acted on. hideUserRemoveView hides the button for rows where removal is not offered.
 */
package com.dravabex.sylvain.pimpmywall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ReceiverView extends FrameLayout {

    private TextView userNameTextView;
    private CircleImageView userImageView;
    private ImageButton userRemoveView;

    /**
     * Set only by setUser; a remove click before setUser hands null to the listener.
     */
    private String friendUserId;

    private Listener listener;

    public ReceiverView(Context context) {
        super(context);

        initialize(context);
    }

    public ReceiverView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public ReceiverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.item_receiver, this);

        userNameTextView = findViewById(R.id.user_name_textview);
        userImageView = findViewById(R.id.user_imageview);

        userRemoveView = findViewById(R.id.user_removeview);
        userRemoveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDestroyed(friendUserId);
                }
            }
        });
    }

    public void hideUserRemoveView() {
        // GONE rather than INVISIBLE, so the button no longer takes up layout space.
        userRemoveView.setVisibility(View.GONE);
    }

    public void setUser(Friend friend) {
        userNameTextView.setText(friend.getUserName());

        // The placeholder drawable shows while the avatar downloads; Picasso cancels an earlier
        // request into the same ImageView, so reusing a row for a new friend does not leave the
        // old image loading into it.
        Picasso.get().load(friend.getImageUrl())
                .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.user_background_2))
                .into(userImageView);

        friendUserId = friend.getUserId();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {

        void onDestroyed(String userId);
    }
}
