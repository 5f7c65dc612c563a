/*
 * Lets the signed-in user pick a profile picture from a grid of default images and send that
 * choice. onCreate sets up the toolbar and views, asks DataManager for the default images, and
 * shows the stored user's current image if there is a user. Picking a grid image goes through the
 * adapter listener to setUserData, which keeps the URL in userImageUrl, passes it to the adapter
 * and loads it into the round preview with Picasso. Tapping the send button copies that URL onto
 * the user and sends it. Success refreshes the user data and closes the screen; failure re-enables
 * the button and shows a snackbar.
 */
package com.dravabex.sylvain.pimpmywall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.adapter.EditUserAdapter;
import com.dravabex.sylvain.pimpmywall.error.ErrorFactory;
import com.dravabex.sylvain.pimpmywall.manager.DataManager;
import com.dravabex.sylvain.pimpmywall.manager.UserProvider;
import com.dravabex.sylvain.pimpmywall.modele.DefaultImages;
import com.dravabex.sylvain.pimpmywall.modele.User;
import com.dravabex.sylvain.pimpmywall.modele.envelope.EmptyEnvelope;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class EditUserActivity extends AbstractActivity implements EditUserAdapter.Listener, View.OnClickListener {


	private FloatingActionButton sendButton;
	private FABProgressCircle progressCircleFab;
	private EditUserAdapter editUserAdapater;
	private CircleImageView userImageView;

	private List<String> imageList;

	/**
	 * Chosen picture URL; it stays null until setUserData runs, either from the stored user or
	 * from a grid pick.
	 */
	private String userImageUrl;

	/**
	 * Launch helper that starts this screen from any Context with no extras.
	 */
	public static void startActivity(Context context) {
		Intent intent = new Intent(context, EditUserActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user);
		initToolBar();
		initViews();
		// loadImages fills imageList, so initViews must already have created the list and adapter.
		loadImages();
		User user = UserProvider.getInstance().getUser(this);
		if (user != null) {
			setUserData(user.getImageUrl());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		// The up arrow goes back, but the event still reaches super, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void initToolBar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Not null here because setSupportActionBar has just installed the toolbar as the action
		// bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView toolbarTitle = findViewById(R.id.title_textview);
		toolbarTitle.setText(getString(R.string.edit_profile_title));
	}

	private void initViews() {
		userImageView = findViewById(R.id.user_imageview);
		imageList = new ArrayList<>();
		editUserAdapater = new EditUserAdapter(imageList, this);
		editUserAdapater.setListener(this);
		// Three columns per row; the lookup below makes the header fill all three and gives each
		// image one.
		final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The header takes the full row, an image a single cell
				switch (editUserAdapater.getItemViewType(position)) {
					case EditUserAdapter.TYPE_HEADER:
						return 3;
					case EditUserAdapter.TYPE_IMAGE:
						return 1;
					default:
						return -1;
				}
			}
		});
		RecyclerView defaultImagesRv = findViewById(R.id.default_images_recyclerview);
		defaultImagesRv.setAdapter(editUserAdapater);
		defaultImagesRv.setLayoutManager(gridLayoutManager);
		sendButton = findViewById(R.id.send_FAB);
		sendButton.setOnClickListener(this);
		progressCircleFab = findViewById(R.id.progress_circle_fab);
	}

	private void setUserData(String imageUrl) {
		userImageUrl = imageUrl;
		// The adapter gets the same URL as the preview.
		editUserAdapater.setImageUrl(imageUrl);
		Picasso.get().load(imageUrl).placeholder(ContextCompat.getDrawable(this, R.drawable.user_background_2)).into(userImageView);
	}

	private void sendUserEdit() {
		// Shows progress and disables the button, so a second tap can't start another request
		// while one is pending.
		progressCircleFab.show();
		sendButton.setClickable(false);
		User user = UserProvider.getInstance().getUser(this);
		// With no stored user, undo the busy state and send nothing.
		if (user == null) {
			sendButton.setClickable(true);
			progressCircleFab.hide();
			return;
		}
		user.setImageUrl(userImageUrl);
		DataManager.getInstance().sendEditUser(user, new DataManager.DataRequestListener() {
			@Override
			public void onResponse(Object object) {
				// The stored user data is refreshed on every response, success or not, before the
				// status is checked.
				UserProvider.getInstance().refreshUserData(EditUserActivity.this);
				EmptyEnvelope emptyEnvelope = (EmptyEnvelope) object;
				if (emptyEnvelope.isSuccess()) {
					// On success the screen closes right after the FAB's final animation starts.
					progressCircleFab.beginFinalAnimation();
					finish();
				} else {
					sendButton.setClickable(true);
					progressCircleFab.hide();
					// ErrorFactory turns a failed status code into a message.
					showSnackBarMessage(ErrorFactory.getErrorFromCode(emptyEnvelope.getStatus(), EditUserActivity.this));
				}
			}

			@Override
			public void onError(String message) {
				sendButton.setClickable(true);
				progressCircleFab.hide();
				showSnackBarMessage(message);
			}
		});
	}

	private void loadImages() {
		DataManager.getInstance().getDefaultImages(new DataManager.DataRequestListener() {
			@Override
			public void onResponse(Object object) {
				DefaultImages defaultImages = (DefaultImages) object;
				// A null response leaves the current list and grid unchanged.
				if (defaultImages == null) {
					return;
				}
				// Clearing first makes a repeated load replace the images rather than append to
				// them. The same list object is refilled because the adapter was built with it.
				imageList.clear();
				imageList.addAll(defaultImages.getImages());
				editUserAdapater.notifyDataSetChanged();
			}

			@Override
			public void onError(String message) {
				showSnackBarMessage(message);
			}
		});
	}

	private void showSnackBarMessage(String message) {
		Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
	}

	@Override
	public void onImageSelected(String url) {
		// A grid pick only updates the preview and the stored URL; nothing is sent until the send
		// button is tapped.
		setUserData(url);
	}

	@Override
	public void onClick(View view) {
		if (view == sendButton) {
			sendUserEdit();
		}
	}
}
