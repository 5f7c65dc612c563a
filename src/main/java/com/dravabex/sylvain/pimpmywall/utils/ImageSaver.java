package com.dravabex.sylvain.pimpmywall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap as a PNG file and loads it back. External files go to the folder named by the
 * directory at the root of the device's shared storage (so gallery apps can list them), internal
 * ones to the app's private folder of that name. The same file name, directory and external flag
 * always give the same file.
 */
public class ImageSaver {

    private static final String TAG = ImageSaver.class.getSimpleName();

    private Context context;
    private String directoryName = "images";
    private String fileName = "image.png";
    private boolean external;

    public ImageSaver(@NonNull Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(@NonNull String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setDirectoryName(@NonNull String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    public ImageSaver setExternal(boolean external) {
        this.external = external;
        return this;
    }

    /**
     * Writes the bitmap as a PNG, replacing any file of that name.
     *
     * @return the file written, or null when writing failed
     */
    @Nullable
    public File save(@NonNull Bitmap bitmap) {
        File directory = getDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.e(TAG, "Could not create directory " + directory);
            return null;
        }
        File file = new File(directory, fileName);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                return file;
            }
            Log.e(TAG, "Could not compress bitmap to " + file);
        } catch (IOException e) {
            Log.e(TAG, "Could not save bitmap to " + file, e);
        }
        return null;
    }

    /**
     * @return the saved bitmap, or null when there is no such file or it cannot be decoded
     */
    @Nullable
    public Bitmap load() {
        File file = new File(getDirectory(), fileName);
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private File getDirectory() {
        if (external) {
            return new File(Environment.getExternalStorageDirectory(), directoryName);
        }
        return context.getDir(directoryName, Context.MODE_PRIVATE);
    }
}
