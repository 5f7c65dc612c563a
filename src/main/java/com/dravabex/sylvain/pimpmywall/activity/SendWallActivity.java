/*
 * Builds a form that sends one wallpaper to a list of friends. The Friend in the launch intent
 * becomes the first receiver, and more are added from the friend selector dialog; each receiver
 * also gets a ReceiverView in receiverLayout. The image URL is typed or picked from the search
 * dialog, and a debounced Picasso preview shows it. Pressing the FAB sends the request through
 * DataManager. On success the progress circle's final animation shows an interstitial, and closing
 * or leaving that ad (or the ad not being loaded) finishes the activity and returns the sent
 * Wallpaper.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.github.jorgecastilloprz.listeners.FABProgressListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.dialog.FriendSelectorDialogFragment;
import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.error.ErrorSnackBar;
import com.dravabex.sylvain.pimpmywall.error.FormattedError;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.Wallpaper;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.dravabex.sylvain.pimpmywall.utils.LimitAndDisplayErrorWatcher;
import com.dravabex.sylvain.pimpmywall.view.ReceiverView;
import com.dravabex.sylvain.searchimagepicker.dialog.SearchImagePickerDialog;
import com.dravabex.sylvain.searchimagepicker.scrap.GoogleImageScraper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This {@link android.app.Activity} shows a form where we can choose the receivers of the wall. Write a message (optional). And enter the url of an image or search one on internet.
 */
public class SendWallActivity extends AbstractActivity implements View.OnClickListener, FriendSelectorDialogFragment.Listener, ReceiverView.Listener, SearchImagePickerDialog.Callback {

    /**
     * Result extra key under which finishWithResult stores the sent Wallpaper for callers that
     * used startActivityForResult.
     */
    public static final String EXTRA_WALLPAPER = "EXTRA_WALLPAPER";
    private static final String TAG = SendWallActivity.class.getSimpleName();
    /* Extras */
    private static final String BUNDLE_FRIEND = "BUNDLE_FRIEND";
    /* Constants */
    private static final int CHECK_IMAGE_DELAY = 500;
    /**
     * Character limit passed to LimitAndDisplayErrorWatcher for the message field in initViews.
     */
    private static final int MAX_MESSAGE_LENGTH = 140;
    private static final String INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    /* UI */
    private LinearLayout receiverLayout;
    private EditText messageEditText;
    private ImageButton addReceiverButton;
    private ImageButton loadImageButton;
    private EditText imageUrlEditText;
    private ImageView wallImageView;
    private Button searchImageButton;
    private FloatingActionButton sendWallButton;
    private FABProgressCircle progressCircleFab;
    /* Utils */
    private Handler checkImageHandler;
    /**
     * One runnable instance is reused for every debounce post, so removeCallbacks can cancel the
     * pending preview by identity.
     */
    private Runnable checkImageRunnable;
    /* Model */
    private Friend targetReceiver;
    /**
     * Kept in the same order as the ReceiverViews added to receiverLayout, because removeReceiver
     * uses a list index as the layout child index.
     */
    private List<Friend> receivers;
    /**
     * Stays null until a send succeeds; finishWithResult puts whatever it holds into the result
     * intent.
     */
    private Wallpaper sentWallpaper;
    /* Ads */
    private InterstitialAd interstitialAd;
    /* Picasso holds a Target weakly: this keeps the preview's until its image arrives */
    private Target previewTarget;

    /**
     * Launch the activity
     */
    public static void startActivity(Context context, Friend targetReceiver) {
        // The Friend travels as a Serializable extra under BUNDLE_FRIEND, and onCreate reads it
        // back as the first receiver.
        Intent intent = new Intent(context, SendWallActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_FRIEND, targetReceiver);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * Launch the {@link Activity} with a request code. Send back the Wallpaper sent.
     *
     * @see SendWallActivity#finishWithResult() will be called when the activity will finish.
     */
    public static void startActivityForResult(Activity activity, Friend targetReceiver, int requestCode) {
        // Same extras as startActivity; the caller gets RESULT_OK with EXTRA_WALLPAPER when
        // finishWithResult runs.
        Intent intent = new Intent(activity, SendWallActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_FRIEND, targetReceiver);
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, requestCode);
    }

    // —————————————————————————————————————————————————————— LIFE CYCLE ———————————————————————————————————————————————

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call super
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_wall);
        // The list must exist before addReceiver is called below.
        receivers = new ArrayList<>();
        initToolBar();
        initViews();
        initAds();
        // Extras must be present, as both static starters provide them; the target is both the
        // first receiver and later the receiver id of the returned Wallpaper.
        targetReceiver = (Friend) getIntent().getExtras().getSerializable(BUNDLE_FRIEND);
        addReceiver(targetReceiver); // Add the target receiver as the first receiver in the list

        // Listener for user entering text
        checkImageHandler = new Handler();
        // Posted by the URL text watcher, so previewImage runs only after typing pauses for
        // CHECK_IMAGE_DELAY milliseconds.
        checkImageRunnable = new Runnable() {
            @Override
            public void run() {
                previewImage();
            }
        };

    }

    private void initToolBar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = findViewById(R.id.title_textview);
        title.setText(getString(R.string.send_wall_title));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow acts like the back key; super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // —————————————————————————————————————————————————————— CALLBACKS ———————————————————————————————————————————————

    @Override
    public void onClick(View view) {
        // One listener serves all four buttons, so the clicked view is matched by identity.
        if (view == loadImageButton) {
            previewImage();
        } else if (view == addReceiverButton) {
            showFriendSelectorDialog();
        } else if (view == sendWallButton) {
            sendWalls();
        } else if (view == searchImageButton) {
            // The picker reports the chosen URL back through onImageSelected.
            SearchImagePickerDialog.newInstance(GoogleImageScraper.ImageSize.LARGE, getString(R.string.send_wall_search_image)).show(getFragmentManager(), SearchImagePickerDialog.TAG);
        }
    }

    // ——————————————————————————————————————————— RECEIVER VIEW CALLBACK ——————————————————————————————————————

    @Override
    public void onFriendSelected(Friend friend) {
        // Duplicates are filtered inside addReceiver.
        addReceiver(friend);
    }

    @Override
    public void onDestroyed(String userId) {
        // At least one receiver must remain: with only one left the removal is refused with a
        // toast, and pending preview callbacks are left alone.
        if (receivers.size() == 1) {
            Toast.makeText(this, getString(R.string.send_wall_toast_min_receivers), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty id removes nothing but still cancels any pending preview callback.
        if (!userId.isEmpty()) {
            removeReceiver(userId);
        }
        // Remove the callbacks from the image loader
        checkImageHandler.removeCallbacksAndMessages(null);
    }

    // ———————————————————————————————————————————— UI METHODS ————————————————————————————————————————————————————

    private void initViews() {
        receiverLayout = findViewById(R.id.receivers_layout);
        addReceiverButton = findViewById(R.id.add_receiver_imagebutton);
        loadImageButton = findViewById(R.id.preview_imagebutton);
        sendWallButton = findViewById(R.id.send_FAB);
        messageEditText = findViewById(R.id.message_edittext);
        imageUrlEditText = findViewById(R.id.image_url_edittext);
        wallImageView = findViewById(R.id.preview_imageview);
        progressCircleFab = findViewById(R.id.progress_circle_fab);
        searchImageButton = findViewById(R.id.search_image_button);

        // Vector in button compat lib
        searchImageButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_search_white_24dp), null, null, null);

        // Listeners
        addReceiverButton.setOnClickListener(this);
        loadImageButton.setOnClickListener(this);
        sendWallButton.setOnClickListener(this);
        searchImageButton.setOnClickListener(this);

        // Add a text watcher
        messageEditText.addTextChangedListener(new LimitAndDisplayErrorWatcher(MAX_MESSAGE_LENGTH, getResources().getString(R.string.send_wall_error_max_message_length), messageEditText));

        // Listen to progress FAB listener to display the interstitial
        progressCircleFab.attachListener(new FABProgressListener() {

            // This fires only after beginFinalAnimation is called from onWallpapersSent, so the ad
            // appears only after a successful send.
            @Override
            public void onFABProgressAnimationEnd() {
                displayInterstitial();
            }
        });

        // Listen to entered image url
        imageUrlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Debounce: typing "abc" quickly posts three times, but each post cancels the
                // previous one, so previewImage runs once, 500 ms after the last keystroke.
                checkImageHandler.removeCallbacks(checkImageRunnable); // Remove the previous callback (if exists)
                checkImageHandler.postDelayed(checkImageRunnable, CHECK_IMAGE_DELAY); // Set new callback
            }
        });
    }

    // ________________________________________________________________________________________________ ADD

    private void initAds() {
        MobileAds.initialize(this, ADMOB_APP_ID);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        Log.i(TAG, "isTestDevice = " + adRequest.isTestDevice(this));

        // The interstitial starts loading at creation so it can be ready when the send completes;
        // displayInterstitial finishes directly if it isn't.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(INTERSTITIAL_ID);

        // Load Ad
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.e(TAG, "Ad failed to load with error code : " + i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(TAG, "Ad loaded !");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing the ad is one of the paths that ends the activity with the result.
                finishWithResult();
                Log.d(TAG, "onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                // Leaving the app through the ad also finishes with the result.
                finishWithResult();
                Log.d(TAG, "onAdLeftApplication");
            }
        });
    }

    /**
     * A linear scan by user id means a friend already listed, such as the launch target picked
     * again from the dialog, is not added twice.
     */
    private void addReceiver(Friend friendToAdd) {
        // Make sure that the friend is not already added
        boolean isFriendExists = false;
        for (Friend friend : receivers) {
            if (friend.getUserId().equals(friendToAdd.getUserId())) {
                isFriendExists = true;
                break;
            }
        }

        // The list and the layout are updated together so their indexes stay aligned.
        if (!isFriendExists) {
            // Add the friend to the list of receivers
            receivers.add(friendToAdd);

            // Add the friend to the view
            ReceiverView receiverView = new ReceiverView(this);
            receiverView.setUser(friendToAdd);
            receiverView.setListener(this);
            receiverLayout.addView(receiverView);
        }
    }

    // ________________________________________________________________________________________________ REMOVE

    private void removeReceiver(String userId) {

        // Remove the receiver from the receiver List
        boolean isReceiverRemoved = false;
        // Counts the friends before the match, which gives the child index of its ReceiverView;
        // removing the third receiver yields 2.
        int indexToRemove = 0;
        for (Friend friend : receivers) {
            if (friend.getUserId().equals(userId)) {
                // The break right after the removal ends the loop before the iterator advances
                // again.
                receivers.remove(friend);
                isReceiverRemoved = true;
                break;
            }
            indexToRemove++;
        }

        // If no friend has this id, the layout is left untouched.
        if (isReceiverRemoved) {
            receiverLayout.removeViewAt(indexToRemove);
        }
    }

    // ________________________________________________________________________________________________ IMAGE PREVIEW

    /**
     * Show the image in preview using Picasso if the url is valid.
     */
    private void previewImage() {
        // An empty URL skips loading and leaves the current preview as it is.
        if (!imageUrlEditText.getText().toString().equals("")) {
            // Storing the Target in previewTarget keeps it reachable while Picasso loads the
            // image.
            Picasso.get().load(imageUrlEditText.getText().toString()).into(previewTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    wallImageView.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // On a failed load the image format error is shown and the preview is cleared.
                    showSnackBarError(ErrorFactory.buildImageFormatError(SendWallActivity.this));
                    wallImageView.setImageDrawable(null);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    // Nothing to do
                }
            });
        }
    }

    // ———————————————————————————————————————— SEND WALL ———————————————————————————————————————————————————

    private void sendWalls() {
        // If the image url is empty, show message error
        if (TextUtils.isEmpty(imageUrlEditText.getText().toString())) {
            // Only the image URL is required; the message may be empty.
            showSnackBarMessage(getString(R.string.send_wall_error_fields));
        }
        // Send the wallpapers
        else {
            sendWalls(receivers, messageEditText.getText().toString(), imageUrlEditText.getText().toString());

            // The FAB is made unclickable so a second tap cannot send again; onSendWallpaperFailed
            // makes it clickable again.
            progressCircleFab.show();
            sendWallButton.setClickable(false);
        }
    }

    /**
     * Send walls to all users of the list.
     */
    private void sendWalls(@NonNull List<Friend> receivers, @Nullable String message, @NonNull String imageUrl) {
        // A null message is sent as an empty string.
        if (message == null)
            message = "";

        final String senderId;
        // With no user from UserProvider, the method returns before any request is made, and
        // neither callback runs.
        final User user = UserProvider.getInstance().getUser(this);
        if (user != null) {
            senderId = user.getUserId();
        } else {
            return;
        }

        // Only the receivers' ids are sent to DataManager.
        List<String> receiverIds = new ArrayList<>();
        for (Friend friend : receivers) {
            receiverIds.add(friend.getUserId());
        }

        // This final copy is needed because the anonymous listener can only capture effectively
        // final locals.
        final String finalMessage = message;
        // Success and failure both arrive through this listener, which then calls onWallpapersSent
        // or onSendWallpaperFailed.
        DataManager.getInstance().sendWallList(senderId, receiverIds, message, imageUrl, new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                // The response is cast to EmptyEnvelope, and its success flag decides the branch.
                EmptyEnvelope envelope = (EmptyEnvelope) response;
                if (envelope.isSuccess()) {
                    // Set the users in recents users
                    for (String userId : receiverIds) {
                        // Every receiver of the send is recorded as a recent user.
                        UserProvider.getInstance().addRecentUser(userId, SendWallActivity.this);
                    }

                    // Create the wallpaper sent
                    sentWallpaper = new Wallpaper();
                    sentWallpaper.setSenderId(senderId);
                    sentWallpaper.setReceiverId(targetReceiver.getUserId());
                    sentWallpaper.setMessage(finalMessage);
                    sentWallpaper.setImageUrl(imageUrl);
                    sentWallpaper.setDate(new Date());
                    onWallpapersSent();
                } else {
                    // A failed status code is turned into a readable message by ErrorFactory.
                    String errorMessage = ErrorFactory.getErrorFromCode(envelope.getStatus(), SendWallActivity.this);
                    onSendWallpaperFailed(errorMessage);
                }
            }

            @Override
            public void onError(String error) {
                onSendWallpaperFailed(error);
            }
        });
    }

    /**
     * Reverts the sending state set in sendWalls so the user can retry.
     */
    private void onSendWallpaperFailed(@NonNull String errorMessage) {
        sendWallButton.setClickable(true);
        progressCircleFab.hide();
        showSnackBarMessage(errorMessage);
    }

    private void onWallpapersSent() {
        // Only starts the final animation; its end callback, attached in initViews, moves on to
        // the interstitial.
        progressCircleFab.beginFinalAnimation();
    }

    // ———————————————————————————————————————— DIALOG METHODS ——————————————————————————————————————————————

    private void showSnackBarMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    private void showSnackBarError(@NonNull FormattedError error) {
        ErrorSnackBar.make(findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG).show();
    }

    // —————————————————————————————————————————————————————— DIALOGS ——————————————————————————————————————————————

    private void showFriendSelectorDialog() {
        FriendSelectorDialogFragment.createInstance().show(getSupportFragmentManager(), FriendSelectorDialogFragment.TAG);
    }

    // ————————————————————————————————————————————— SEARCH IMAGE —————————————————————————————————————————————————

    @Override
    public void onImageSelected(String imageUrl) {
        // setText also fires the URL watcher, which schedules another preview after
        // CHECK_IMAGE_DELAY; the direct call shows the image without waiting.
        imageUrlEditText.setText(imageUrl);
        previewImage();
    }

    // —————————————————————————————————————————————— Activity result ——————————————————————————————————————————

    private void finishWithResult() {
        Intent intent = new Intent();
        // In the shown call paths this runs only after a successful send, so sentWallpaper is set
        // by then.
        intent.putExtra(EXTRA_WALLPAPER, sentWallpaper);
        setResult(RESULT_OK, intent);
        finish();
    }

    // —————————————————————————————————————————————————— INTERSTITIAL —————————————————————————————————————————

    private void displayInterstitial() {
        // If the ad has not loaded yet, the activity finishes at once instead of waiting.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Log.w(TAG, "The interstitial wasn't loaded yet.");
            finishWithResult();
        }
    }
}
