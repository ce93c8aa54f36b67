/*
 * Pairs the path an image was saved to with the bitmap that was written, as returned by
 * ImageManager's save methods.
 */
package com.ba.mobile.android.primo.profile;

import android.graphics.Bitmap;

public class SavedImage {

    private String path;

    private Bitmap bitmap;

    public SavedImage() {

    }

    public SavedImage(String path, Bitmap bitmap) {

        this.path = path;
        this.bitmap = bitmap;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
