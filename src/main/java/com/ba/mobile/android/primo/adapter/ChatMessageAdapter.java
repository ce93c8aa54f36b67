package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.FileTransferManager;
import com.ba.mobile.android.primo.messaging.xmpp.packet.ChatMessage2;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * List adapter of one chat's messages. Showing an incoming message sends its read marker, and
 * showing a shared file resumes its transfer; a tap opens the file or retries a failed transfer.
 */
public class ChatMessageAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ChatMessage2> messages;
    private final DateFormat timeFormat;

    public ChatMessageAdapter(Activity activity, ArrayList<ChatMessage2> messages) {
        this.activity = activity;
        this.messages = messages;
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public ArrayList<ChatMessage2> getMessages() {
        return messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage2 getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        if (convertView == null) {
            holder = new MessageViewHolder();
            convertView = holder.create();
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        final ChatMessage2 message = getItem(position);
        boolean mine = isMine(message);
        holder.bind(message, mine);

        if (!mine && message.isNeedReadStatus() && message.getDeliveredTime() == 0) {
            ChatMessagesManager.getInstance().sendReadReceipt(message);
        }

        if (message.isFileSharing() && message.getError() == null && FileTransferManager.getInstance() != null) {
            FileTransferManager.getInstance().resumeMessage(message);
        }

        return convertView;
    }

    private boolean isMine(ChatMessage2 message) {
        return message.getMyMessage() == 1 || message.isSending() || "send".equals(message.getStatus());
    }

    private void onFileClick(ChatMessage2 message) {
        FileTransferManager fileTransferManager = FileTransferManager.getInstance();
        if (fileTransferManager == null) {
            return;
        }
        if (message.getError() != null) {
            fileTransferManager.handleErrorMessage(message);
        } else if (message.getMsgLink() != null && new File(message.getMsgLink()).exists()) {
            openFile(new File(message.getMsgLink()));
        } else if (message.getMsg() != null && !fileTransferManager.isFileActive(message.getMsg())) {
            fileTransferManager.downloadMessage(message);
        }
    }

    private void openFile(File file) {
        String path = file.getAbsolutePath();
        String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.primo.mobile.android.app.provider", file),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (PrimoApplication.getInstance().canResolve(intent)) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, activity.getString(R.string.chat_txt_err_open_file), Toast.LENGTH_SHORT).show();
        }
    }

    private class MessageViewHolder {
        private LinearLayout row;
        private TextView bodyText;
        private TextView timeText;

        private View create() {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
            row.setPadding(padding, padding / 2, padding, padding / 2);

            bodyText = new TextView(activity);
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(bodyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            timeText = new TextView(activity);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.addView(timeText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return row;
        }

        private void bind(final ChatMessage2 message, boolean mine) {
            row.setGravity(mine ? Gravity.END : Gravity.START);
            bodyText.setOnClickListener(null);
            bodyText.setMovementMethod(null);

            if (message.isFileSharing()) {
                if (message.getMsgLink() != null) {
                    bodyText.setText(new File(message.getMsgLink()).getName());
                } else {
                    bodyText.setText(activity.getString(mine ? R.string.chat_txt_file_sent : R.string.chat_txt_file_received));
                }
                if (message.getError() != null) {
                    bodyText.append("\n" + activity.getString(R.string.api_txt_file_share_error));
                }
                bodyText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFileClick(message);
                    }
                });
            } else if (message.isPing()) {
                bodyText.setText(activity.getString(R.string.chat_txt_ping_you, message.getFrom()));
            } else if (message.isCallInfo()) {
                if (message.isMissedCall()) {
                    bodyText.setText(activity.getString(R.string.notif_missed_call));
                } else {
                    bodyText.setText(activity.getString(R.string.call_txt_call_ended) + " " + DateTimeUtils.formatDuration(message.getDuration() * 1000L));
                }
            } else {
                bodyText.setText(UnicodeEscapes.unescapeUnicode(message.getMsg()));
                Linkify.addLinks(bodyText, Linkify.WEB_URLS);
            }

            String time = timeFormat.format(new Date(message.getTimestamp()));
            if (mine) {
                if (message.isSending()) {
                    time += " \u2026";
                } else if (message.getDeliveredTime() > 0) {
                    time += " \u2713\u2713";
                } else {
                    time += " \u2713";
                }
            }
            timeText.setText(time);
        }
    }
}
