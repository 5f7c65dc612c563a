/*
 * A photo viewer over a dark background that shows either a bitmap handed in directly or one
 * downloaded by URL through Picasso, with a back button forwarded to a listener. setImageUrl
 * records the requested URL, clears the picture and starts a load. When a download finishes it is
 * shown only if its URL still matches the latest request, so an older, slower load cannot replace
 * a newer image.
 */
package com.dravabex.sylvain.pimpmywall.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.chrisbanes.photoview.PhotoView;
import com.dravabex.sylvain.pimpmywall.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PlainPhotoView extends FrameLayout {

    private static final String TAG = PlainPhotoView.class.getSimpleName();

    private PhotoView photoView;
    private ImageButton backImageButton;

    private Listener listener;

    /**
     * URL of the most recent setImageUrl call; each load's callback compares its own URL against
     * this.
     */
    private String currentImageUrl;
    /* Picasso holds a Target weakly: this keeps the photo's until it arrives */
    private Target target;

    public PlainPhotoView(@NonNull Context context) {
        super(context);

        initialize(context);
    }

    public PlainPhotoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    public PlainPhotoView(@NonNull Context context,
                          @Nullable AttributeSet attrs,
                          @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(
                R.layout.plain_photo_view, this);

        photoView = findViewById(R.id.photo_view);

        backImageButton = findViewById(R.id.back_imagebutton);
        backImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoBackPressed();
                }
            }
        });

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_black_1000));
    }

    /**
     * Sets the picture directly without touching currentImageUrl, so a load still in flight from
     * an earlier setImageUrl can later replace this bitmap when it completes.
     */
    public void setImage(Bitmap bitmap) {
        photoView.setImageBitmap(bitmap);
    }

    public void setImageUrl(String imageUrl) {
        currentImageUrl = imageUrl;
        // Clearing first means the old picture is not left showing while the new URL downloads,
        // and the view stays blank if the download fails.
        photoView.setImageBitmap(null);

        loadImage(imageUrl);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void loadImage(final String imageUrl) {
        // Assigning the anonymous Target to the field in the same expression keeps a strong
        // reference to it, replacing the previous load's Target.
        Picasso.get().load(imageUrl).into(target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d(TAG, "Bitmap loaded");

                // Example: setImageUrl("a") then setImageUrl("b"); if "a" finishes last, its
                // imageUrl "a" no longer equals currentImageUrl "b" and the bitmap is dropped.
                if (bitmap != null && currentImageUrl.equals(imageUrl)) {
                    photoView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.d(TAG, "Failed to load bitmap...");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Nothing to do
            }
        });
    }

    public interface Listener {

        void onPhotoBackPressed();
    }
}
