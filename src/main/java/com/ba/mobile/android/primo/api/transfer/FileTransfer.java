/*
 * Moves a file between local storage and a URL on a background AsyncTask: downloads stream the
 * URL's content into a file, and uploads PUT the file as the request body. startDownload and
 * startUpload launch a task that calls download or upload with the URL, file id and path. Each of
 * those retries itself on general failures, gives up after three attempts, and reports through
 * local broadcasts built by broadcastCompletion or broadcastFailure. Apart from a successful
 * download and an out-of-memory error, every outcome marks the file id inactive in
 * FileTransferManager. The partner string given to the constructor is attached to every broadcast.
 */
package com.ba.mobile.android.primo.api.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.FileTransferManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.ServerHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileTransfer {
    private static final String TAG = "a";
    private Context context;
    private String sharePartner;

    /**
     * A null context is replaced with the application context, so broadcasts can still be sent.
     */
    public FileTransfer(Context ctx, String partner) {
        context = ctx;
        sharePartner = partner;
        if (context == null)
            context = PrimoApplication.getInstance().getApplicationContext();
    }

    /**
     * Takes the text after the last dot, lowercases it and looks it up in the platform MIME map;
     * for example "/sdcard/a/photo.JPG" gives "jpg" and so "image/jpeg". A path with no dot uses
     * the whole path as the extension, because lastIndexOf returns -1 and the substring then
     * starts at 0.
     */
    public static String getMimeType(String filePath) {
        String mimeType = null;
        String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension.toLowerCase());
        }

        LogManager.getInstance().logWithError(4, TAG, "MimeType for url= " + filePath
                + ", extension: " + extension + " is " + mimeType, null);

        return mimeType;
    }

    /**
     * Returns true as soon as the task is started; the download's outcome arrives only as a
     * broadcast. The argument order url, id, path must match the indices read in runDownload.
     */
    public boolean startDownload(String targetUrl, String fileId, String filePath) {
        new DownloadTask().execute(targetUrl, fileId, filePath); // Downloads
                                                                 // file from
                                                                 // S3 in
                                                                 // background
                                                                 // thread.
        return true;
    }

    public boolean startUpload(String targetUrl, String fileId, String filePath) {
        new UploadTask().execute(targetUrl, fileId, filePath); // upload file to
                                                               // s3.
                                                               // background
                                                               // thread.
        return true;
    }

    class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return runDownload(params);
        }

        /**
         * Returns true whatever happened and starts the attempt count at 0; success or failure is
         * signalled by broadcasts, not by this value.
         */
        protected Boolean runDownload(String... params) {

            download(params[0], params[1], params[2], 0);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            handleResult(result);
        }

        protected void handleResult(Boolean result) {
        }
    }

    /**
     * Actual download method, run in the task thread
     */
    private void download(String url, String fileId, String filePath, int attemptsNumber) {
        // Give up after three attempts
        int attemptsNum = attemptsNumber + 1;
        // Attempt count traced: the first call passes 0 and runs as attempt 1. Each general
        // failure recurses with the incremented count, so after attempts 1, 2 and 3 fail, the
        // fourth call sees 4. That is above 3, so it marks the file inactive and broadcasts a
        // download failure, with an empty file name if the path is null.
        if(attemptsNum > 3) {
            FileTransferManager.getInstance().markFileInactive(fileId);
            broadcastFailure("com.primo.mobile.android.app.unableToDownload", fileId, filePath != null ? new File(
                    filePath).getName() : "", filePath);
            return;
        }

        try {

            // Failures here, such as a bad URL, a connection error or content that is not an
            // InputStream, fall to the outer catch and are retried.
            InputStream in = (InputStream) new URL(ServerHost.rewrite(url)).getContent();

            try {
                File downloadedFile = new File(filePath);

                // The output file is opened outside the inner catch, so a path that cannot be
                // opened also reaches the outer catch and is retried rather than failing at once.
                OutputStream out = new FileOutputStream(downloadedFile);

                try {
                    try {
                        byte[] buffer = new byte[4096];
                        int len;

                        while ((len = in.read(buffer)) != -1) {

                            out.write(buffer, 0, len);

                        }

                        out.flush();

                    } finally {
                        out.close();
                    }
                    // Download completion reports a size of 0 rather than the number of bytes
                    // written.
                    broadcastCompletion("download", fileId, downloadedFile.getName(), filePath, 0);

                } catch (Exception e) {
                    // A failure while copying or closing the file is not retried: the file is
                    // marked inactive and a failure is broadcast straight away.
                    LogManager.getInstance().logWithError(1, TAG,
                            "Bad download URL or connection exception", e);
                    FileTransferManager.getInstance().markFileInactive(fileId);
                    broadcastFailure("com.primo.mobile.android.app.unableToDownload", fileId, filePath != null ? new File(
                            filePath).getName() : "", filePath);
                }
            } finally {
                in.close();
            }

        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, TAG, "downloadFromS3 exception",
                    e);
            // This recursion is the retry loop; its depth is bounded by the three-attempt check at
            // the top.
            download(url, fileId, filePath, attemptsNum);
        } catch (OutOfMemoryError outOfMemoryError) {
            // Out of memory is only logged: there is no retry and no broadcast, and the file is
            // not marked inactive, so listeners hear nothing.
            LogManager.getInstance().logWithError(1, TAG,
                    "OOM downloadFromS3 exception", outOfMemoryError);
        }
    }

    /**
     * Actual upload method, run in the task thread
     */
    private void upload(String url, String fileId, String filePath, int attemptsNumber) {
        // Give up after three attempts
        int attemptsNum = attemptsNumber + 1;
        if(attemptsNum > 3) {
            FileTransferManager.getInstance().markFileInactive(fileId);
            broadcastFailure("com.primo.mobile.android.app.unableToUpload", fileId, filePath != null ? new File(
                    filePath).getName() : "", filePath);
            return;
        }
        try {

            File uploadFile = new File(filePath);
            URL targetURL = new URL(ServerHost.rewrite(url));

            InputStream in = new FileInputStream(uploadFile);

            HttpURLConnection con = (HttpURLConnection) targetURL.openConnection();
            // The Content-Type comes from the file extension and is null when the MIME map does
            // not know that extension.
            con.setRequestProperty("Content-Type", FileTransfer.getMimeType(filePath));
            con.setDoOutput(true);
            con.setRequestMethod("PUT");

            OutputStream out = con.getOutputStream();

            byte[] buffer = new byte[1024];
            int count;

            long fileSize = uploadFile.length();
            int total = 0;

            while ((count = in.read(buffer)) != -1) {


                    // Checked before each 1024-byte chunk; Thread.interrupted also clears the
                    // flag, and the InterruptedException it leads to ends the upload without a
                    // retry.
                    if(Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    out.write(buffer, 0, count);
                    total += count;

                    // Progress percentage, computed but not reported
                    Double.valueOf((double) total / fileSize * 100.0).intValue();


            }

            // Reading the response code below completes the request; an IOException there goes to
            // the general catch and is retried.
            out.close();
            in.close();

            // Only HTTP 200 counts as success. Any other status marks the file inactive and
            // broadcasts failure.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The file is marked inactive on both branches; a success carries the length read
                // before sending as fileSize.
                FileTransferManager.getInstance().markFileInactive(fileId);
                broadcastCompletion("upload", fileId, uploadFile.getName(), filePath, fileSize);
            } else {
                FileTransferManager.getInstance().markFileInactive(fileId);
                broadcastFailure("com.primo.mobile.android.app.unableToUpload", fileId, uploadFile.getName(), filePath);
            }

        } catch (java.io.FileNotFoundException e) {
            // A missing or unreadable local file fails at once, with no retry.
            LogManager.getInstance().logWithError(1, TAG,
                    "Bad download URL or connection exception", e);
            FileTransferManager.getInstance().markFileInactive(fileId);
            broadcastFailure("com.primo.mobile.android.app.unableToUpload", fileId, filePath != null ? new File(
                    filePath).getName() : "", filePath);
        } catch(InterruptedException ex){
            LogManager.getInstance().logWithError(1, TAG,
                    "Bad download URL or connection exception", ex);
            FileTransferManager.getInstance().markFileInactive(fileId);
            broadcastFailure("com.primo.mobile.android.app.unableToUpload", fileId, filePath != null ? new File(
                    filePath).getName() : "", filePath);

        }
        catch (Exception e) {
            LogManager.getInstance().logWithError(1, TAG, "uploadToS3 exception", e);
            // Any other exception, including a null path or a connection error, retries with the
            // incremented count.
            upload(url, fileId, filePath, attemptsNum);
        } catch (OutOfMemoryError outOfMemoryError) {
            LogManager.getInstance()
                    .logWithError(1, TAG, "OOM uploadToS3 exception", outOfMemoryError);

        }
    }

    class UploadTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return runUpload(params);
        }

        protected Boolean runUpload(String... params) {

            upload(params[0], params[1], params[2], 0);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            handleResult(result);
        }

        protected void handleResult(Boolean result) {
        }
    }

    private void broadcastCompletion(String messageType, String fileId, String fileName, String filePath, long size){
        Intent intent = new Intent();
        // Completion for both directions uses this one action; receivers tell them apart by the
        // messageType extra, "download" or "upload".
        intent.setAction("com.primo.mobile.android.app.onS3ActionCOmpleted");

        intent.putExtra("messageType", messageType);
        intent.putExtra("fileId", fileId);
        intent.putExtra("fileName", fileName);
        intent.putExtra("filePath", filePath);
        intent.putExtra("fileSize", size);
        intent.putExtra("sharePartner", sharePartner);

        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    private void broadcastFailure(String type, String fileId, String fileName, String filePath) {
        Intent intent = new Intent();
        // The action itself names the kind of failure; unlike completion, there is no messageType
        // or fileSize extra.
        intent.setAction(type);
        intent.putExtra("fileId", fileId);
        intent.putExtra("fileName", fileName);
        intent.putExtra("filePath", filePath);
        intent.putExtra("sharePartner", sharePartner);
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }
}
