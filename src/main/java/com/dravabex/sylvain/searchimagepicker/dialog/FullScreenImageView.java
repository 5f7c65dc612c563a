/*
 * A full-screen overlay that previews one SearchImage and lets the user accept or dismiss it.
 * setViewModel shows the thumbnail and a progress bar while Picasso loads the full image, then
 * hides both once the load succeeds or fails. show and hide animate scale between 0.5 and 1 and
 * alpha between 0 and 1. The cancel and validate buttons both hide the view, then notify the
 * Listener; validate passes the current image's full URL, so setViewModel must have been called
 * before it is pressed.
 */
package com.dravabex.sylvain.searchimagepicker.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dravabex.sylvain.searchimagepicker.R;
import com.dravabex.sylvain.searchimagepicker.scrap.SearchImage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class FullScreenImageView extends FrameLayout {

	private static final String TAG = FullScreenImageView.class.getSimpleName();
	/**
	 * Length in milliseconds of both the show and hide animations.
	 */
	private static final int ANIM_DURATION = 300;

	private ImageView imageView;
	private ImageView thumbnailView;
	private View progressBar;
	private SearchImage image;
	private Interpolator animInterpolator;
	private Listener listener;

	public interface Listener {
		void onImageSelected(String imageUrl);

		void onDismiss();
	}

	public FullScreenImageView(@NonNull Context context) {
		this(context, null);
	}

	public FullScreenImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FullScreenImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	/**
	 * Progress bar and thumbnail are made visible first, which resets any state left by a previous
	 * image before both Picasso loads start.
	 */
	public void setViewModel(SearchImage image) {
		this.image = image;

		progressBar.setVisibility(View.VISIBLE);
		thumbnailView.setVisibility(View.VISIBLE);

		Picasso.get()
				.load(image.getThumbnailUrl())
				.into(thumbnailView);

		Picasso.get()
				.load(image.getImageUrl())
				.error(ContextCompat.getDrawable(getContext(), R.drawable.sip_ic_broken_image_black_24dp))
				.into(imageView, new Callback() {
					@Override
					public void onSuccess() {
						progressBar.setVisibility(View.GONE);
						thumbnailView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onError(Exception e) {
						// On error Picasso has already put the broken-image drawable into
						// imageView, so the overlay UI is cleared exactly as on success.
						progressBar.setVisibility(View.GONE);
						thumbnailView.setVisibility(View.INVISIBLE);
					}
				});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void show() {
		setVisibility(View.VISIBLE);

		animate()
				.setDuration(ANIM_DURATION)
				.scaleX(1)
				.scaleY(1)
				.alpha(1)
				.setListener(null)
				.setInterpolator(animInterpolator)
				.start();
	}

	public void hide() {
		animate()
				.setDuration(ANIM_DURATION)
				.scaleX(0.5f)
				.scaleY(0.5f)
				.alpha(0)
				.setInterpolator(animInterpolator)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// Visibility changes only when the animation ends, so the shrink and fade
						// stay visible; the view is then 0.5 scale and alpha 0, ready for show.
						setVisibility(View.INVISIBLE);
					}
				})
				.start();
	}

	private void initialize(Context context) {
		LayoutInflater.from(context)
				.inflate(R.layout.sip_view_fullscreen_image, this);
		setBackgroundColor(ContextCompat.getColor(context, R.color.sip_black_1000));
		animInterpolator = new AccelerateDecelerateInterpolator();
		progressBar = findViewById(R.id.progress_bar);
		thumbnailView = findViewById(R.id.thumbnail_imageview);
		imageView = findViewById(R.id.image_imageview);

		// Consume clicks so they don't reach views underneath
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				if (listener != null) {
					listener.onDismiss();
				}
			}
		});

		findViewById(R.id.validate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				if (listener != null) {
					// Reads image at click time, so a null image (setViewModel never called) would
					// throw here.
					listener.onImageSelected(image.getImageUrl());
				}
			}
		});


		// Start hidden and shrunk, ready for the show animation
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed right away so the shrink-and-fade reset runs only on the first layout
				// and not on every later layout.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				setScaleX(.5f);
				setScaleY(.5f);
				setAlpha(0);
			}
		});
	}
}
