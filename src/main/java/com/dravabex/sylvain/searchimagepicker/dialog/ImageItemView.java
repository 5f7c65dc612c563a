package com.dravabex.sylvain.searchimagepicker.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.searchimagepicker.R;
import com.dravabex.sylvain.searchimagepicker.scrap.SearchImage;
import com.squareup.picasso.Picasso;

/**
 * Grid cell for one search thumbnail. Its height follows the thumbnail's aspect ratio at the cell
 * width.
 */
public class ImageItemView extends AppCompatImageView {

	private static final String TAG = ImageItemView.class.getSimpleName();

	private int viewPadding;
	private SearchImage image;
	private float viewWidth;

	private Listener listener;

	public interface Listener {
		void onImageSelected(SearchImage image);
	}


	public ImageItemView(@NonNull Context context) {
		this(context, null);
	}

	public ImageItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize(context);
	}

	public void setViewModel(SearchImage image) {
		this.image = image;
		displayImage();
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	private void initialize(Context context) {
		viewPadding = context.getResources().getDimensionPixelOffset(R.dimen.sip_default_padding_quarter);
		setScaleType(ScaleType.FIT_XY);
		setBackgroundColor(ContextCompat.getColor(context, R.color.sip_grey_200));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onImageSelected(image);
				}
			}
		});
	}

	private void displayImage() {
		// Width unknown until the first layout pass
		if (viewWidth <= 0) {
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Measured once and kept, so later binds of a recycled cell reuse it.
					viewWidth = getWidth();
					updateSize();
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		} else {
			updateSize();
		}
	}

	private void updateSize() {
		// Keep the thumbnail's aspect ratio at the view's width
		float ratio = viewWidth / image.getThumbnailWidth();
		// Example: viewWidth 400 and a 200×300 thumbnail give ratio 2 and height 600.
		int viewHeight = (int) (image.getThumbnailHeight() * ratio);

		// The cast requires a parent RecyclerView using RecyclerView.LayoutParams, as the adapter
		// sets. The staggered grid takes the item decoration's offsets (viewPadding on each side)
		// off this height, so they are added.
		RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) getLayoutParams();
		layoutParams.height = viewHeight + viewPadding * 2;
		setLayoutParams(layoutParams);

		// Resizing to the computed cell size lets centerCrop fill the cell exactly.
		Picasso.get()
				.load(image.getThumbnailUrl())
				.centerCrop()
				.resize((int)viewWidth, viewHeight)
				.error(ContextCompat.getDrawable(getContext(), R.drawable.sip_ic_broken_image_black_24dp))
				.into(this);
	}
}
