/*
 * A full-screen crop panel with a toolbar, a crop area and a button that applies the crop. The
 * image comes either from setBitmap or from setImageUrl, which loads it with Picasso and shows a
 * toast if that fails. The toolbar menu switches the crop aspect ratio between two screen sizes
 * read from WallpaperUtils. The button sets the cropped image as the wallpaper and then tells the
 * Listener, and the back arrow asks the Listener to close. All wiring is done in initialize, which
 * every constructor reaches.
 */
package com.dravabex.sylvain.pimpmywall.cropandset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.utils.WallpaperUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.theartofdev.edmodo.cropper.CropImageView;

public class CropAndSetWallpaperView extends LinearLayout {

    private CropImageView cropImageView;
    /**
     * Chooses which ratio switchCrop applies. It starts false, and switchCrop flips it before
     * reading it.
     */
    private boolean cropVertical;

    private Listener listener;
    /* Picasso holds a Target weakly: this keeps the image's Target until it arrives */
    private Target target;

    public CropAndSetWallpaperView(@NonNull Context context) {
        this(context, null);
    }

    public CropAndSetWallpaperView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropAndSetWallpaperView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Replaces whatever image the crop area is showing. The crop frame keeps the current aspect
     * ratio.
     */
    public void setBitmap(@NonNull Bitmap bitmap) {
        cropImageView.setImageBitmap(bitmap);
    }

    /**
     * Assigning the new Target to the field keeps it alive while the load runs. A second call
     * replaces the field with a new Target.
     */
    public void setImageUrl(@NonNull String url) {
        Picasso.get().load(url).into(target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    setBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Toast.makeText(getContext(), getContext().getString(R.string.wallpaper_failed_to_load), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Inflating with this view as the parent attaches the layout's children directly to this
     * LinearLayout.
     */
    private void initialize(@NonNull Context context) {

        // Inflate
        LayoutInflater.from(context).inflate(R.layout.view_crop_and_set_wallpaper, this);

        // Customize root view
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The panel is black, stacks its children vertically and centres them, and its elevation
        // comes from a dimension resource.
        setBackgroundColor(Color.BLACK);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setElevation(context.getResources().getDimensionPixelOffset(R.dimen.default_elevation_high));

        // Retrieve views
        cropImageView = findViewById(R.id.crop_and_set_crop_view);
        Toolbar toolbar = findViewById(R.id.crop_and_set_toolbar);

        // Customize toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The back arrow does not close anything itself. Closing is left to the Listener, and
        // nothing happens if none is set.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseRequested();
                }
            }
        });
        toolbar.inflateMenu(R.menu.crop_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the orientation item is handled here. Returning false for other items
                // leaves them unhandled.
                if (item.getItemId() == R.id.action_crop_orientation) {
                    switchCrop(getContext());
                    return true;
                }
                return false;
            }
        });

        // Retrieve 'CROP & SET', button and customize
        findViewById(R.id.crop_and_set_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wallpaper is set from the current crop first, and only then is the Listener
                // notified, so a listener that finishes the activity runs after the wallpaper
                // call.
                WallpaperUtils.setWallpaper(getContext(), cropImageView.getCroppedImage());
                if (listener != null) {
                    listener.onWallpaperSet();
                }
            }
        });

        // The first call flips cropVertical from false to true, so the crop area opens with the
        // ratio taken from getRealScreenSize.
        switchCrop(context);
    }

    private void switchCrop(@NonNull Context context) {
        // Each call alternates between the two sizes. Each one uses the array's second element as
        // the ratio's X and its first element as its Y, so an array {a, b} gives a b:a crop frame.
        cropVertical = !cropVertical;
        if (cropVertical) {
            int[] screenSize = WallpaperUtils.getRealScreenSize(context);
            cropImageView.setAspectRatio(screenSize[1], screenSize[0]);
        } else {
            int[] wallpaperScreenSize = WallpaperUtils.getWallpaperScreenSize(context);
            cropImageView.setAspectRatio(wallpaperScreenSize[1], wallpaperScreenSize[0]);
        }
    }

    public interface Listener {
        void onWallpaperSet();
        void onCloseRequested();
    }
}
