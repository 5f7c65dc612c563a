/*
 * Shows the signed-in user's friends in a list inside a dialog and reports the one tapped.
 * onCreateView inflates the layout. initViews then wires the cancel button and binds an empty list
 * to the adapter, and setupFriends fills that same list from the user returned by UserProvider. If
 * the hosting context implements Listener, it gets the chosen Friend. Picking a friend or pressing
 * cancel both close the dialog, but only picking fires the callback.
 */
package com.dravabex.sylvain.pimpmywall.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.adapter.FriendSelectorAdapater;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.modele.User;

import java.util.ArrayList;
import java.util.List;

public class FriendSelectorDialogFragment extends DialogFragment implements View.OnClickListener, FriendSelectorAdapater.Listener {

    public final static String TAG = "FriendSelectorDialogFragment";
    private View rootView;
    private RecyclerView recyclerView;
    private List<Friend> friendList;
    private FriendSelectorAdapater adapater;
    /**
     * Set in onAttach, and stays null when the host context does not implement Listener.
     */
    private Listener listener;

    private TextView cancelButton;

    public static FriendSelectorDialogFragment createInstance() {
        return new FriendSelectorDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_friend_selector, container, false);

        initViews(rootView);
        setupFriends();
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Runs on the dialog the superclass built, before the fragment's view is set as its
        // content, because a window feature must be requested before content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Listener) {
            listener = (Listener)context;
        }
    }

    private void initViews(View rootView) {
        cancelButton = rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        // setupFriends adds into this same instance handed to the adapter and then notifies it, so
        // the list is never replaced.
        friendList = new ArrayList<>();
        adapater = new FriendSelectorAdapater(friendList, getContext());
        adapater.setListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView = rootView.findViewById(R.id.friends_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapater);
    }

    private void setupFriends() {
        User user = UserProvider.getInstance().getUser(getContext());
        // With no user the list stays empty and the dialog shows no rows.
        if (user != null) {
            friendList.addAll(user.getFriends());
            adapater.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        }
    }

    @Override
    public void onFriendSelected(Friend friend) {
        if (listener != null) {
            listener.onFriendSelected(friend);
        }

        dismiss();
    }

    public interface Listener {
        void onFriendSelected(Friend friend);
    }
}
