/*
 * Coordinates chat file uploads and downloads run through FileTransfer. It keeps a set of file ids
 * in flight and a map from file id to the chat message waiting on that file. Marking an id active
 * registers one local broadcast receiver for transfer-completed and transfer-failed actions;
 * marking it inactive schedules a check that unregisters the receiver three seconds later if the
 * set is empty. Completion broadcasts go to handleS3Action: a finished upload is reported to the
 * PPS service through uploadFileWithRetry, and a finished download goes to completePendingMessage,
 * which updates the message and database or, when no message is pending, the matching contact's
 * avatar. Failure broadcasts mark the message with an error string that handleErrorMessage or
 * resumeMessage later act on.
 */
package com.ba.mobile.android.primo.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.ThreadManager;
import com.ba.mobile.android.primo.api.pps.PpsCallback;
import com.ba.mobile.android.primo.api.pps.PpsRequestManager;
import com.ba.mobile.android.primo.api.pps.upload.FileResponse;
import com.ba.mobile.android.primo.api.pps.upload.PpsErrorResponse;
import com.ba.mobile.android.primo.api.pps.upload.TransferParamsResponse;
import com.ba.mobile.android.primo.api.transfer.FileTransfer;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.util2.HtmlText;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Class that manages multiple file transfer sessions
 */
public class FileTransferManager {
    private static final String TAG = FileTransferManager.class.getSimpleName();

    /** Singleton instance */
    private static FileTransferManager instance;

    /** Broadcast receiver */
    private TransferReceiver receiver;

    /** Ids of files being uploaded or downloaded */
    private final HashSet<String> activeFileIds = new HashSet<String>();
    /**
     * Keyed by file id: for downloads this is the message's getMsg value, and for re-uploads it is
     * the new id from the transfer parameters. The completion and failure paths both take entries
     * out through removePendingMessage.
     */
    private HashMap<String, ChatMessage2> pendingMessages = new HashMap<String, ChatMessage2>();

    /**
     * Default constructor
     */
    private FileTransferManager() { }

    /**
     * Return singleton instance
     */
    public static synchronized FileTransferManager getInstance() {

        // Returns null if no instance exists yet and the application context is null, so the first
        // caller needs the application already set up.
        if (instance == null &&
                PrimoApplication.getInstance().getApplicationContext() != null) {

            instance = new FileTransferManager();
        }

        return instance;
    }

    /**
     * Download a file
     * @param obj
     */
    public void downloadMessage(final ChatMessage2 obj) {

        // The id is marked active and the message stored before the request. This registers the
        // receiver, and lets a completion or failure broadcast for this id find the message. Both
        // failure exits below undo these two steps.
        markFileActive(obj.getMsg());
        pendingMessages.put(obj.getMsg(), obj);

        PpsRequestManager.getInstance().getFileData(obj.getMsg(),
                new PpsCallback() {

                    @Override
                    public void onSuccess(PpsErrorResponse response) {

                        FileResponse fileResponse = (FileResponse)response;

                        LogManager.getInstance().logWithError(4, TAG,
                                "Received parameters: url=" + fileResponse.getUrl() +
                                ", fileName=" + fileResponse.getFileName(),
                                null);

                        String remoteUsername = ChatMessagesManager.getInstance().getPartnerOf(obj);
                        Context context = PrimoApplication.getInstance().getApplicationContext();

                        // The server-supplied file name is checked against the external files
                        // folder; a null or escaping name ends the download before anything
                        // starts.
                        String destination = resolveInFolder(
                                FileManager.getExternalFilesPath(context),
                                fileResponse.getFileName());

                        if (destination == null) {

                            pendingMessages.remove(obj.getMsg());
                            markFileInactive(obj.getMsg());
                            return;
                        }

                        FileTransfer fileTransfer = new FileTransfer(
                                context, remoteUsername);
                        fileTransfer.startDownload(
                                fileResponse.getUrl(),
                                obj.getMsg(),
                                destination);
                    }

                    @Override
                    public void onError(String errorMessage) {

                        pendingMessages.remove(obj.getMsg());
                        markFileInactive(obj.getMsg());
                    }
                });
    }

    /**
     * Download a file using its URL
     * @param url
     * @param fileId
     */
    public void downloadFileByUrl(String url, String fileId, String fileName) {

        LogManager.getInstance().logEntry(
                Log.INFO,
                -1,
                TAG,
                "downloadFileByUrl  url = "+url + " , fileId = "+fileId + " , fileName = "+fileName);

        // An id already in the active set is skipped so two transfers never run for the same id.
        // No pending message is stored here, so a completed download finds no match in
        // completePendingMessage and is handled by updateAvatar.
        if (isFileActive(fileId)) {

            // File is already downloading / being uploaded
            // Skip
            return;
        }

        Context context = PrimoApplication.getInstance().getApplicationContext();
        String destination = resolveInFolder(FileManager.getUserFolder(context), fileName);

        if (destination == null) {

            return;
        }

        // Marked active only after the destination is accepted, so a rejected name leaves no id in
        // the set.
        markFileActive(fileId);

        FileTransfer fileTransfer = new FileTransfer(context, null);
        fileTransfer.startDownload(url, fileId, destination);
    }

    /**
     * Build the path of a file inside a folder, or return null if the
     * resulting path would lie outside that folder
     */
    private static String resolveInFolder(String folder, String fileName) {

        if (fileName == null) {

            return null;
        }

        File base = new File(folder);
        File target = new File(base, fileName);

        // Compares canonical paths, which resolve ".." and symbolic links. Example: folder
        // /data/files with "../x" resolves to /data/x, which lacks the /data/files/ prefix, so
        // null is returned. A sibling like /data/files2/x is rejected too, because the separator
        // is appended before the prefix test. A name of "." resolves to the folder itself and is
        // rejected. An accepted name is returned joined as given, not in canonical form.
        try {

            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();

            if (!targetPath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator)) {

                return null;
            }

        } catch (IOException e) {

            return null;
        }

        return folder + "/" + fileName;
    }

    /**
     * Log transfer event
     * @param tag
     */
    private void logTransferEvent(String tag) {

        LogManager.getInstance().logEntry(
                Log.DEBUG,
                -1,
                TAG,
                tag);
    }

    /**
     * Share a file with contact
     * @param remoteUsername
     * @param filePath
     */
    public void shareFile(final String remoteUsername, final String filePath) {

        // Nothing is marked active until the transfer parameters arrive. On error only a toast is
        // shown, so no id or receiver is left behind.
        PpsRequestManager.getInstance().requestTransferParams(new PpsCallback() {

            @Override
            public void onSuccess(PpsErrorResponse response) {

                TransferParamsResponse params = (TransferParamsResponse)response;

                LogManager.getInstance().logWithError(Log.INFO, TAG,
                        "Received parameters" +
                                " bucket=" + params.getBucket() +
                                ", folder=" + params.getUserfolder() +
                                ", accessKey=" + params.getAccessKey(),
                        null);

                Context context = PrimoApplication.getInstance().getApplicationContext();
                FileTransfer fileTransfer = new FileTransfer(context, remoteUsername);

                // Marking the new id active before the upload starts ensures the receiver is
                // registered for that upload's completed or failed broadcast.
                markFileActive(params.getFileId());

                ChatMessagesManager.getInstance()
                        .sendFile(
                                remoteUsername,
                                params.getFileId(),
                                filePath);

                // Using the received access parameters, upload file to S3
                fileTransfer.startUpload(params.getUrl(), params.getFileId(), filePath);

                logTransferEvent("initiateSending");

                // Broadcast that the pending message is added
                broadcastChatUpdate("com.primo.mobile.android.app.onChatUpdate", remoteUsername);
            }

            @Override
            public void onError(String errorMessage) {

                Context context = PrimoApplication.getInstance().getApplicationContext();
                Toast.makeText(
                        context,
                        context.getString(R.string.api_txt_file_share_user_error), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Resend a file with contact
     * @param message
     */
    public void downloadMessageFile(final ChatMessage2 message) {

        // The current id is marked active before the request, so resumeMessage and
        // downloadFileByUrl see it as busy. On error that same id, still unchanged, is released.
        markFileActive(message.getMsg());

        PpsRequestManager.getInstance().requestTransferParams(new PpsCallback() {

            @Override
            public void onSuccess(PpsErrorResponse response) {

                TransferParamsResponse params = (TransferParamsResponse)response;

                LogManager.getInstance().logWithError(Log.INFO, TAG,
                        "Received parameters fileId=" + params.getFileId() +
                                ", url=" + params.getUrl(),
                        null);

                Context context = PrimoApplication.getInstance().getApplicationContext();
                FileTransfer fileTransfer = new FileTransfer(context,
                        message.getTo());

                // Moves the message from its old id to the new file id. The new id is added before
                // the scheduled unregister check for the old one runs, so the receiver stays
                // registered. The pending entry is stored under the same id passed to startUpload,
                // and the upload reads the local file from getMsgLink.
                markFileInactive(message.getMsg());
                message.setMsg(params.getFileId());
                markFileActive(message.getMsg());
                putPendingMessage(message, params.getFileId());

                // Resend using the received access parameters
                fileTransfer.startUpload(params.getUrl(), params.getFileId(), message.getMsgLink());
            }

            @Override
            public void onError(String errorMessage) {

                markFileInactive(message.getMsg());

                Context context = PrimoApplication.getInstance().getApplicationContext();
                Toast.makeText(
                        context,
                        context.getString(R.string.api_txt_file_share_user_error), Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Upload a file with possible retry logic
     * @param fileId
     */
    public void uploadFileWithRetry(final String fileId,
                                    final ArrayList<String> arrayList,
                                    final String key,
                                    final String imagePath,
                                    final long fileSize,
                                    final int retryCount) {

        // Gives up once retryCount exceeds 1. Trace: handleS3Action calls with 0; a failed
        // sendFileData calls again with 1, which still sends; a second failure calls with 2, which
        // lands here. So the file data is sent at most twice.
        if (retryCount > 1) {

            Context context = PrimoApplication.getInstance().getApplicationContext();
            Toast.makeText(context,
                    context.getResources().getString(
                            R.string.api_txt_file_share_error),
                    Toast.LENGTH_LONG)
                    .show();

            // The message gets type 15 with the sendingError string. handleErrorMessage then
            // resends only the chat message instead of transferring the file again, and the link
            // points at the local file.
            ChatMessage2 message = removePendingMessage(fileId);

            if (message != null) {

                // Update message state
                message.setMsgType(15);
                message.setError("sendingError");
                message.setMsgLink("file://" + imagePath);

                PrimoDatabase.getInstance().updateFileShareMessage(message, imagePath);

                for (String to : arrayList) {
                    broadcastChatUpdate("com.primo.mobile.android.app.onRefreshChatMessages", to);
                }
            }

            return;
        }

        PpsRequestManager.getInstance().sendFileData(fileId, arrayList, key, fileSize,
                new PpsCallback() {

                    @Override
                    public void onSuccess(PpsErrorResponse response) {

                        // completePendingMessage saves the link and media type before the chat
                        // message is sent. The id is released whether or not a pending message
                        // existed.
                        ChatMessage2 message = completePendingMessage(fileId, "file://" + imagePath);

                        markFileInactive(fileId);

                        if (message != null) {

                            ChatMessagesManager.getInstance().sendMessage(message);
                            String attachmentType = FileTransfer.getMimeType(imagePath);

                            logTransferEvent("sendFileData");

                            // Broadcast that the pending message is added
                            for (String to : arrayList) {

                                // Each recipient gets its own UI refresh and analytics events, all
                                // tagged with the MIME type of the uploaded file.
                                broadcastChatUpdate("com.primo.mobile.android.app.onChatUpdate", to);

                                // Track send message
                                AnalyticsTracker.getInstance()
                                        .trackSendMessage("IM", true,
                                                attachmentType, null);

                                EventTracker.getInstance().trackMessageSent("IM", true,
                                        attachmentType, null);
                            }
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {

                        // The id is released before the retry, and the retry does not mark it
                        // again, so the id is outside the active set while the second attempt
                        // runs.
                        markFileInactive(fileId);
                        uploadFileWithRetry(fileId, arrayList, key, imagePath, fileSize,
                                retryCount + 1);
                    }
                });
    }

    /**
     * Retry a failed message: re-upload / re-download it
     */
    public void handleErrorMessage(ChatMessage2 message) {

        // Acts only on the three known error strings. The null check comes first because a switch
        // on a null String throws; any other value does nothing. Each branch saves the new type
        // before restarting the work, then refreshes the partner's chat list.
        String remoteUsername = ChatMessagesManager.getInstance().getPartnerOf(message);

        if (message.getError() != null) {

            switch(message.getError()) {

                case "downloadingError":

                    message.setMsgType(13);
                    PrimoDatabase.getInstance().updateFileShareMessageType(message);

                    downloadMessage(message);
                    broadcastChatUpdate(
                            "com.primo.mobile.android.app.onRefreshChatMessages",
                            remoteUsername);

                    break;

                case "uploadingError":

                    message.setMsgType(13);
                    PrimoDatabase.getInstance().updateFileShareMessageType(message);

                    if (message.getMsgLink() != null) {

                        // With a stored link, the local file is uploaded again under fresh
                        // parameters; without one, the message is fetched as a download.
                        downloadMessageFile(message);

                    } else {

                        downloadMessage(message);
                    }

                    broadcastChatUpdate(
                            "com.primo.mobile.android.app.onRefreshChatMessages",
                            remoteUsername);

                    break;

                case "sendingError":

                    // For sendingError only the chat message is resent, with its type rebuilt from
                    // the media type of its link.
                    message.setMsgType(HtmlText.getMediaType(
                            message.getMsgLink()));
                    PrimoDatabase.getInstance().updateFileShareMessageType(message);
                    ChatMessagesManager.getInstance().sendMessage(message);

                    broadcastChatUpdate(
                            "com.primo.mobile.android.app.onRefreshChatMessages",
                            remoteUsername);
                    break;
            }
        }
    }

    public void putPendingMessage(ChatMessage2 message, String fileId) {

        // A second put with the same id replaces the earlier message.
        pendingMessages.put(fileId, message);
    }

    public ChatMessage2 removePendingMessage(String fileId) {

        // Returns null when no message is stored under the id.
        ChatMessage2 message = pendingMessages.get(fileId);
        pendingMessages.remove(fileId);

        return message;
    }

    /**
     * The set holds each id once, so marking an id twice and inactive once removes it fully. The
     * receiver is registered only if it isn't already.
     */
    public synchronized void markFileActive(String fileId) {

        activeFileIds.add(fileId);
        registerReceiver2();
    }

    public synchronized void markFileInactive(String fileId) {

        // Removal only schedules the unregister check, so the receiver stays registered for at
        // least three more seconds.
        activeFileIds.remove(fileId);
        scheduleReceiverUnregister();
    }

    public boolean isFileActive(String fileId) {

        return activeFileIds.contains(fileId);
    }

    /**
     * Resume upload / download of a message
     * @param message
     */
    public void resumeMessage(final ChatMessage2 message) {

        try {

            // Without a link there is no local file yet. Synced messages, or ones whose
            // getMyMessage is not 1, are downloaded. An unsynced own message is marked with
            // uploadingError for a later retry. Ids already in flight are left alone.
            if (message.getMsgLink() == null) {

                if (message.getMsg() != null &&
                        !isFileActive(message.getMsg())) {

                    // Check if was uploading
                    if (message.isSynced() ||
                            message.getMyMessage() != 1) {

                        // No, consider that downloading
                        downloadMessage(message);

                    } else {

                        // Uploading, show error
                        message.setMsgType(15);
                        message.setError("uploadingError");
                        PrimoDatabase.getInstance().updateFileShareMessageType(message);
                    }
                }

            } else {

                // With a link, only messages of type 13, the type handleErrorMessage sets before
                // restarting work, are uploaded again from that link, and only if their id isn't
                // in flight.
                if (message.getMsgType() == 13) {

                    if (!isFileActive(message.getMsg())) {

                        downloadMessageFile(message);
                    }
                }
            }

        } catch (Exception e) {

            LogManager.getInstance().logWithError(
                    Log.DEBUG,
                    "MessageAdapter",
                    "Download file error",
                    e);
        }
    }

    /**
     * S3 action completed
     * @param intent
     */
    private void handleS3Action(Intent intent) {

        // Reads the transfer details from the broadcast extras; fileSize defaults to 0 when
        // absent.
        final String action = intent.getStringExtra("messageType");
        final String fileId = intent.getStringExtra("fileId");
        final String key = intent.getStringExtra("fileName");
        final String imagePath = intent.getStringExtra("filePath");
        final String sharePartner = intent.getStringExtra("sharePartner");
        final long fileSize = intent.getLongExtra("fileSize", 0);

        switch(action) {

            case "upload":

                // An upload here has a single recipient, the share partner, and starts the retry
                // count at 0.
                final ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add(sharePartner);

                uploadFileWithRetry(
                        fileId, arrayList, key, imagePath, fileSize, 0);
                break;

            case "download":

                // The pending message, if any, gets the local file link. The return value isn't
                // needed, because the refresh goes to sharePartner from the extras.
                completePendingMessage(
                        fileId, "file://" + imagePath);

                markFileInactive(fileId);

                broadcastChatUpdate(
                        "com.primo.mobile.android.app.onRefreshChatMessages",
                        sharePartner);

                break;
        }
    }

    /**
     * Notify the message user interface (Messages list)
     */
    private void broadcastChatUpdate(final String action, final String remoteUsername) {

        Context context = PrimoApplication.getInstance()
                .getApplicationContext();

        // Sent only within the app through LocalBroadcastManager, with the partner's username
        // under the keyChatUserUpdate extra.
        LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent()
                .setAction(action)
                .putExtra("keyChatUserUpdate",
                        remoteUsername);

        lbcm.sendBroadcast(intent);
    }

    /**
     * Complete downloaded message
     * @param link
     */
    public ChatMessage2 completePendingMessage(String fileId, String link) {

        // A missing pending entry is treated as an avatar download, so any completed id without a
        // stored message goes to updateAvatar and the method returns null.
        ChatMessage2 message = removePendingMessage(fileId);

        if (message != null) {

            message.setMsgType(HtmlText.getMediaType(link));
            message.setMsgLink(link);

            PrimoDatabase.getInstance()
                    .updateFileShareMessage(message, link);

        } else {

            // User's avatar was downloaded
            updateAvatar(fileId);
        }

        return message;
    }

    /**
     * Update user avatar
     * @param fileId
     */
    private void updateAvatar(String fileId) {

        // Only ids for which PhoneNumbers.isNonNumber returns true are matched against contacts.
        if (!PhoneNumbers.isNonNumber(fileId)) {

            return;
        }

        ArrayList<Contact> allContacts = ContactCache.getInstance().getPrimoItems();

        if (allContacts == null ||
                allContacts.isEmpty()) {

            // No more contacts
            return;
        }

        // Iterates over a copy of the cache's list so changes to the cache can't disturb the loop.
        // It stops at the first contact whose device id equals the file id.
        for (Contact contact : new ArrayList<Contact>(allContacts)) {

            if (contact != null &&
                    contact.getDeviceId().equals(fileId)) {

                String oldAvatarPath = ImageManager.getContactPicturePath(fileId);

                // The avatar is moved only if the old file decodes as an image. It is renamed to
                // <external files>/<username>/<contactId>.jpg, the path is stored through
                // setNickname, and the same path is broadcast under the contactId extra.
                if (ImageManager.decodeFile(oldAvatarPath) != null) {

                    String newAvatarPath =
                            FileManager.getExternalFilesPath(PrimoApplication.getInstance().getApplicationContext()) + "/" +
                                    AccountManager2.getInstance().getUsername2() + "/" +
                                    contact.getDeviceContact().getContactId() + ".jpg";

                    ImageManager.renameFile(oldAvatarPath, newAvatarPath);
                    contact.getDeviceContact().setNickname(newAvatarPath);

                    LogManager.getInstance().logEntry(Log.INFO, -1, TAG,
                            "we set avatar for primo username = " + fileId);

                    Context context = PrimoApplication.getInstance().getApplicationContext();
                    LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(context);
                    Intent intent = new Intent()
                            .setAction("com.primo.mobile.android.app.onUserAvatarChanged")
                            .putExtra("contactId", newAvatarPath);

                    lbcm.sendBroadcast(intent);
                }

                break;
            }
        }
    }

    private class TransferReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Failure broadcasts release the id, and update only messages that still have a
            // pending entry.
            if (intent.getAction().equals("com.primo.mobile.android.app.unableToDownload") ||
                    intent.getAction().equals("com.primo.mobile.android.app.unableToUpload")) {

                final String fileId = intent.getStringExtra("fileId");
                final String imagePath = intent.getStringExtra("filePath");

                // Update UI accordingly
                ChatMessage2 message =
                        removePendingMessage(fileId);
                markFileInactive(fileId);

                if (message != null) {

                    message.setMsgType(15);

                    if (intent.getAction().equals("com.primo.mobile.android.app.unableToDownload")) {

                        message.setError("downloadingError");

                    } else {

                        message.setError("uploadingError");
                    }

                    // The link is set to the transfer's file path. An uploadingError retry in
                    // handleErrorMessage uses that link to upload again.
                    message.setMsgLink(imagePath);

                    PrimoDatabase.getInstance()
                            .updateFileShareMessageType(message);

                    String to = ChatMessagesManager.getInstance().getPartnerOf(message);
                    broadcastChatUpdate("com.primo.mobile.android.app.onRefreshChatMessages", to);
                }

            } else if (intent.getAction().equals("com.primo.mobile.android.app.onS3ActionCOmpleted")) {

                // This action string must match the one registered in registerReceiver2 exactly,
                // including its letter case.
                handleS3Action(intent);
            }
        }
    }

    /**
     * Register any S3 related receivers
     */
    private void registerReceiver2() {

        // One receiver serves all transfers; while it exists, further calls do nothing.
        if (receiver == null) {

            receiver = new TransferReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.primo.mobile.android.app.onS3ActionCOmpleted");
            intentFilter.addAction("com.primo.mobile.android.app.unableToDownload");
            intentFilter.addAction("com.primo.mobile.android.app.unableToUpload");

            LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(
                    PrimoApplication.getInstance().getApplicationContext());
            lbcm.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Plan an event to unregister broadcast receiver.
     * If no more file uploads or downloads are running
     */
    private void scheduleReceiverUnregister() {

        // The emptiness test runs when the delayed task fires, not when it is posted, so an id
        // marked active within the 3000 ms keeps the receiver. Several queued tasks do no harm,
        // because the first one to unregister sets receiver to null.
        ThreadManager.getInstance().getImHandler().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (receiver != null &&
                    activeFileIds.isEmpty()) {

                    LocalBroadcastManager.getInstance(
                            PrimoApplication.getInstance().getApplicationContext())
                            .unregisterReceiver(receiver);

                    receiver = null;
                }
            }
        }, 3000); // 3 seconds delay
    }
}
