/*
 * Hosts the settings screen: it places a preference fragment as the whole content and acts as that
 * fragment's listener, turning each of its three click events into an action. Choosing a default
 * wallpaper starts the system image picker, and the pick comes back through onActivityResult. That
 * method turns the pick into a Bitmap, saves it with ImageSaver to external storage and broadcasts
 * a media scan of the saved file. Deleting the account opens a confirmation dialog, and viewing
 * licenses builds and shows an attribution dialog. The request code is the only link between
 * starting the picker and recognising its result.
 */
package com.dravabex.sylvain.pimpmywall.settings;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.franmontiel.attributionpresenter.AttributionPresenter;
import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.License;
import com.dravabex.sylvain.pimpmywall.R;
import com.dravabex.sylvain.pimpmywall.settings.deleteaccount.DeleteAccountDialog;
import com.dravabex.sylvain.pimpmywall.utils.Constants;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Setting ('Preference')  screen where the user can set :
 * <ul>
 * <li>Default wallpaper</li>
 * <li>Delete account</li>
 * </ul>
 *
 */
public class PimpPreferenceActivity extends AppCompatActivity implements PimpPreferenceFragment.Listener {

    /**
     * Passed to startActivityForResult in requestGallery and checked in onActivityResult, so
     * results from any other activity started here are ignored by that method.
     */
    private final static int REQUEST_GALLERY = 101;
    private static final String TAG = PimpPreferenceActivity.class.getSimpleName();
    /**
     * Kept so that the listener is registered on the same instance that the transaction shows.
     */
    private PimpPreferenceFragment generalPrefsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        generalPrefsFragment = new PimpPreferenceFragment();
        // The listener is set before the transaction is committed, so the fragment has it before
        // it can deliver any click; the fragment itself drops clicks while its listener is null.
        generalPrefsFragment.setListener(this);
        // PimpPreferenceFragment extends the platform android.preference.PreferenceFragment, so it
        // must go through the platform getFragmentManager() and not the support manager used for
        // the delete dialog. Using replace rather than add leaves only this new instance in
        // android.R.id.content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, generalPrefsFragment).commit();

        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected with the id
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes this screen; the item is still passed to super afterwards, and
        // super's value is what gets returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectDefaultWallpaperRequested() {
        requestGallery();
    }

    @Override
    public void onDeleteAccountRequested() {
        DeleteAccountDialog.newInstance().show(getSupportFragmentManager(), DeleteAccountDialog.TAG);
    }

    @Override
    public void onLicensesRequested() {
        displayLicenses();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from requestGallery that carries a result intent is handled; a
        // cancelled picker returns RESULT_CANCELED and nothing happens.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            // Asks the provider for the single file-path column of the picked item, so the image
            // can first be decoded straight from disk.
            String[] projection = {MediaStore.MediaColumns.DATA};

            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(selectedImageUri, projection, null, null, null);
            String pickedImagePath = null;
            // The query can return null, or a cursor with no row; either way pickedImagePath stays
            // null and the stream fallback below is used. The cursor is closed as soon as the one
            // value is read.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    pickedImagePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }

            // decodeFile returns null when the path cannot be read or does not hold a decodable
            // image, which also sends control to the stream fallback. For example, a provider
            // whose path column is empty gives a null path, so decodeFile is skipped and the
            // stream is used instead.
            Bitmap bitmapImage = pickedImagePath == null ? null : BitmapFactory.decodeFile(pickedImagePath);
            // A provider without a readable file path still serves the image itself.
            if (bitmapImage == null) {
                // Try-with-resources closes the stream whether decoding works or not. An
                // IOException, including FileNotFoundException for a missing item, is only logged
                // and leaves bitmapImage null.
                try (InputStream in = contentResolver.openInputStream(selectedImageUri)) {
                    bitmapImage = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.e(TAG, "Could not read " + selectedImageUri, e);
                }
            }
            // When both the path attempt and the stream attempt give null, nothing is saved and
            // nothing is shown to the user.
            if (bitmapImage != null) {
                saveBitmap(bitmapImage);
            }
        }
    }

    private void requestGallery() {
        // ACTION_PICK on the external images collection lets the user choose one image; the
        // content URI of the chosen item returns as the data of the result intent.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        this.startActivityForResult(galleryIntent, REQUEST_GALLERY);
    }

    /**
     * Save the given bitmap in external storage devices
     */
    private void saveBitmap(Bitmap bitmap) {
        // Every pick is written with the same file-name and directory constants, and
        // setExternal(true) selects external storage.
        ImageSaver imageSaver = new ImageSaver(this)
                .setFileName(Constants.BASE_WALLPAPER_FILE)
                .setDirectoryName(Constants.DIRECTORY_NAME)
                .setExternal(true);
        // The File returned by save is passed on so the media scanner indexes the image that was
        // just written.
        refreshGallery(imageSaver.save(bitmap));
    }

    /**
     * Refresh the given file in gallery
     *
     * @param image file refreshed.
     */
    private void refreshGallery(File image) {
        // The scan-file broadcast makes the media scanner index the file at this file URI, so the
        // image becomes visible to apps that read the media store, such as the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(image);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void displayLicenses() {
        new AttributionPresenter.Builder(this)

                // Add your open source licenses
                .addAttributions(
                        new Attribution.Builder("Iconify")
                                .addCopyrightNotice("Copyright 2015 Joan Zapata")
                                .setWebsite("https://github.com/JoanZapata/android-iconify")
                                .addLicense(License.APACHE)
                                .build(),
                        new Attribution.Builder("Jackson")
                                .addCopyrightNotice("FasterXML, LLC")
                                .setWebsite("https://github.com/FasterXML/jackson")
                                .addLicense(License.APACHE)
                                .build(),
                        new Attribution.Builder("google-gson")
                                .addCopyrightNotice("Copyright 2008 Google Inc.")
                                .setWebsite("https://github.com/google/gson")
                                .addLicense(License.APACHE)
                                .build(),
                        new Attribution.Builder("AttributionPresenter")
                                .addCopyrightNotice("Copyright 2017 Francisco Jos\u00e9 Montiel Navarro")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/franmontiel/AttributionPresenter")
                                .build(),
                        new Attribution.Builder("Volley")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/google/volley")
                                .build(),
                        new Attribution.Builder("FABProgressCircle")
                                .addCopyrightNotice("Copyright 2015 Jorge Castillo P\u00e9rez")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/JorgeCastilloPrz/FABProgressCircle")
                                .build(),
                        new Attribution.Builder("SmoothProgressBar")
                                .addCopyrightNotice("Copyright 2014 Antoine Merle")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/castorflex/SmoothProgressBar")
                                .build(),
                        new Attribution.Builder("CircleIndicator")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/ongakuer/CircleIndicator")
                                .build(),
                        new Attribution.Builder("CircleImageView")
                                .addCopyrightNotice("Copyright 2014 - 2019 Henning Dodenhof")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/hdodenhof/CircleImageView")
                                .build(),
                        new Attribution.Builder("searchimagepicker")
                                .addLicense(License.APACHE)
                                .setWebsite("https://bitbucket.org/Bobinette24/searchimagepicker/")
                                .build(),
                        new Attribution.Builder("jsoup")
                                .addCopyrightNotice("Copyright (c) 2009-2018 Jonathan Hedley")
                                .addLicense(License.MIT)
                                .setWebsite("https://github.com/jhy/jsoup/")
                                .build(),
                        new Attribution.Builder("picasso")
                                .addCopyrightNotice("Copyright 2013 Square, Inc.")
                                .addLicense(License.APACHE)
                                .setWebsite("https://square.github.io/picasso/")
                                .build(),
                        new Attribution.Builder("MaterialProgressBar")
                                .addCopyrightNotice("Copyright 2015 Hai Zhang")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/DreaminginCodeZH/MaterialProgressBar")
                                .build(),
                        new Attribution.Builder("PhotoView")
                                .addCopyrightNotice("Copyright 2018 Chris Banes")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/chrisbanes/PhotoView")
                                .build(),
                        new Attribution.Builder("guava")
                                .addLicense(License.APACHE)
                                .setWebsite("https://github.com/google/guava")
                                .build(),
                        new Attribution.Builder("RateDialog")
                                .setWebsite("https://code.example/rate-dialog")
                                .build()
                )

                .build()
                .showDialog(this.getString(R.string.preference_open_licences));
    }
}
