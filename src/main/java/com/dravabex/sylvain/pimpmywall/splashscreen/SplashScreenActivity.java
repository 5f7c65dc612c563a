/*
 * Entry screen that makes sure storage read and write permissions are granted, then asks its
 * presenter where to route the user. Missing permissions trigger an explanation dialog whose OK
 * button fires the system request, and denial or cancel closes the screen. Routing ends in the
 * home screen with push registration started, in the sign-in screen, or in a retry snackbar. A
 * local broadcast receiver for push registration completion is registered in onCreate and
 * unregistered in onDestroy, with a flag guarding both steps.
 */
package com.dravabex.sylvain.pimpmywall.splashscreen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.dialog.SimpleDialogFragment;
import com.dravabex.sylvain.pimpmywall.service.push.PushRegistrationService;
import com.dravabex.sylvain.pimpmywall.signin.SignInUpActivity;

import io.fabric.sdk.android.Fabric;

public class SplashScreenActivity extends AppCompatActivity implements SplashScreenContract.View, SimpleDialogFragment.SimpleFragmentListener
{
    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Boolean intent extra read in onCreate and passed on to HomeActivity once the user is logged
     * in.
     */
    public static final String EXTRA_SHOW_NOTIFICATIONS = "EXTRA_SHOW_NOTIFICATIONS";

    /**
     * Request code for the storage permission request, checked in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 100;
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private SplashScreenContract.Presenter presenter;

    private SimpleDialogFragment permissionDialog;
    private BroadcastReceiver receiver;
    /**
     * Guards registration and unregistration so each happens at most once per instance.
     */
    private boolean isReceiverRegistered;
    private boolean displayNotifications;

    public static void startActivity(@NonNull Context context)
    {
        context.startActivity(new Intent(context, SplashScreenActivity.class));
    }

    public static void startActivityClearTask(@NonNull Context context)
    {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Initialises Crashlytics through Fabric before the presenter and permission steps run.
        Fabric.with(this, new Crashlytics());

        presenter = new SplashScreenPresenter(this);
        // Attached before any routing request so the presenter's callbacks reach this view.
        presenter.attachView(this);

        registerReceiver();

        // Routing starts only once both storage permissions are granted; otherwise it waits for
        // the dialog and the system request.
        if (!checkPermissions())
        {
            showPermissionDialog();
        }
        else
        {
            manageStartup();
        }

        // Forwarded to HomeActivity by displayUserLoggedIn; it defaults to false when the extra is
        // absent.
        displayNotifications = getIntent().getBooleanExtra(EXTRA_SHOW_NOTIFICATIONS, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        presenter.detachView(this);
        if (isReceiverRegistered)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void displayUserLoggedIn()
    {
        // Home is started before push registration; registerUser may show a Play Services dialog
        // or, on an unsupported device, call finish itself.
        HomeActivity.startActivity(this, displayNotifications);

        registerUser();
        finish();
    }

    @Override
    public void displayUsernameRequested()
    {
        // A missing username is handled by the same sign-in screen, which shows its username form
        // for that case.
        SignInUpActivity.startActivity(this);
        finish();
    }

    @Override
    public void displaySignInUp()
    {
        SignInUpActivity.startActivity(this);
        finish();
    }

    @Override
    public void displayError(String errorMessage)
    {
        showSnackBarMessage(errorMessage);
    }

    private void manageStartup()
    {
        presenter.requestUserRouting();
    }

    private void showSnackBarMessage(String message)
    {
        // Retry re-runs the whole routing request.
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.retry), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                presenter.requestUserRouting();
            }
        });
        snackbar.show();
    }



    /*
     * permission management
     */

    private boolean checkPermissions()
    {
        // Both permissions must be granted here, while onRequestPermissionsResult accepts either
        // one.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void showPermissionDialog()
    {
        // Shows the dialog 200 ms after the call, through a Handler on the calling thread's
        // looper.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                permissionDialog = SimpleDialogFragment.createInstance(getString(R.string.splash_permission_title),
                                                                       getString(R.string.splash_permission_message),
                                                                       getString(R.string.ok),
                                                                       getString(R.string.cancel));

                // Not cancelable, so the user must choose OK or cancel, and each choice is handled
                // by the listener methods below.
                permissionDialog.setCancelable(false);
                permissionDialog.show(getSupportFragmentManager(), "SimpleDialogFragment");
            }
        }, 200);
    }

    private void requestPermissions()
    {
        // READ is requested first, so grantResults holds read at index 0 and write at index 1.
        ActivityCompat.requestPermissions(this,
                                          new String[]{
                                                  Manifest.permission.READ_EXTERNAL_STORAGE,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                          },
                                          PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSION_REQUEST)
        {
            // Either permission is enough: with read granted and write denied, index 0 passes and
            // startup continues; an empty result array, as when the request is interrupted, fails
            // both checks and closes the screen.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                    (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))
            {
                manageStartup();
            }
            else
            {
                finish();
            }
        }
    }

    @Override
    public void onPositiveButtonPressed(SimpleDialogFragment dialog)
    {
        dialog.dismiss();

        // Only the permission dialog leads to the system request; any other dialog using this
        // listener is just dismissed.
        if (dialog == permissionDialog)
        {
            requestPermissions();
        }
    }

    @Override
    public void onNegativeButtonPressed(SimpleDialogFragment dialog)
    {
        dialog.dismiss();

        // Cancelling any dialog closes the screen.
        finish();
    }




    /*
     * push registration
     */

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Returns false whenever services are missing, so no push service is started; resolvable
        // errors get the Play Services dialog, and others finish the screen.
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
            {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void registerUser()
    {
        Log.i(TAG, "registerUser()");
        // Push registration runs as a started service only when Play Services are available.
        if (checkPlayServices())
        {
            Intent pushIntent = new Intent(this, PushRegistrationService.class);
            startService(pushIntent);
        }
    }

    private void registerReceiver()
    {
        Log.i(TAG, "registerReceiver()");

        // Registering BroadcastReceiver
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {

            }
        };

        // Listens on the local broadcast channel for
        // PushRegistrationService.REGISTRATION_COMPLETE.
        if (!isReceiverRegistered)
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiver, new IntentFilter(PushRegistrationService.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }
}
