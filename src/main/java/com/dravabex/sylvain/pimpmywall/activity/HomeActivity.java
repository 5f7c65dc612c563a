/*
 * Runs the app's main screen: a toolbar, a left navigation drawer and a right notification drawer,
 * each drawer hosting its own fragment next to the home fragment. On creation it also fetches a
 * launch message for a snackbar, stores the current wallpaper if no base copy exists yet, cancels
 * the app's notifications, shows a one-time welcome dialog and sets up the rating prompt. A drawer
 * choice is only recorded in drawerItemSelected by onMenuSelected; its action runs from
 * onDrawerClosed through handleDrawerNavigation, which then resets the field to -1. The
 * notification fragment reports back through callbacks that swap the toolbar's notification icon.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.AppRateDialog.AppRate;
import com.dravabex.sylvain.lib.ContactActivity;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.dialog.SimpleDialogFragment;
import com.dravabex.sylvain.pimpmywall.fragment.DrawerFragment;
import com.dravabex.sylvain.pimpmywall.fragment.HomeFragment;
import com.dravabex.sylvain.pimpmywall.fragment.NotificationFragment;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.LaunchMessage;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService;
import com.dravabex.sylvain.pimpmywall.settings.PimpPreferenceActivity;
import com.dravabex.sylvain.pimpmywall.splashscreen.SplashScreenActivity;
import com.dravabex.sylvain.pimpmywall.utils.BitmapUtils;
import com.dravabex.sylvain.pimpmywall.utils.Constants;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;
import com.dravabex.sylvain.pimpmywall.utils.PackageUtils;

import java.io.File;

/**
 * Implements the listener interfaces so the drawer fragment, the notification fragment and the
 * simple dialog can call back into this activity.
 */
public class HomeActivity extends AbstractActivity implements DrawerFragment.Listener, NotificationFragment.Listener,
        SimpleDialogFragment.SimpleFragmentListener {

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Boolean extra read at the end of onCreate; when true, the right-hand (END) notification
     * drawer opens as soon as the screen is built.
     */
    public static final String EXTRA_SHOW_NOTIFICATIONS = "EXTRA_SHOW_NOTIFICATIONS";

    /**
     * Built in initListeners and handed to logUserOut. Only the logout callback, which returns to
     * the splash screen, and the account-deletion callback, which just finishes, take any action.
     */
    private UserProvider.Listener userListener;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;

    private HomeFragment homeFragment;
    private DrawerFragment drawerFragment;
    private NotificationFragment notificationFragment;

    private SimpleDialogFragment firstTimeDialog;

    /**
     * Assigned only in onCreateOptionsMenu, so it is null until the menu is inflated; the
     * notification callbacks check for that before changing the icon.
     */
    private MenuItem notificationMenuItem;

    // -1 means no drawer item selected
    private int drawerItemSelected = -1;

    /**
     * NEW_TASK allows a non-activity context to start this screen, and CLEAR_TASK removes the
     * task's existing activities, so this activity becomes the task's only and root entry.
     */
    public static void startActivity(@NonNull Context context, boolean showNotifications) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra(EXTRA_SHOW_NOTIFICATIONS, showNotifications);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Fragments are added only on first creation, because the fragment manager restores them
        // after recreation; the fields then point at the restored ones.
        if (savedInstanceState == null) {
            initializeFragments();
        } else {
            homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.container_drawer);
            notificationFragment = (NotificationFragment) getSupportFragmentManager().findFragmentById(R.id.right_container_drawer);
        }

        // initToolBar must run before initDrawer, which passes the toolbar field to
        // ActionBarDrawerToggle; every later step relies on the views found here.
        initToolBar();
        initDrawer();
        initViews();
        initListeners();
        loadLaunchMessage();

        saveBaseWallpaperIfNeeded();
        removeNotifications();
        checkIfFirstTime();
        // The bundle is passed so the rating dialog is offered only on a fresh creation, not again
        // after a rotation.
        initRateDialog(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_SHOW_NOTIFICATIONS, false)) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment can be null if the manager restored nothing into that container. Refreshing
        // the user display on every resume picks up changes made in screens such as
        // EditUserActivity.
        if (drawerFragment != null) {
            drawerFragment.setupUser();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        notificationMenuItem = menu.findItem(R.id.action_notification);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/hamburger click and opens or closes the left drawer itself,
        // so the rest of the method is skipped.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_notification) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the state restore so the toggle's indicator matches whether the drawer came
        // back open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Only the start-side drawer is checked here, but closeDrawers closes both drawers.
        // Closing also fires onDrawerClosed, which runs any pending drawer item.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();

    }

    @Override
    public void onMenuSelected(int menuItem) {
        // The action is deferred: closing the drawer triggers onDrawerClosed, which calls
        // handleDrawerNavigation, so the new screen or action starts only after the drawer
        // finishes closing.
        this.drawerItemSelected = menuItem;
        drawerLayout.closeDrawers();
    }

    private void initDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // The same string is given for both the open and the close descriptions that the toggle
        // uses for accessibility.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            // This fires for either drawer. Closing the notification drawer with nothing selected
            // runs no item, because handleDrawerNavigation returns on -1.
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                handleDrawerNavigation();

                if (homeFragment != null) {
                    // The home fragment is refreshed every time either drawer closes, whether or
                    // not an item was chosen.
                    homeFragment.notifyDataChanged();
                }
            }
        });
    }

    private void initViews() {
    }

    private void initListeners() {
        userListener = new UserProvider.Listener() {
            @Override
            public void onNoFirebaseUser() {

            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onError(int error) {

            }

            @Override
            public void onUserLoggedIn(User user) {

            }

            @Override
            public void onUserLoggedOut() {
                SplashScreenActivity.startActivity(HomeActivity.this);
                finish();
            }

            @Override
            public void onAccountDeleted() {
                finish();
            }
        };
    }

    private void initToolBar() {
        final TextView textView = findViewById(R.id.title_textview);
        textView.setText(getString(R.string.app_name));
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initializeFragments() {
        homeFragment = HomeFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container, homeFragment).commit();

        drawerFragment = DrawerFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container_drawer, drawerFragment).commit();

        notificationFragment = NotificationFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.right_container_drawer, notificationFragment).commit();
    }

    private void initRateDialog(Bundle savedInstanceState) {
        // The two bad-rate buttons reuse the same email and FAQ intents as the drawer's suggestion
        // and FAQ items.
        AppRate.with(this)
                .setFirstShow(3)
                .setShowInterval(2)
                .setIntervalMultiplier(1.0F)
                .setAppPackage(getPackageName())
                .addBadRateButton(getString(R.string.rate_dialog_suggestion_button), getEmailIntent())
                .addBadRateButton(getString(R.string.drawer_item_faq), getFAQIntent());
        if (savedInstanceState == null) {
            AppRate.showDialogIfNeeded(this);
        }
    }

    private void checkIfFirstTime() {
        // The flag defaults to true when it was never saved, so a fresh install shows the dialog.
        // It is cleared before the dialog is scheduled, so the dialog cannot appear a second time
        // even if the activity is destroyed during the delay.
        if (PreferencesManager.getInstance(this).getPref(PreferencesManager.PREF_FIRST_TIME, true)) {
            PreferencesManager.getInstance(this).savePref(PreferencesManager.PREF_FIRST_TIME, false);
            // The Handler is created on the main thread in onCreate, so the runnable runs there
            // about 200 ms later, after onCreate has returned.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Kept in a field so the button callbacks can tell this dialog apart from
                    // other SimpleDialogFragments by reference.
                    firstTimeDialog = SimpleDialogFragment.createInstance(
                            getString(R.string.first_time_dialog_title),
                            getString(R.string.first_time_dialog_message),
                            getString(R.string.ok));
                    firstTimeDialog.setCancelable(true);
                    firstTimeDialog.show(getSupportFragmentManager(), "SimpleDialogFragment");
                }
            }, 200L);
        }
    }

    /**
     * Loads the launch message and shows it.
     */
    private void loadLaunchMessage() {
        DataManager.getInstance().getLaunchMessage(new DataManager.DataRequestListener() {
            @Override
            public void onResponse(Object response) {
                LaunchMessage message = (LaunchMessage) response;
                // Null and empty messages are both skipped, and onError does nothing, so a failed
                // or blank fetch shows no snackbar.
                if (message.getMessage() != null && !"".equals(message.getMessage())) {
                    showSnackBarMessage(message.getMessage());
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void showSnackBarMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Runs the action of the drawer item selected before the drawer was closed.
     */
    private void handleDrawerNavigation() {
        // -1 means nothing was chosen. Any value other than DrawerFragment's items is ignored.
        if (drawerItemSelected == -1) {
            return;
        }
        // The case labels are DrawerFragment's item constants; an action such as logout passes
        // userListener, whose callbacks may finish this activity.
        switch (drawerItemSelected) {
            case DrawerFragment.ITEM_EDIT_USER:
                EditUserActivity.startActivity(this);
                break;
            case DrawerFragment.ITEM_LOGOUT:
                UserProvider.getInstance().logUserOut(this, userListener);
                break;
            case DrawerFragment.ITEM_RESTORE_WALL:
                restoreBaseWallpaper();
                break;
            case DrawerFragment.ITEM_SHARE:
                shareTheApp();
                break;
            case DrawerFragment.ITEM_SUGGESTION:
                sendContactUsEmail();
                break;
            case DrawerFragment.ITEM_SETTINGS:
                startSettings();
                break;
            case DrawerFragment.ITEM_TUTORIAL:
                startTutorial();
                break;
            case DrawerFragment.ITEM_FAQ:
                startActivity(getFAQIntent());
                break;
        }
        // Resetting after each run means a later close of either drawer with no new choice does
        // not repeat the previous action.
        drawerItemSelected = -1;
    }

    private void sendContactUsEmail() {
        startActivity(getEmailIntent());
    }

    private Intent getEmailIntent() {
        // The FAQ intent is passed as the last argument, alongside the subject and a body built
        // from the app's version name.
        return ContactActivity.getIntent(this,
                getString(R.string.drawer_item_suggestions),
                "support@mail.example",
                getString(R.string.email_from_app, PackageUtils.getVersionName(this)), getFAQIntent());
    }

    private Intent getFAQIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url)));
    }

    private void shareTheApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.pimpmywall");
        shareIntent.setType("text/plain");
        // A null chooser title lets the system use its default heading.
        startActivity(Intent.createChooser(shareIntent, null));
    }

    private void startSettings() {
        Intent intent = new Intent(this, PimpPreferenceActivity.class);
        startActivity(intent);
    }

    private void startTutorial() {
        TutorialActivity.startActivity(this, true);
    }

    private void restoreBaseWallpaper() {
        final Intent intent = new Intent(this, RestoreWallpaperService.class);
        // The restore work is handed to a service instead of being done inside this activity.
        startService(intent);
    }

    private void saveBaseWallpaperIfNeeded() {
        // The copy is written only when none can be loaded, so once a base wallpaper exists later
        // launches never overwrite it with whatever wallpaper is set at that time.
        Bitmap baseBitmap = loadBaseWallpaper();
        if (baseBitmap == null) {
            saveCurrentWallpaper();
        }
    }

    private Bitmap loadBaseWallpaper() {
        ImageSaver imageSaver = new ImageSaver(this);
        return imageSaver.setFileName(Constants.BASE_WALLPAPER_FILE).setDirectoryName(Constants.DIRECTORY_NAME).setExternal(true).load();
    }

    /**
     * Saves the current wallpaper so that we do not lose them.
     */
    private void saveCurrentWallpaper() {
        // With a null drawable nothing is saved, so the next launch finds no base copy and tries
        // again.
        Drawable drawable = WallpaperManager.getInstance(this).getDrawable();
        if (drawable != null) {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            saveBitmap(bitmap);
        }
    }

    private void saveBitmap(Bitmap bitmap) {
        ImageSaver imageSaver = new ImageSaver(this);
        // The same name loadBaseWallpaper reads.
        File file = imageSaver.setFileName(Constants.BASE_WALLPAPER_FILE).setDirectoryName(Constants.DIRECTORY_NAME).setExternal(true).save(bitmap);
        // A null result from save skips the gallery refresh; saveBaseWallpaperIfNeeded will try
        // again next launch because the load will still find nothing.
        if (file != null) {
            refreshGallery(file);
        }
    }

    private void refreshGallery(File file) {
        // The media-scanner broadcast asks the system to index the new file so it appears in
        // gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onNotificationPresent() {
        if (notificationMenuItem != null) {
            notificationMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_notifications_present_24dp));
        }
    }

    @Override
    public void onNoMoreNotification() {
        if (notificationMenuItem != null) {
            notificationMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_notifications_white_24dp));
        }
    }

    private void removeNotifications() {
        // Clears every notification this app has posted, because the user has now opened the main
        // screen.
        NotificationManager notif = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notif.cancelAll();
    }

    @Override
    public void onPositiveButtonPressed(SimpleDialogFragment dialog) {
        // The reference comparison ignores any other SimpleDialogFragment. For the welcome dialog
        // both buttons only dismiss it, and onNegativeButtonPressed does the same.
        if (dialog == firstTimeDialog) {
            firstTimeDialog.dismiss();
        }
    }

    @Override
    public void onNegativeButtonPressed(SimpleDialogFragment dialog) {
        if (dialog == firstTimeDialog) {
            firstTimeDialog.dismiss();
        }
    }
}
