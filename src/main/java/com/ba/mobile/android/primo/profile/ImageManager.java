/*
 * Static helpers for avatar and picture files. They name and locate files in the user folder,
 * decode images from disk or Base64, correct EXIF rotation, shrink bitmaps to fit a box, blur them
 * and write results through FileManager. The main save path is processAndSave, which decodes,
 * rotates, optionally scales and saves, wrapping the path and bitmap in SavedImage; saveAvatar and
 * saveImageFile call it with and without a 300 by 300 limit. Avatar names depend on the current
 * username from AccountManager2, so the same call resolves to different files for different users.
 * The only shared state is the cached display density.
 */
package com.ba.mobile.android.primo.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.util2.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageManager {

    /**
     * Cached display density, with -1 meaning not yet read. The first context passed to getDensity
     * fixes the value for the rest of the process.
     */
    private static float density = -1f;

    public static float getDensity(Context context) {

        if (density == -1) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }

        return density;
    }

    static public File getAvatarFile(Context context) {
        return new File(FileManager.getUserFolder(context), ImageManager.getAvatarFileName());
    }

    static public String getAvatarPath(Context context) {
        return FileManager.getUserFolder(context) + File.separator + ImageManager.getAvatarFileName();
    }

    static private String getAvatarFileName() {
        return ImageManager.getAvatarName() + ".jpg";
    }

    /**
     * Builds the base name shared by the avatar, its backup and its temp files. A null or failing
     * username lookup falls back to generic, so user u1 gets avatar_u1 and an unknown user gets
     * avatar_generic.
     */
    static public String getAvatarName() {

        String username = null;
        try {
            username = AccountManager2.getInstance().getUsername2();
        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, "ImageManager", "No username!", e);
        }

        return "avatar_" + (username == null ? "generic" : username);
    }

    /**
     * Returns a path only when a file already exists at externalFiles/ownUsername/username.jpg. A
     * null username, a missing file or any lookup error gives null.
     */
    public static String getContactPicturePath(String username) {

        if (username != null) {
            try {

                String path = FileManager.getExternalFilesPath(PrimoApplication.getInstance().getApplicationContext()) + "/" + AccountManager2.getInstance().getUsername2() + "/" + username + ".jpg";

                if (new File(path).isFile()) {
                    return path;
                }

            } catch (Exception e) {
                LogManager.getInstance().logWithError(1, "ImageManager", "loadPictureForContact", e);
            }
        }

        return null;
    }

    static public Intent createGalleryIntent() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");

        // Wraps the get-content request in a chooser so the user picks which app supplies the
        // image.
        return Intent.createChooser(intent, "Select File");
    }

    /**
     * Scales the image to fit 300 by 300 and, on success, records the saved path on the current
     * user's profile. A failed save leaves the profile untouched and returns null.
     */
    static public SavedImage saveAvatar(Context context, File sourceFile) {

        SavedImage resizedImage = processAndSave(context, sourceFile, getAvatarFileName(), 300, 300);
        if (resizedImage != null) {
            AccountManager2.getInstance().getResponse().getUser().setProfile_picture_path(resizedImage.getPath());
        }

        return resizedImage;
    }

    static public SavedImage saveImageFile(Context context, File sourceFile) {

        if (sourceFile == null) {
            return null;
        }

        // Targets of -1 skip scaling, so the image keeps its decoded size and is saved under the
        // source file's own name.
        return processAndSave(context, sourceFile, sourceFile.getName(), -1, -1);
    }

    // rename current avatar picture to old
    static public void backupAvatar(Context context) {

        // The _old name is what restoreAvatar looks for; if no avatar exists, renameFile does
        // nothing.
        renameFile(getAvatarPath(context), FileManager.getUserFolder(context) + File.separator + ImageManager.getAvatarName() + "_old.jpg");
    }

    static public boolean restoreAvatar(Context context) {

        boolean ret = false;

        String basePath = getAvatarPath(context);
        String oldPath = FileManager.getUserFolder(context) + File.separator + ImageManager.getAvatarName() + "_old.jpg";

        File oldFile = new File(oldPath);

        // True is returned whenever the backup exists, whatever renameFile reports.
        if (oldFile.exists()) {

            renameFile(oldPath, basePath);

            ret = true;
        }

        return ret;
    }

    /**
     * Returns false when the source does not exist, otherwise whatever File.renameTo reports.
     */
    static public boolean renameFile(String oldPath, String newPath) {

        File imgFile = new File(oldPath);
        if (imgFile != null && imgFile.exists()) {
            return imgFile.renameTo(new File(newPath));
        }

        return false;
    }

    /**
     * Steps run in a fixed order: rotation is corrected from the source file's EXIF data before
     * scaling, and a target of zero or less in either dimension disables scaling. A null source,
     * an out-of-memory error or any other failure is logged and gives null.
     */
    static public SavedImage processAndSave(Context context, File sourceFile, String fileName, int targetWidth, int targetHeight) {

        SavedImage ret = null;

        if (sourceFile != null) {

            try {

                String filePath = sourceFile.getAbsolutePath();
                Bitmap bitmap = decodeFile(sourceFile.getAbsolutePath());
                bitmap = fixRotation(bitmap, filePath);

                if (targetWidth > 0 && targetHeight > 0) {
                    bitmap = scaleToFit(bitmap, targetWidth, targetHeight);
                }

                String imagePath = FileManager.saveImage(context, fileName, bitmap);
                ret = new SavedImage(imagePath, bitmap);

            } catch (OutOfMemoryError e) {
                LogManager.getInstance().logWithError(3, "ImageManager", "OOM", null);
            } catch (Exception e) {
                LogManager.getInstance().logWithError(3, "ImageManager", "saveCapturedAvatar", e);
            }

        }

        return ret;
    }

    static public File createTempAvatarFile(Context context) {

        File tempFile = null;
        try {
            tempFile = createTempFile(getAvatarName(), context);

        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, "ImageManager", "getAvatarFileTemp", e);
        }

        return tempFile;
    }

    static public File createTempFile(String baseName, Context context) {

        File tempFile = null;
        try {
            // File.createTempFile inserts generated characters between the prefix and .jpg, so
            // each call yields a new file in the user folder. Any failure is logged and gives
            // null.
            tempFile = File.createTempFile(baseName, ".jpg", new File(FileManager.getUserFolder(context)));

        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, "ImageManager", "getAvatarFileTemp", e);
        }

        return tempFile;
    }

    static public String saveAvatarBitmap(Context context, Bitmap bitmap) {

        File dir = new File(FileManager.getUserFolder(context));
        // Creates the user folder if needed before FileManager writes into it.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return FileManager.saveImage(context, getAvatarFileName(), bitmap);
    }

    static public Bitmap saveScaledBitmap(Context context, Bitmap bitmap, String filename) {

        File dir = new File(FileManager.getUserFolder(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Scaled to fit 300 by 300, then saved as filename.jpg. The returned bitmap is the scaled
        // one, which scaleToFit may return as null.
        Bitmap scaledBitmap = scaleToFit(bitmap, 300, 300);
        FileManager.saveImage(context, filename + ".jpg", scaledBitmap);

        return scaledBitmap;
    }

    static public Bitmap blurBitmap(Bitmap sentBitmap) {

        Bitmap bitmap = sentBitmap;

        // When blur is not supported, the input bitmap is returned unchanged.
        if (DeviceUtils.isBlurSupported()) {

            try {
                float BITMAP_SCALE = 0.4f;
                float BLUR_RADIUS = 7.5f;

                // The blur runs on a 40% copy, so the result is smaller than the input: 1000 by
                // 500 becomes 400 by 200 and stays that size.
                int width = Math.round(sentBitmap.getWidth() * BITMAP_SCALE);
                int height = Math.round(sentBitmap.getHeight() * BITMAP_SCALE);

                Bitmap inputBitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false);
                // A bitmap the same size as the scaled input, which the blur writes into through
                // tmpOut.
                bitmap = Bitmap.createBitmap(inputBitmap);

                final RenderScript renderScript = RenderScript.create(PrimoApplication.getInstance().getApplicationContext());
                final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                final Allocation tmpIn = Allocation.createFromBitmap(renderScript, inputBitmap);
                final Allocation tmpOut = Allocation.createFromBitmap(renderScript, bitmap);

                //Intrinsic Gaussian blur filter
                theIntrinsic.setRadius(BLUR_RADIUS);
                theIntrinsic.setInput(tmpIn);
                theIntrinsic.forEach(tmpOut);
                tmpOut.copyTo(bitmap);

            } catch (Exception e) {

                // Any failure returns the original bitmap, unblurred and at full size.
                bitmap = sentBitmap;

                LogManager.getInstance().logWithError(3, "ImageManager", "blur", e);

            } catch (OutOfMemoryError e) {

                bitmap = sentBitmap;

                LogManager.getInstance().logWithError(3, "blur", "OOM", e);
            }
        }

        return bitmap;
    }

    static public Bitmap scaleForDensity(Context context, Bitmap bitmap, int width, int height) {

        float density = getDensity(context);
        // Compound assignment truncates back to int: 150 at density 2.625 becomes 393.
        width *= density;
        height *= density;

        return scaleToFit(bitmap, width, height);
    }

    /**
     * Shrinks proportionally to fit inside the target box and never enlarges. The smaller of the
     * two ratios is used so that both sides fit: 1200 by 800 into 300 by 300 gives ratios 0.25 and
     * 0.375, so the factor is 0.25 and the result is 300 by 200. A bitmap already inside the box
     * is returned as is. Null input, an out-of-memory error or a result still larger than the box
     * gives null.
     */
    static public Bitmap scaleToFit(Bitmap srcBitmap, int targetWidth, int targetHeight) {

        if (srcBitmap == null) {
            return null;
        }

        Bitmap destBitmap = null;

        float scaleHeight = (float) targetHeight / srcBitmap.getHeight();
        float scaleWidth = (float) targetWidth / srcBitmap.getWidth();
        boolean scale = (scaleHeight < 1 || scaleWidth < 1);

        float scaleFactor = 1;

        if (scale == true) {

            scaleFactor = (scaleHeight < scaleWidth ? scaleHeight : scaleWidth);
        }

        if (scaleFactor < 1) {
            try {
                int srcWidth = (int) (srcBitmap.getWidth() * scaleFactor);
                int srcHeight = (int) (srcBitmap.getHeight() * scaleFactor);
                destBitmap = Bitmap.createScaledBitmap(srcBitmap, srcWidth, srcHeight, false);
            } catch (OutOfMemoryError e) {
                destBitmap = null;
            }
        } else {
            destBitmap = srcBitmap;
        }

        // Final guard: any result that exceeds the target on either side is dropped rather than
        // returned.
        if (destBitmap != null && (destBitmap.getHeight() > targetHeight || destBitmap.getWidth() > targetWidth)) {
            destBitmap = null;
        }

        return destBitmap;
    }

    static public Bitmap fixRotation(Bitmap bitmap, String filePath) {

        try {
            ExifInterface ei = new ExifInterface(filePath);
            // Only the three rotation tags set an angle; any other value, including missing EXIF
            // data, leaves the angle at 0.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            int angle = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }

            Matrix mat = new Matrix();
            mat.postRotate(angle);

            // A new bitmap is drawn through the rotation matrix, so width and height swap for 90
            // or 270 degrees. On an IO or memory failure, the input bitmap is returned.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

        } catch (IOException e) {
            LogManager.getInstance().logWithError(3, "ImageManager", "fixImageRotation", e);
        } catch (OutOfMemoryError e) {
            LogManager.getInstance().logWithError(3, "ImageManager", "fixImageRotation - OOM", null);
        }

        return bitmap;
    }

    static public Bitmap decodeFile(String path) {
        return decodeImage(null, path, 0, false);
    }

    /**
     * A positive height needs a non-null context, because it reads the display density; decodeFile
     * passes a null context together with height 0.
     */
    public static Bitmap decodeImage(Context context, String path, int height, boolean lowQuality) {

        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            // use to lower quality
            if (lowQuality) {
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            } else {
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            }

            // dither on older Android versions
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                options.inDither = true;
            }

            if (height > 0) {
                options.outHeight = (int) (height * context.getResources().getDisplayMetrics().density);
            }

            bitmap = BitmapFactory.decodeFile(path, options);

        } catch (Exception e) {
            LogManager.getInstance().logWithError(3, "ImageManager", "decodeImage", e);
        } catch (OutOfMemoryError e) {
            LogManager.getInstance().logWithError(3, "ImageManager", "decodeImage OOM", null);
            // An out-of-memory error at full quality retries once with RGB_565, which uses 2 bytes
            // per pixel instead of 4. The retry passes lowQuality as true, so it cannot recurse
            // again and returns null if it also fails.
            if (!lowQuality) {
                LogManager.getInstance().logWithError(3, "ImageManager", "decodeImage with lower quality", null);
                return decodeImage(context, path, height, true);
            }
        }

        return bitmap;
    }

    /**
     * Returns a thumbnail bounded by 150 by 150 density-independent pixels, or null on any
     * failure.
     */
    static public Bitmap getScaledImage(Context context, String path) {

        try {
            Bitmap bm = decodeImage(context, path, 150, false);

            if (bm != null) {

                bm = ImageManager.scaleForDensity(context, bm, 150, 150);
                // Rotation comes after scaling. Because the box is square, swapping sides for a 90
                // or 270 degree turn keeps both within the limit.
                bm = ImageManager.fixRotation(bm, path);

                return bm;
            }
        } catch (Exception e) {
            LogManager.getInstance().logWithError(3, "ImageManager", "getScaledImage", e);
        } catch (OutOfMemoryError e) {
            LogManager.getInstance().logWithError(3, "getScaledImage", "OOM", e);
        }

        return null;
    }

    static public Bitmap decodeBase64(String base64Picture) {

        Bitmap ret = null;


        if (base64Picture != null) {

            try {
                // Text that is not valid Base64 makes decode throw IllegalArgumentException, which
                // is caught and logged and gives null. Bytes that are not an image make
                // decodeByteArray return null.
                byte[] decoded = android.util.Base64.decode(base64Picture, android.util.Base64.DEFAULT);

                ret = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            } catch (Exception e) {
                LogManager.getInstance().logWithError(3, "ImageManager", "getImage", e);
            } catch (OutOfMemoryError e) {
                LogManager.getInstance().logWithError(3, "getImage", "OOM", e);
            }
        }

        return ret;
    }

    static public String encodeBase64(Bitmap bitmap) {

        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 100, so transparency is lost. Base64.DEFAULT inserts line
            // breaks, which decodeBase64 accepts on the way back.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            return android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
        }

        return null;
    }

}
