/*
 * The contract between the crop screen and its presenter. The presenter holds an attached view and
 * loads an image by URL, and it reports back through the view, either with the loaded bitmap or
 * with a formatted error.
 */
package com.dravabex.sylvain.pimpmywall.cropandset;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.dravabex.sylvain.pimpmywall.error.FormattedError;

public interface CropAndSetWallpaperContract {

    interface Presenter {

        void attachView(@NonNull View view);
        void detachView(@NonNull View view);

        void requestImage(@NonNull String url);

    }

    interface View {
        void displayLoadedImage(@NonNull Bitmap bitmap);

        void displayError(@NonNull FormattedError formattedError);
    }

}
