/*
 * RecyclerView adapter that shows SearchImages in ImageItemViews and passes item taps to its own
 * Listener. It keeps a private copy of the list, and each holder's view gets
 * RecyclerView.LayoutParams, which ImageItemView casts when it sizes itself.
 */
package com.dravabex.sylvain.searchimagepicker.dialog;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravabex.sylvain.searchimagepicker.scrap.SearchImage;

import java.util.ArrayList;
import java.util.List;

public class SearchImagePickerAdapter extends RecyclerView.Adapter<SearchImagePickerAdapter.ViewHolder> {

	private List<SearchImage> images;
	private Listener listener;

	public interface Listener {
		void onImageSelected(SearchImage image);
	}

	public SearchImagePickerAdapter() {
		images = new ArrayList<>();
	}

	/**
	 * Copies the references into the adapter's own list, so later changes to the caller's list do
	 * not affect it.
	 */
	public void setImages(List<SearchImage> images) {
		this.images.clear();
		this.images.addAll(images);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		// Must be RecyclerView.LayoutParams, because ImageItemView casts its layout params to that
		// type.
		RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		ImageItemView imageItemView = new ImageItemView(viewGroup.getContext());
		imageItemView.setLayoutParams(layoutParams);

		return new ViewHolder(imageItemView);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
		viewHolder.imageItemView.setViewModel(images.get(i));
	}

	@Override
	public int getItemCount() {
		return images.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		private ImageItemView imageItemView;

		public ViewHolder(ImageItemView itemView) {
			super(itemView);
			imageItemView = itemView;
			imageItemView.setListener(new ImageItemView.Listener() {
				@Override
				public void onImageSelected(SearchImage image) {
					// The adapter's listener is read at tap time, so one set after the holders
					// exist still receives taps.
					if (listener != null) {
						listener.onImageSelected(image);
					}
				}
			});
		}
	}
}
