/*
 * Lists pending friend requests and lets the user accept or refuse each one. Requests are reloaded
 * from DataManager on every resume and on retry. Each reload replaces friendRequestList and
 * friendRequestSendingList together, so the two stay the same length. Answering a request marks
 * its row as sending and sends the new state. On success the row is removed and the user data
 * refreshed. The host must implement Listener, which onAttach checks, and it is told each time a
 * load or an answer leaves the list non-empty or empty.
 */
package com.dravabex.sylvain.pimpmywall.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.adapter.FriendRequestAdapater;
import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.FriendRequest;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.FriendRequestEnvelope;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment implements FriendRequestAdapater.Listener, View.OnClickListener {

    private static final String TAG = "NotificationFragment";

    private FriendRequestAdapater adapter;

    /**
     * Runs parallel to friendRequestSendingList: entry i of that list is true while the answer for
     * request i is in flight. Every add, remove or clear is done on both lists together.
     */
    private List<FriendRequest> friendRequestList;

    private List<Boolean> friendRequestSendingList;

    /**
     * Host activity, set in onAttach. After loads and successful answers it is told whether any
     * requests remain.
     */
    private Listener listener;

    private View rootView;

    private View noNotificationLayout;

    private View errorLayout;

    private TextView retryButton;

    private ProgressBar notificationProgressBar;

    public interface Listener {
        void onNotificationPresent();
        void onNoMoreNotification();
    }

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume replaces the list shown, so every row's sending flag starts again at false.
        loadFriendRequest();
    }

    private void setupViews(View view) {
        friendRequestList = new ArrayList<>();
        friendRequestSendingList = new ArrayList<>();
        adapter = new FriendRequestAdapater(friendRequestList, friendRequestSendingList);
        adapter.setListener(this);
        final int itemMargin = getResources().getDimensionPixelOffset(R.dimen.friend_item_margin);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every row gets the same bottom margin, whatever its type.
                outRect.bottom = itemMargin;
            }
        };

        RecyclerView recyclerView = view.findViewById(R.id.notification_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);

        noNotificationLayout = view.findViewById(R.id.no_notification_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        retryButton = view.findViewById(R.id.retry_button);

        retryButton.setOnClickListener(this);
        notificationProgressBar = view.findViewById(R.id.notification_progress_bar);
    }

    private void loadFriendRequest() {
        // Both callbacks hide the progress bar again.
        notificationProgressBar.setVisibility(View.VISIBLE);
        DataManager.getInstance().getFriendRequests(new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                notificationProgressBar.setVisibility(View.GONE);
                // A response whose isSuccess is false only shows a snackbar. The error layout with
                // its retry button is shown only from onError.
                FriendRequestEnvelope envelope = (FriendRequestEnvelope) response;
                if (envelope.isSuccess()) {
                    List<FriendRequest> friendRequestList = envelope.getData();
                    // Null and empty data are both treated as "no requests": the rows shown are
                    // dropped, the empty layout is shown and the host is notified.
                    if (friendRequestList == null || friendRequestList.isEmpty()) {
                        NotificationFragment.this.friendRequestList.clear();
                        NotificationFragment.this.friendRequestSendingList.clear();
                        adapter.notifyDataSetChanged();
                        noNotificationLayout.setVisibility(View.VISIBLE);
                        listener.onNoMoreNotification();
                    } else {
                        noNotificationLayout.setVisibility(View.GONE);
                        NotificationFragment.this.friendRequestList.clear();
                        NotificationFragment.this.friendRequestSendingList.clear();
                        NotificationFragment.this.friendRequestList.addAll(friendRequestList);
                        // One false flag is added per request to keep the lists aligned: 3
                        // requests give the flags [false, false, false].
                        for (int i = 0; i < NotificationFragment.this.friendRequestList.size(); i++) {
                            NotificationFragment.this.friendRequestSendingList.add(false);
                        }

                        // onNotificationPresent is called on every non-empty load, also when the
                        // list was already non-empty before.
                        adapter.notifyDataSetChanged();
                        listener.onNotificationPresent();
                    }
                } else {
                    showBasicError(ErrorFactory.getErrorFromCode(envelope.getStatus(), getActivity()));
                }
            }

            @Override
            public void onError(String message) {
                notificationProgressBar.setVisibility(View.GONE);
                showBasicError(message);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showBasicError(String message) {
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * position indexes the two parallel lists and is mapped to a row through the adapter. The
     * in-flight flag is set before the request and cleared on both outcomes. Per the callers,
     * state is 1 for accepted and 2 for refused. The answer looks the request up again, as an
     * earlier answer may have moved it since the tap, or a reload dropped it (-1: no row to
     * update).
     */
    private void updateFriendRequest(final FriendRequest friendRequest, final int position, int state) {
        friendRequestSendingList.set(position, true);
        adapter.notifyItemChanged(adapter.getAdapterPosition(position));

        DataManager.getInstance().updateFriendRequest(friendRequest, state, new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                // The sending flag is cleared before the success check, so after a failed answer
                // the row stays in place and can be tapped again.
                int position = friendRequestList.indexOf(friendRequest);
                if (position != -1) {
                    friendRequestSendingList.set(position, false);
                    adapter.notifyItemChanged(adapter.getAdapterPosition(position));
                }

                EmptyEnvelope envelope = (EmptyEnvelope) response;
                if (envelope.isSuccess()) {
                    if (position != -1) {
                        friendRequestList.remove(position);
                        friendRequestSendingList.remove(position);
                        // When the last request is removed, the whole list is refreshed and the
                        // empty layout shown, in place of a single-row removal.
                        if (!friendRequestList.isEmpty()) {
                            adapter.notifyItemRemoved(adapter.getAdapterPosition(position));
                        } else {
                            noNotificationLayout.setVisibility(View.VISIBLE);
                            listener.onNoMoreNotification();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Runs on every successful answer, even when the row was already gone from the
                    // list.
                    reloadUserData();
                } else {
                    // The request stays in the list, so the user can answer it again.
                    Toast.makeText(getActivity(), getString(R.string.base_error_updating_retry), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String message) {
                int position = friendRequestList.indexOf(friendRequest);
                if (position != -1) {
                    friendRequestSendingList.set(position, false);
                    adapter.notifyItemChanged(adapter.getAdapterPosition(position));
                }
                Toast.makeText(getActivity(), getString(R.string.base_error_updating_retry), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Friends list updated, refresh the user data
     */
    private void reloadUserData() {
        UserProvider.getInstance().refreshUserData(getContext());
    }

    @Override
    public void onFriendAcceptedClick(FriendRequest friendRequest, int position) {
        // State 1: accepted
        updateFriendRequest(friendRequest, position, 1);
    }

    @Override
    public void onFriendRefusedClick(FriendRequest friendRequest, int position) {
        // State 2: refused
        updateFriendRequest(friendRequest, position, 2);
    }

    @Override
    public void onClick(View view) {
        if (view == retryButton) {
            // loadFriendRequest shows the progress bar, and the error layout is hidden. onError
            // shows the error layout again if this attempt fails too.
            loadFriendRequest();
            errorLayout.setVisibility(View.GONE);
        }
    }
}
