/*
 * Shows the signed-in user's friends in a list, optionally headed by recent friends. From it the
 * user can open a friend's wallpaper history, delete a friend or go to user search. friendList and
 * recentFriendList are owned here and shared with FriendAdapater, so every change edits them in
 * place and then notifies the adapter. A deletion goes popup menu, then confirmation dialog, then
 * onActivityResult, then the DataManager request, then removal from both the stored user and the
 * local list. popupMenuFriend carries the chosen friend across those steps.
 */
package com.dravabex.sylvain.pimpmywall.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.activity.SearchUsersActivity;
import com.dravabex.sylvain.pimpmywall.activity.WallpaperHistoryActivity;
import com.dravabex.sylvain.pimpmywall.adapter.FriendAdapater;
import com.dravabex.sylvain.pimpmywall.dialog.SimpleDialogFragment;
import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements FriendAdapater.Listener, View.OnClickListener {


    /**
     * Both lists are created once in onCreateView and passed to the adapter by reference.
     * Assigning new lists to these fields would leave the adapter holding the old ones.
     */
    private List<Friend> friendList;
    private List<Friend> recentFriendList;
    private FriendAdapater adapater;
    private FloatingActionButton addUserButton;
    private ProgressDialog progressDialog;
    private View rootView;
    private View noFriendView;

    private RecyclerView recyclerView;

    /**
     * The friend whose menu was opened last. showDeleteDialog, deleteUser and
     * removeDeletedFriendFromList all read it, so onFriendMenuClick must set it first.
     */
    private Friend popupMenuFriend;

    private SimpleDialogFragment deleteDialog;

    /**
     * Recents are shown only when there are at least MIN_RECENT_USER_TO_SHOW recent friends and at
     * least MIN_USER_TO_SHOW_RECENTS friends in total; see loadRecentFriends.
     */
    private static final int MIN_RECENT_USER_TO_SHOW = 3;
    private static final int MIN_USER_TO_SHOW_RECENTS = 10;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        friendList = new ArrayList<>();
        recentFriendList = new ArrayList<>();
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recents are computed again on each resume. By then notifyDataChanged has filled
        // friendList, unlike during the first call in setupViews.
        loadRecentFriends();
        adapater.notifyDataSetChanged();
    }

    private void setupViews(View view) {
        adapater = new FriendAdapater(friendList, recentFriendList, getActivity());
        adapater.setListener(this);
        final int itemMargin = getResources().getDimensionPixelOffset(R.dimen.friend_item_margin);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int itemPosition = parent.getChildAdapterPosition(view);
                // Friend rows get left, right and bottom margins, other types only a bottom one
                if (parent.getAdapter().getItemViewType(itemPosition) == FriendAdapater.TYPE_FRIEND) {
                    outRect.left = itemMargin;
                    outRect.right = itemMargin;
                    outRect.bottom = itemMargin;
                } else {
                    outRect.left = 0;
                    outRect.right = 0;
                    outRect.bottom = itemMargin;
                }
            }
        };

        recyclerView = view.findViewById(R.id.friends_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapater);
        recyclerView.addItemDecoration(itemDecoration);

        addUserButton = view.findViewById(R.id.add_user_button);
        addUserButton.setOnClickListener(this);

        noFriendView = view.findViewById(R.id.no_friend_view);

        // Runs while friendList is still empty, so the MIN_USER_TO_SHOW_RECENTS check adds no
        // recents here. onResume adds them once the friends are loaded.
        loadRecentFriends();

        notifyDataChanged();
    }


    /**
     * Public, so the host can push a refreshed user. It copies the user's friends into the shared
     * list. A null user or a null friend list leaves the current rows and the empty view as they
     * are.
     */
    public void notifyDataChanged() {
        User user = UserProvider.getInstance().getUser(getContext());
        if (user != null) {
            List<Friend> friendList = user.getFriends();
            if (friendList != null) {
                this.friendList.clear();
                this.friendList.addAll(friendList);
                adapater.notifyDataSetChanged();
                checkNoFriends();
            }
        }
    }

    private void checkNoFriends() {
        if (friendList.isEmpty()) {
            noFriendView.setVisibility(View.VISIBLE);
        } else {
            noFriendView.setVisibility(View.GONE);
        }
    }

    /**
     * The click handler returns false, so the menu item is not consumed. Delete is the only item
     * that is acted on.
     */
    public void showPopup(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_delete) {
                    showDeleteDialog();
                }
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_main, popup.getMenu());
        popup.show();
    }

    private void showDeleteDialog() {
        // The dialog is built and shown 200 ms after the menu click, through a Handler bound to
        // the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                deleteDialog = SimpleDialogFragment.createInstance(
                        getString(R.string.home_screen_delete_title, popupMenuFriend.getUserName()),
                        getString(R.string.home_screen_delete_message),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        ContextCompat.getColor(getContext(), R.color.red_500),
                        ContextCompat.getColor(getContext(), R.color.grey_400));
                deleteDialog.setCancelable(false);
                // REQ_CODE_DELETE is the request code that onActivityResult checks for the
                // dialog's answer.
                deleteDialog.setTargetFragment(HomeFragment.this, REQ_CODE_DELETE);
                deleteDialog.show(getFragmentManager(), "SimpleDialogFragment");
            }
        }, 200);


    }


    private void deleteUser() {
        showProgress();
        // The id is captured before the request. The stored user's list is later searched by this
        // id, while the local list is searched by popupMenuFriend.
        final String friendId = popupMenuFriend.getUserId();
        DataManager.getInstance().deleteFriend(friendId, new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                // The progress dialog is dismissed on both outcomes. A failed envelope is turned
                // into a message from its status code.
                progressDialog.dismiss();
                EmptyEnvelope envelope = (EmptyEnvelope) response;
                if (envelope.isSuccess()) {
                    removeDeletedFriendFromList(friendId);
                    Toast.makeText(getActivity(), getString(R.string.toast_remove_friend), Toast.LENGTH_SHORT).show();
                } else {
                    showSnackBarMessage(ErrorFactory.getErrorFromCode(envelope.getStatus(), getActivity()));
                }
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                showSnackBarMessage(message);
            }
        });


    }

    /**
     * Updates two copies of the friends. The stored user's list is matched by id and loses only
     * its first match. This fragment's list is then matched with indexOf on popupMenuFriend.
     */
    private void removeDeletedFriendFromList(String friendId) {
        User user = UserProvider.getInstance().getUser(getContext());
        if (user == null) {
            return;
        }
        List<Friend> friendList = user.getFriends();
        for (int i = 0; i < friendList.size(); i++) {
            Friend cur = friendList.get(i);
            if (cur.getUserId().equals(friendId)) {
                friendList.remove(i);
                break;
            }
        }
        // Asks the provider to refresh the user data once the friend has been removed from the
        // stored user's list.
        UserProvider.getInstance().refreshUserData(getContext());
        int indexToRemove = this.friendList.indexOf(popupMenuFriend);
        this.friendList.remove(indexToRemove);
        // When recents are shown, the adapter's positions run one ahead of the list index, so a
        // friend at index 2 is removed at adapter position 3. Without recents the two are equal.
        adapater.notifyItemRemoved(recentFriendList.isEmpty() ? indexToRemove : indexToRemove + 1);
        checkNoFriends();
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void showSnackBarMessage(String message) {
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }

    private void startHistoryActivity(Friend friend) {
        WallpaperHistoryActivity.startActivity(getActivity(), friend);
    }

    /**
     * Fills recentFriendList in place. With 4 recent friends and 12 friends, all 4 are added. With
     * only 2 recent friends, or with only 8 friends, the list stays empty and no recents appear.
     */
    private void loadRecentFriends() {
        recentFriendList.clear();
        List<Friend> recentFriendList = UserProvider.getInstance().getRecentFriends(getContext());
        if (recentFriendList == null || recentFriendList.size() < MIN_RECENT_USER_TO_SHOW) {
            return;
        }
        if (friendList != null && friendList.size() >= MIN_USER_TO_SHOW_RECENTS) {
            this.recentFriendList.addAll(recentFriendList);
        }
    }

    @Override
    public void onFriendItemClick(Friend friend) {
        startHistoryActivity(friend);
    }

    @Override
    public void onFriendMenuClick(Friend friend, View view) {
        popupMenuFriend = friend;
        showPopup(view);
    }

    @Override
    public void onClick(View view) {
        if (view == addUserButton) {
            SearchUsersActivity.startActivity(getActivity());
        }
    }

    /**
     * Request code shared by showDeleteDialog and onActivityResult.
     */
    private static final int REQ_CODE_DELETE = 999;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_DELETE) {
            // The dialog is dismissed on any answer, and only RESULT_POSITIVE goes on to the
            // delete request.
            deleteDialog.dismiss();
            if (resultCode == SimpleDialogFragment.RESULT_POSITIVE) {
                deleteUser();
            }
        }
    }
}
