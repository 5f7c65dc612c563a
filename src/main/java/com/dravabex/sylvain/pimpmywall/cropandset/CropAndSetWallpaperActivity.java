/*
 * Full-screen activity that loads an image from a URL and lets the user crop it and set it as the
 * wallpaper. The URL arrives as an intent extra. A presenter loads the bitmap and hands it to the
 * activity, which passes it to CropAndSetWallpaperView, or shows an error snackbar if loading
 * fails. The view's listener closes the activity when the wallpaper has been set or when the user
 * goes back.
 */
package com.dravabex.sylvain.pimpmywall.cropandset;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.error.ErrorSnackBar;
import com.dravabex.sylvain.pimpmywall.error.FormattedError;

public class CropAndSetWallpaperActivity extends AppCompatActivity implements CropAndSetWallpaperContract.View {

    private static final String TAG = CropAndSetWallpaperActivity.class.getSimpleName();

    /**
     * The intent key for the image URL. Both intent helpers write it and onCreate reads it.
     */
    private static final String EXTRA_URL = "EXTRA_URL";

    private CropAndSetWallpaperView cropAndSetWallpaperView;
    private CropAndSetWallpaperContract.Presenter presenter;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an activity.
     * FLAG_ACTIVITY_NO_HISTORY keeps the screen off the back stack once the user leaves it.
     */
    public static Intent getNewTaskIntent(@NonNull Context context, @NonNull String url) {
        Intent intent = new Intent(context, CropAndSetWallpaperActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts the activity in the caller's task with no extra flags.
     */
    public static void startActivity(@NonNull Context context, @NonNull String url){
        Intent intent = new Intent(context, CropAndSetWallpaperActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_and_set_wallpaper);

        cropAndSetWallpaperView = findViewById(R.id.crop_and_set_view);
        // Both outcomes close the screen: the wallpaper having been set, or the toolbar's back
        // arrow.
        cropAndSetWallpaperView.setListener(new CropAndSetWallpaperView.Listener() {
            @Override
            public void onWallpaperSet() {
                finish();
            }

            @Override
            public void onCloseRequested() {
                finish();
            }
        });

        // The activity is both the presenter's context and its view. It is attached before
        // requestImage so that a result can reach it.
        presenter = new CropAndSetWallpaperPresenter(this);
        presenter.attachView(this);

        // A missing URL means the intent was not built by either helper above, so the screen
        // closes without loading anything.
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            Log.e(TAG, "Missing parameters, use start activity pattern");
            finish();
        } else {
            presenter.requestImage(url);
        }

    }

    @Override
    public void displayLoadedImage(@NonNull Bitmap bitmap) {
        cropAndSetWallpaperView.setBitmap(bitmap);
    }

    @Override
    public void displayError(@NonNull FormattedError formattedError) {
        // The snackbar is anchored to the window's content root and shown for the long duration.
        ErrorSnackBar snackbar = ErrorSnackBar.make(findViewById(android.R.id.content), formattedError, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
