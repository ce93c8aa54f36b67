/*
 * Resolves the app's storage folders and reads, writes and removes files inside them. Every
 * per-user path goes through getUserFolder, which builds on getExternalFilesPath and creates the
 * folder when it is missing, so callers can write into the returned path at once. The content-URI
 * helpers either resolve a real file path through MediaStore's DATA column or copy the stream into
 * the user folder under its display name. Failures come back as null instead of being thrown.
 */
package com.ba.mobile.android.primo.prefs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its files: the external files folder (the internal one when there is no
 * external storage), a folder per signed-in user below it holding avatars, contact pictures
 * ("<co>.jpg"), voicemail ("vm<id>.wav") and greetings ("g<id>.wav"), and the log folder.
 */
public class FileManager {

    public static String getExternalFilesPath(Context context) {
        // getExternalFilesDir gives null when shared storage is unavailable. Falling back to
        // internal storage means a usable path is still returned.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static String getUserFolder(Context context) {
        // Concatenating with "" turns the username into a String, so a null username gives a
        // folder named "null". mkdirs also creates any missing parents.
        File dir = new File(getExternalFilesPath(context), "" + AccountManager2.getInstance().getUsername2());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getLogDirectory(Context context) {
        File dir = new File(getExternalFilesPath(context), "logs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The downloaded greeting, or null when it has not been downloaded yet.
     */
    public static File getGreetingFile(long id) {
        // Only a regular file counts, so a missing path or a directory of that name returns null.
        // For id 42 this checks "g42.wav" in the user folder.
        File f = new File(getUserFolder(PrimoApplication.getInstance()), "g" + id + ".wav");
        return f.isFile() ? f : null;
    }

    /**
     * The downloaded voicemail message, or null when it has not been downloaded yet.
     */
    public static File getVoiceMailMessageFile(long id) {
        File f = new File(getUserFolder(PrimoApplication.getInstance()), "vm" + id + ".wav");
        return f.isFile() ? f : null;
    }

    /**
     * Writes the bitmap as JPEG into the user folder and returns its path, or null on failure.
     */
    public static String saveImage(Context context, String fileName, Bitmap bitmap) {
        // An existing file with the same name is overwritten.
        File f = new File(getUserFolder(context), fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // 90 is the JPEG quality on the 0–100 scale. A false result from compress is handled
            // like an I/O failure.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return f.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // Closing in finally releases the stream on every path, including the early null
            // return.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Removes a contact's saved picture, named after the contact's co.
     */
    public static void removeImage(Context context, String name) {
        if (name != null) {
            // For the name "abc" this deletes "<user folder>/abc.jpg". A null name does nothing.
            removeImageAtPath(getUserFolder(context) + File.separator + name + ".jpg");
        }
    }

    public static void removeImageAtPath(String path) {
        if (path != null) {
            File f = new File(path);
            // Deletes only regular files, so a directory at the path is left alone.
            if (f.isFile()) {
                f.delete();
            }
        }
    }

    /**
     * The file-system path behind a file: or media content: URI, or null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // A file: URI already carries the path itself.
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // A provider that rejects the query throws, and the RuntimeException is caught
                // below. A missing column gives index -1, which maps to a null path.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String path = column >= 0 ? cursor.getString(column) : null;
                    // The path is returned only when it names an existing regular file, so a stale
                    // media row gives null.
                    if (path != null && new File(path).isFile()) {
                        return path;
                    }
                }
            } catch (RuntimeException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Other schemes, and content URIs without a usable path, fall through to null.
        return null;
    }

    /**
     * Copies the content behind the URI into the user folder, under its display name, and returns
     * the copy; null when it cannot be read.
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = null;
        Cursor cursor = null;
        try {
            // A failed or empty display-name lookup falls back to the URI's last path segment.
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            name = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            return null;
        }
        // new File(name).getName() keeps only the last path component, so a display name of
        // "a/b.jpg" is saved as "b.jpg" in the user folder. An existing file with that name is
        // overwritten.
        File target = new File(getUserFolder(context), new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return target;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
