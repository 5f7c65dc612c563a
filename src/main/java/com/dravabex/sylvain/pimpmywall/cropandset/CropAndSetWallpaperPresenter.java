/*
 * Loads an image from a URL with Picasso and sends the result to the attached crop view. The
 * presenter is itself the Picasso Target, so the callbacks land here. They reach the view only
 * while one is attached, so results that arrive after detachView are dropped. The context is used
 * only to build the error shown when the load fails.
 */
package com.dravabex.sylvain.pimpmywall.cropandset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class CropAndSetWallpaperPresenter implements CropAndSetWallpaperContract.Presenter, Target {

    private static final String TAG = CropAndSetWallpaperPresenter.class.getSimpleName();

    private final Context context;
    private CropAndSetWallpaperContract.View view;

    public CropAndSetWallpaperPresenter(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void attachView(@NonNull CropAndSetWallpaperContract.View view) {
        this.view = view;
    }

    @Override
    public void detachView(@NonNull CropAndSetWallpaperContract.View view) {
        // Only the view that is currently attached is cleared. Detaching some other view leaves
        // the attachment as it is.
        if (this.view == view) {
            this.view = null;
        }
    }

    @Override
    public void requestImage(@NonNull String url) {
        Log.d(TAG, "requestImage : " + url);
        // This loads in the background, and one of the Target callbacks below then delivers the
        // result.
        Picasso.get().load(url).into(this);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.d(TAG, "onBitmapLoaded");
        // The bitmap is forwarded only when it is non-null and a view is attached. Otherwise it is
        // dropped without a message.
        if (bitmap != null && view != null) {
            view.displayLoadedImage(bitmap);
        }
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        Log.e(TAG, "onBitmapFailed ", e);
        if (view != null) {
            view.displayError(ErrorFactory.buildWallFailedToLoadError(context));
        }
    }

    /**
     * There is no placeholder, so the crop view stays as it was until the bitmap or the error
     * arrives.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
