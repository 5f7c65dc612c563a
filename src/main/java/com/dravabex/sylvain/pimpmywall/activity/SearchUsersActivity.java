/*
 * Lets the user search other users by name and send one of them a friend request. Typing is
 * debounced through a Handler: each text change queues TEXT_FINISHED, which cancels any pending
 * START and re-arms it, so a search runs only once typing pauses and only for three or more
 * characters. Results from DataManager drop the current user and existing friends before they fill
 * simpleUserList, the list the adapter displays. The send button reads the adapter's selected
 * position into that same list and closes the screen once a request succeeds.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.adapter.SimpleUserAdapater;
import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.modele.SimpleUser;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.modele.envelope.SimpleUsersEnvelope;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Activity to search users.
 * </p>
 */
public class SearchUsersActivity extends AbstractActivity implements View.OnClickListener {

    private static final String TAG = SearchUsersActivity.class.getSimpleName();

    /**
     * Handler message codes: TEXT_FINISHED follows each edit, START triggers the actual search.
     */
    private static final int TEXT_FINISHED = 1;
    private static final int START = 2;

    /**
     * Delay in milliseconds, used twice in a row. With a single keystroke at t=0, TEXT_FINISHED
     * fires at 500 and posts START for 1000; a second keystroke at 300 fires TEXT_FINISHED at 800,
     * which removes that START and posts a new one for 1300. The search runs about one second
     * after the last keystroke.
     */
    private static final int TEXT_WAITING = 500;

    private Toolbar toolbar;
    private Button sendButton;
    private EditText searchEditText;
    private TextView noUserTextView;

    private RecyclerView recyclerView;
    /**
     * The adapter holds this same list instance, so clearing and refilling it followed by
     * notifyDataSetChanged updates the screen. sendFriendRequest indexes into it with the
     * adapter's selected position.
     */
    private List<SimpleUser> simpleUserList;
    private SimpleUserAdapater adapater;
    private ProgressBar searchProgressbar;
    private ProgressBar sendProgressbar;
    private View searchSplashLayout;

    public static void startActivity(Context context) {
        final Intent intent = new Intent(context, SearchUsersActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);
        initToolBar();
        setupViews();
        setupTextWatcher();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialises toolbar.
     */
    private void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Initialises views.
     */
    private void setupViews() {
        simpleUserList = new ArrayList<>();
        adapater = new SimpleUserAdapater(simpleUserList, this);
        searchSplashLayout = findViewById(R.id.search_splash_layout);
        recyclerView = findViewById(R.id.users_recyclerview);
        recyclerView.setAdapter(adapater);
        searchProgressbar = findViewById(R.id.search_progressbar);
        sendProgressbar = findViewById(R.id.send_progressbar);
        // The progress bars and the no-user text start hidden, and the splash layout is shown
        // until the first successful search with a current user.
        sendProgressbar.setVisibility(View.INVISIBLE);
        searchProgressbar.setVisibility(View.INVISIBLE);
        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        sendButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_send_white_24dp), null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        noUserTextView = findViewById(R.id.no_user_textview);
        noUserTextView.setVisibility(View.INVISIBLE);

        searchSplashLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Setups the Edit text to respond to tipped words.
     */
    private void setupTextWatcher() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case TEXT_FINISHED:
                        // Removing the pending START is what restarts the wait on each edit, so
                        // only the last pause in typing leads to a search.
                        this.removeMessages(START);
                        this.sendEmptyMessageDelayed(START, TEXT_WAITING);
                        break;
                    case START:
                        // Reads the field's text at the moment START fires, not the text at the
                        // time of the keystroke. Below three characters no request is made and the
                        // previous results stay on screen.
                        if (searchEditText.getText().toString().length() >= 3) {
                            getUsers(searchEditText.getText().toString());
                        }
                        break;
                }
            }
        };
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Earlier TEXT_FINISHED messages are not removed; each one fires, and the latest
                // one decides when START runs.
                handler.sendEmptyMessageDelayed(TEXT_FINISHED, TEXT_WAITING);
            }
        };
        searchEditText = findViewById(R.id.search_edittext);
        searchEditText.setHint(getString(R.string.search_user_hint));
        searchEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Gets a list of users to invite.
     */
    private void getUsers(String startName) {
        // Hidden again in both onResponse and onError, so the spinner stops whatever the outcome.
        searchProgressbar.setVisibility(View.VISIBLE);
        DataManager.getInstance().getUserList(startName, new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                searchProgressbar.setVisibility(View.INVISIBLE);
                SimpleUsersEnvelope simpleUserEnvelope = (SimpleUsersEnvelope) response;
                if (simpleUserEnvelope.isSuccess()) {
                    // Cleared before filtering, so old results disappear even when every new
                    // result is filtered out.
                    simpleUserList.clear();
                    User currentUser = UserProvider.getInstance().getUser(SearchUsersActivity.this);
                    if (currentUser != null) {
                        // Friend ids are gathered first so each result needs only a contains check
                        // against them.
                        List<String> friendsId = new ArrayList<>();
                        List<Friend> friends = currentUser.getFriends();
                        if (friends != null) {
                            for (Friend friend:friends) {
                                friendsId.add(friend.getUserId());
                            }
                        }
                        if (simpleUserEnvelope.getData() != null) {
                            String userId = currentUser.getUserId();
                            for (SimpleUser user : simpleUserEnvelope.getData()) {
                                // Drops the signed-in user and users already in the friend list.
                                // For example, results [self, A, B] with A as a friend leave only
                                // [B].
                                if (!user.getUserId().equals(userId) && !friendsId.contains(user.getUserId())) {
                                    simpleUserList.add(user);
                                }
                            }
                        }
                        // The "no user" text appears both when the server sent no data and when
                        // filtering removed every result.
                        if (simpleUserEnvelope.getData() == null || simpleUserList.isEmpty()) {
                            noUserTextView.setVisibility(View.VISIBLE);
                        } else {
                            noUserTextView.setVisibility(View.INVISIBLE);
                        }
                        searchSplashLayout.setVisibility(View.INVISIBLE);
                        adapater.notifyDataSetChanged();
                        // The selection is reset after each new list, so a position picked in an
                        // older list cannot point into this one.
                        adapater.setSelectedItem(-1);
                    } else {
                        // With no signed-in user the list has been cleared and the adapter shows
                        // it empty, while the splash and no-user views keep their state.
                        adapater.notifyDataSetChanged();
                    }
                } else {
                    // A response that is not a success has its status code turned into a readable
                    // message by ErrorFactory.
                    showSnackBarMessage(ErrorFactory.getErrorFromCode(simpleUserEnvelope.getStatus(), SearchUsersActivity.this));
                }
            }

            @Override
            public void onError(String error) {
                searchProgressbar.setVisibility(View.INVISIBLE);
                showSnackBarMessage(error);
            }
        });
    }

    /**
     * Shows a snack with to warn the user of a problem.
     */
    private void showSnackBarMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Sends a friend request to a user.
     */
    private void sendFriendRequest() {
        // Hides the no-user text whenever the send button is pressed.
        noUserTextView.setVisibility(View.INVISIBLE);
        // -1 means no user selected
        if (adapater.getSelectedItem() != -1) {
            SimpleUser user = simpleUserList.get(adapater.getSelectedItem());
            sendProgressbar.setVisibility(View.VISIBLE);
            User currentUser = UserProvider.getInstance().getUser(this);
            if (currentUser != null) {
                DataManager.getInstance().sendFriendRequest(currentUser.getUserId(), user.getUserId(), new DataManager.DataRequestListener() {
                    @Override
                    public void onResponse(Object response) {
                        sendProgressbar.setVisibility(View.INVISIBLE);
                        EmptyEnvelope emptyEnvelope = (EmptyEnvelope) response;
                        if (emptyEnvelope.isSuccess()) {
                            Toast.makeText(SearchUsersActivity.this, getString(R.string.send_friend_request_success), Toast.LENGTH_LONG).show();
                            // On success the toast confirms the request and finish closes this
                            // screen.
                            finish();
                        } else {
                            showSnackBarMessage(ErrorFactory.getErrorFromCode(emptyEnvelope.getStatus(), SearchUsersActivity.this));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        sendProgressbar.setVisibility(View.INVISIBLE);
                        showSnackBarMessage(error);
                    }
                });
            } else {
                // Without a signed-in user nothing is sent, so the spinner shown just above is
                // hidden again.
                sendProgressbar.setVisibility(View.INVISIBLE);
            }
        } else {
            showSnackBarMessage(getString(R.string.no_user_selected));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the send button registers this activity as its click listener here, and the
        // comparison checks for it by reference.
        if (v == sendButton) {
            sendFriendRequest();
        }
    }
}
