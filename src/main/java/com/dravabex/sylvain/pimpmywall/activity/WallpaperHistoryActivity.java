/*
 * Shows the wallpapers exchanged with one friend in a paged list anchored at the bottom, with
 * swipe-to-refresh. The friend arrives as a serialized extra. onCreate reads the friend, builds
 * the views and starts loadWallpapers, whose callback either replaces or extends wallpaperList
 * depending on pageCursor and then tells the adapter. Adapter callbacks turn row actions into a
 * download service start, a clipboard copy, the crop-and-set screen or a full-screen photo
 * overlay. The add button opens the send screen for a result, and a returned wallpaper is inserted
 * at index 0 after a short delay; back presses hide the overlay before leaving.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.adapter.WallpaperAdapter;
import com.dravabex.sylvain.pimpmywall.cropandset.CropAndSetWallpaperActivity;
import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.error.ErrorSnackBar;
import com.dravabex.sylvain.pimpmywall.error.FormattedError;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.Friend;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.Wallpaper;
import com.dravabex.sylvain.pimpmywall.modele.envelope.WallpapersPageEnvelope;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.SaveWallpaperService;
import com.dravabex.sylvain.pimpmywall.view.PlainPhotoView;

import java.util.ArrayList;
import java.util.List;

public class WallpaperHistoryActivity extends AbstractActivity implements WallpaperAdapter.Listener, View.OnClickListener, PlainPhotoView.Listener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = WallpaperHistoryActivity.class.getSimpleName();

    private static final String EXTRA_FRIEND = "EXTRA_FRIEND";
    /**
     * Request code matched in onActivityResult to tell the send screen's result apart from any
     * other.
     */
    private static final int REQUEST_SEND_WALL = 1;

    /**
     * Created in onCreate on the main thread, so the delayed insert in addSentWallpaper runs on
     * the UI thread, where the list and adapter are touched.
     */
    private Handler wallpaperSentHandler;

    private Friend friend;
    private List<Wallpaper> wallpaperList;
    /**
     * Null before the first load. A response that arrives while it is null replaces the list,
     * otherwise it is appended, and each successful response stores the cursor it carries.
     */
    private String pageCursor;
    private WallpaperAdapter adapater;
    private RecyclerView wallpaperRecyclerView;
    private ViewGroup rootView;
    private ProgressBar progressBar;
    private FloatingActionButton addButton;
    private PlainPhotoView plainPhotoView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Packs the friend into the intent extras that onCreate reads back under EXTRA_FRIEND, so
     * Friend has to be Serializable.
     */
    public static void startActivity(Context context, Friend friend) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_FRIEND, friend);
        Intent intent = new Intent(context, WallpaperHistoryActivity.class);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_history);

        Bundle extras = this.getIntent().getExtras();
        // The extras are read without a null check, so this screen expects to be opened through
        // startActivity(Context, Friend).
        friend = (Friend) extras.getSerializable(EXTRA_FRIEND);

        wallpaperSentHandler = new Handler();

        // initToolBar reads friend, so the friend must be set first. loadWallpapers runs last so
        // its callback finds the views built, or still null if initViews stopped early.
        initToolBar();
        initViews();
        loadWallpapers();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful send from the screen opened by onClick is handled; a cancelled send
        // leaves the list unchanged.
        if(requestCode == REQUEST_SEND_WALL && resultCode == RESULT_OK) {
            Wallpaper wallpaper = (Wallpaper) data.getSerializableExtra(SendWallActivity.EXTRA_WALLPAPER);
            addSentWallpaper(wallpaper);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it too closes an open photo
        // overlay first.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView titleTextView = findViewById(R.id.title_textview);
        titleTextView.setText(friend.getUserName());
    }

    private void initViews() {
        wallpaperList = new ArrayList<>();
        UserProvider provider = UserProvider.getInstance();
        User user = provider.getUser(this);
        // Without a stored user nothing below is set up and swipeRefreshLayout stays null; the
        // load callbacks test that field to close the screen.
        if(user == null) return;

        rootView = findViewById(R.id.activity_wallpaper_history);
        adapater = new WallpaperAdapter(user.getUserId(), wallpaperList, this);
        adapater.setListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout draws position 0 at the bottom, so index 0 is the bottom row and later
        // pages appended to the end appear above it.
        linearLayoutManager.setReverseLayout(true);

        wallpaperRecyclerView = findViewById(R.id.wallpaper_recyclerview);
        wallpaperRecyclerView.setAdapter(adapater);
        wallpaperRecyclerView.setLayoutManager(linearLayoutManager);

        progressBar = findViewById(R.id.progress_bar);

        addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(this);

        plainPhotoView = findViewById(R.id.plain_photo_view);
        plainPhotoView.setListener(this);

        swipeRefreshLayout = findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.accent_second, R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void loadWallpapers() {
        DataManager manager = DataManager.getInstance();
        manager.getWallpapersWithPage(friend.getUserId(), pageCursor, new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                if(swipeRefreshLayout == null) {
                    // Views were never initialized -> close the activity
                    finish();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    WallpapersPageEnvelope pageEnvelope = (WallpapersPageEnvelope) response;
                    if (pageEnvelope.isSuccess() && pageEnvelope.getData() != null && pageEnvelope.getData().getWallpaperList() != null) {
                        // A first page, or a reload from scratch, drops whatever was listed
                        // before.
                        if (pageCursor == null) {
                            wallpaperList.clear();
                        }
                        wallpaperList.addAll(pageEnvelope.getData().getWallpaperList());
                        pageCursor = pageEnvelope.getData().getPageCursor();
                        adapater.notifyDataSetChanged();
                    } else if (!pageEnvelope.isSuccess()) {
                        String error = ErrorFactory.getErrorFromCode(pageEnvelope.getStatus(), WallpaperHistoryActivity.this);
                        showSnackBarMessage(error);
                    }
                }
            }

            @Override
            public void onError(String message) {
                if(swipeRefreshLayout == null) {
                    // Views were never initialized -> close the activity
                    finish();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    showSnackBarMessage(message);
                }
            }
        });
    }

    private void showSnackBarMessage(String message) {
        Snackbar.make(this.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    private void setWallpaper(String imageUrl) {
        CropAndSetWallpaperActivity.startActivity(this, imageUrl);
    }

    private void addSentWallpaper(final Wallpaper sentWallpaper) {
        // The insert is posted to run 500 ms later on wallpaperSentHandler rather than done at
        // once inside onActivityResult.
        wallpaperSentHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Index 0 is the bottom row under the reversed layout, and the smooth scroll to 0
                // brings it into view.
                wallpaperList.add(0, sentWallpaper);
                adapater.notifyItemInserted(0);

                wallpaperRecyclerView.smoothScrollToPosition(0);
            }
        }, 500);
    }

    @Override
    public void onDownloadClick(Wallpaper wallpaper) {
        // The image URL is handed to SaveWallpaperService as an extra; the download itself happens
        // in that service.
        Intent intent = new Intent(this, SaveWallpaperService.class);
        Bundle extra = new Bundle();
        extra.putString(SaveWallpaperService.EXTRA_IMAGE_URL, wallpaper.getImageUrl());
        intent.putExtras(extra);
        startService(intent);
    }

    @Override
    public void onCopyClick(Wallpaper wallpaper) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Wallpaper url", wallpaper.getImageUrl());
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(this, getString(R.string.wallpaper_url_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSetWallpaperClick(Wallpaper wallpaper) {
        setWallpaper(wallpaper.getImageUrl());
    }

    @Override
    public void onImageClick(Wallpaper wallpaper) {
        // The overlay is shown before its URL is set, and it stays up until onPhotoBackPressed or
        // a back press hides it.
        plainPhotoView.setVisibility(View.VISIBLE);
        plainPhotoView.setImageUrl(wallpaper.getImageUrl());
    }

    @Override
    public void onClick(View view) {
        if(view == addButton) {
            SendWallActivity.startActivityForResult(this, friend, REQUEST_SEND_WALL);
        }
    }

    @Override
    public void onPhotoBackPressed() {
        plainPhotoView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if(plainPhotoView.getVisibility() == View.VISIBLE) {
            plainPhotoView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        // A stored cursor means another page can be fetched, and an empty list means the first
        // page is still missing; otherwise nothing is requested and the spinner stops at once.
        // Example: after a first load that returned three wallpapers and no cursor, a swipe only
        // stops the spinner.
        if(pageCursor != null || wallpaperList.isEmpty()) {
            loadWallpapers();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showSnackBarError(@NonNull FormattedError error) {
        ErrorSnackBar.make(this.findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG).show();
    }
}
