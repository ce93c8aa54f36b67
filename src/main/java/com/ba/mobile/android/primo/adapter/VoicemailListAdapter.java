/*
 * Lists voicemail messages in a RecyclerView where one row at a time can be expanded into a player
 * with seek bar, speaker, call, delete and, for premium accounts, share controls. Tapping a row's
 * dots makes it currentHolder and its message currentMessage, toggles expandedId and rebinds every
 * row. The play button then drives the shared AudioController player through togglePlayback and
 * startPlayback. While audio plays, SeekBarUpdater reposts itself on the main looper every 200 ms
 * and copies the player's position into currentHolder's seek bar and time labels. Play controls
 * act on currentHolder, so a row must have been tapped first.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.EventTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.model.VoiceMailMessage;
import com.ba.mobile.android.primo.callback.CompletionListener;
import com.ba.mobile.android.primo.callback.TripleActionListener;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.primo.mobile.android.app.R;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Adapter adjusting a voicemail list.
 */
public class VoicemailListAdapter
        extends RecyclerView.Adapter {
    private final List<VoiceMailMessage> messages;
    private final Activity activity;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    /**
     * Id of the expanded message; toggleExpanded writes -1 when the row is collapsed, and before
     * any tap it holds the int default 0.
     */
    private int expandedId;
    /**
     * Message whose audio startPlayback streams; set by the dots click.
     */
    private VoiceMailMessage currentMessage;

    /**
     * Makes AudioController.init run at most once per adapter, on the first call to
     * onPlaybackFinished.
     */
    private boolean audioRoutingInitialized = false;
    /**
     * True while the user drags the seek bar; updateProgress then returns early so the 200 ms
     * polling doesn't move the thumb under the finger.
     */
    private boolean seeking;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((VoicemailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int
            viewType) {
        return inflateViewHolder(parent, viewType);
    }


    public class VoicemailViewHolder
            extends RecyclerView.ViewHolder {
        TextView contactNameText;
        TextView timeText;
        TextView durationText;
        TextView currentTimeText;

        LinearLayout userDataLayout;
        RelativeLayout mediaControllerLayout;
        RelativeLayout dotsLayout;

        ImageButton moreOptionsButton;

        SeekBar seekBar;
        ImageView playButton;
        ImageView speakerButton;
        ImageView callButton;
        ImageView shareButton;
        ImageView deleteButton;

        /**
         * Inner class, so it reads the adapter's regularTypeface, which the adapter constructor
         * sets before any holder is created.
         */
        VoicemailViewHolder(final View itemView) {
            super(itemView);
            contactNameText = (TextView) itemView.findViewById(R.id
                    .contact_name_txt);
            timeText = (TextView) itemView.findViewById(R.id.time_txt);
            userDataLayout = (LinearLayout) itemView.findViewById(R.id
                    .user_data);
            mediaControllerLayout =
                    (RelativeLayout) itemView.findViewById(R.id
                            .mediaControllerView);
            dotsLayout = (RelativeLayout) itemView.findViewById(R.id
                    .dots_layout);
            currentTimeText = (TextView) itemView.findViewById(R.id
                    .current_play_time);
            durationText = (TextView) itemView.findViewById(R.id
                    .duration_time);
            seekBar = (SeekBar)itemView.findViewById(R.id
                    .voicemail_seekbar);

            moreOptionsButton = (ImageButton) itemView.findViewById(R.id
                    .voicemail_more_options_btn);


            playButton = (ImageView) itemView.findViewById(R.id.audio_button_play);
            speakerButton = (ImageView) itemView.findViewById(R.id
                    .audio_button_speaker);
            callButton = (ImageView) itemView.findViewById(R.id
                    .audio_button_call);
            deleteButton = (ImageView) itemView.findViewById(R.id
                    .audio_button_delete);
            shareButton = (ImageView) itemView.findViewById(R.id
                    .audio_button_share);

            contactNameText.setTypeface(regularTypeface);
            timeText.setTypeface(regularTypeface);
            currentTimeText.setTypeface(regularTypeface);
            durationText.setTypeface(regularTypeface);
        }
    }

    public VoicemailListAdapter(final Activity activity,
                                final List<VoiceMailMessage> messages) {
        // The activity doubles as the context for layout inflation and for the delete dialog's
        // strings.
        this.context = activity;
        this.messages = messages;
        this.activity = activity;
        regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
        boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
    }


    /**
     * Row that receives progress updates and play icon changes; set by a dots tap and again
     * whenever the expanded message is bound, so after recycling it points at whichever holder
     * shows that message.
     */
    private VoicemailViewHolder currentHolder;

    private SeekBarUpdater seekBarUpdater = new SeekBarUpdater();


    /**
     * Expects currentMessage to be set. Prepared and completion callbacks start and stop the seek
     * bar polling, so progress updates begin only once the player is ready.
     */
    private void startPlayback() {

        LogManager.getInstance().logEntry(4, -1,
                "VoiceMessageListAdapter", "Start url " + currentMessage.getMessageDataUrl());
     AudioController.getInstance().playUrl(currentMessage
             .getMessageDataUrl(), new CompletionListener() {
         @Override
         public void onComplete() {
             onPlaybackFinished();

         	AnalyticsTracker.getInstance().trackEvent("Listening Voicemail Finished");
        	EventTracker.getInstance().trackEvent("Listening Voicemail Finished");

         }
     },  new MediaPlayer.OnPreparedListener()
     {
         @Override
         public void onPrepared(final MediaPlayer mp) {
        	 // Clears the stop flag before the first run; run would otherwise skip its repost and
        	 // poll only once.
        	 seekBarUpdater.setStopped(false);
        	 seekBarUpdater.run();

          	AnalyticsTracker.getInstance().trackEvent("Listening Voicemail Started");
         	EventTracker.getInstance().trackEvent("Listening Voicemail Started");
         }
     });

    }

    /**
     * Resets the current row's controls to the start and stops polling. It relies on currentHolder
     * being non-null, which holds after a dots tap, because the tap assigns it before calling
     * this.
     */
    private void onPlaybackFinished() {
        currentHolder.seekBar.setProgress(0);
        currentHolder.currentTimeText.setText(DateTimeUtils.formatDuration(0));
        updatePlayIcon(currentHolder.playButton);
        seekBarUpdater.setStopped(true);

        if (!audioRoutingInitialized) {
            AudioController.getInstance().init(8);
            audioRoutingInitialized = true;
        }
    }

    private Context context;

    /**
     * Uses the context stored by the constructor rather than the parent's.
     */
    public VoicemailViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(context)
                .inflate(
                        R.layout.adapter_voice_message_item,
                        parent, false);
        return new VoicemailViewHolder(view);
    }

    public void bindItem(final VoicemailViewHolder holder,
                         final int position) {


        final VoiceMailMessage message = messages.get(position);
        String callerName = VoiceMailManager
                .getInstance().resolveCallerName(message, false);

        final boolean premium = AccountManager2.getInstance().isPremiumVoiceMail();

        holder.contactNameText.setText(callerName);

        // Status 1 is shown in bold; the dots tap below moves such a message to status 2.
        if (message.getStatus() == 1) {
        holder.contactNameText.setTypeface(boldTypeface);
        } else {
            holder.contactNameText.setTypeface(regularTypeface);
        }

        // Messages from today show a short time of day; older ones show a long date in the default
        // locale.
        if (DateUtils.isToday(message.getCreated())) {
            holder.timeText.setText(DateFormat
                    .getTimeInstance(DateFormat.SHORT).format(message
                            .getCreated()));
        } else {
            final DateFormat dayFormatter = DateFormat
                    .getDateInstance(DateFormat.LONG, Locale
                            .getDefault());
            holder.timeText.setText(dayFormatter.format(message
                    .getCreated()));
        }

        holder.dotsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Order matters: the holder and message are recorded before the expansion toggles
                // and the UI is reset, because onPlaybackFinished and later play taps use them.
                currentHolder = holder;
                AudioController.getInstance().releasePlayer();

                currentMessage = message;

                toggleExpanded(message.getId());

                onPlaybackFinished();
                if (message.getStatus() == 1) {
                    VoiceMailManager.getInstance().archiveEntry(message);
                    // The local status is updated at once so the rebind just below draws the name
                    // in the regular typeface.
                    message.setStatus(2);
                }

                if (AudioController.getInstance().getPlayer() != null && AudioController.getInstance()
                        .getPlayer
                        ().isPlaying()) {
                    AudioController.getInstance().getPlayer().stop();
                }
                // Rebinds every row so the previously expanded row collapses and this one opens or
                // closes in one pass.
                notifyDataSetChanged();
            }
        });

        // Re-establishes currentHolder on each bind of the expanded row, since recycling can move
        // the message to another holder.
        if (message.getId() == expandedId) {
            holder.mediaControllerLayout.setVisibility(View
                    .VISIBLE);
            currentHolder = holder;
            // Shows the message's stored length before playback starts; updateProgress replaces it
            // with the player's duration once polling runs.
            currentHolder.durationText.setText(DateTimeUtils.formatDuration(message.getLength()));
            holder.moreOptionsButton.setImageResource(R.drawable.contact_list_options_close_selector);
        } else {
            holder.mediaControllerLayout.setVisibility(View
                    .GONE);
            holder.moreOptionsButton.setImageResource(R.drawable.three_dot_horizontal);
        }

        holder.seekBar.setEnabled(true);
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar,
                                          final int progress, final boolean fromUser) {
                log("VoiceMessageListAdapter onProgressChanged " + progress);
                if (AudioController.getInstance().getPlayer() == null) return;
                // Only user drags are handled; programmatic setProgress calls from updateProgress
                // come back here with fromUser false and are ignored.
                if (!fromUser) return;

                updateProgress(holder.seekBar, holder.durationText, holder.currentTimeText);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                log("VoiceMessageListAdapter onStartTrackingTouch");
                // Refreshes once, then raises seeking so polling leaves the thumb alone during the
                // drag.
                updateProgress(holder.seekBar, holder.durationText, holder.currentTimeText);
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                log("VoiceMessageListAdapter onStopTrackingTouch");

                MediaPlayer player = AudioController.getInstance().getPlayer();
                if (player != null && player.getDuration() > 0) {
                    // The bar runs from 0 to 1000, so progress is converted to milliseconds: with
                    // progress 250 and duration 80000 ms the target is 250 * 80000 / 1000 = 20000
                    // ms. The long cast keeps the product from overflowing an int for durations
                    // over about 2147483 ms.
                    player.seekTo((int) (seekBar.getProgress() * (long) player.getDuration() / 1000));
                }
                // Cleared only after the seek, so the refresh below reads the new position.
                seeking = false;
                updateProgress(holder.seekBar, holder.durationText, holder.currentTimeText);
                updatePlayIcon(currentHolder.playButton);
            }

        });
        // Progress is kept in thousandths of the message's length.
        holder.seekBar.setMax(1000);

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Acts on currentHolder's button, not this row's, so the icon always changes on
                // the row tied to the player.
                togglePlayback(currentHolder.playButton);
            }
        });

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The voicemail source is normalised to E.164, using the US as the default region
                // for numbers without a country code.
                String sourceIdAsE164 = PhoneNumbers.formatE164(message.getSource(),
                        Locale.US.getCountry());
                CallLauncher.getInstance().callWithFallback(sourceIdAsE164, VoicemailListAdapter.this
                        .activity, "Calls");
            }
        });

        // The icon shows the current speakerphone state when bound: when the speakerphone is on,
        // the speaker_off image is shown.
        if (AudioController.getInstance().isSpeakerphoneOn()) {
            holder.speakerButton.setImageResource
                    (R.drawable.voicemail_speaker_off);
        } else {
            holder.speakerButton.setImageResource
                    (R.drawable.voicemail_speaker);
        }

        holder.speakerButton.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A true result from toggleSpeakerphone is drawn the same way as an active
                // speakerphone at bind time.
                if (AudioController.getInstance()
                        .toggleSpeakerphone()) {
                    holder.speakerButton.setImageResource(R.drawable
                            .voicemail_speaker_off);
                } else {
                    holder.speakerButton.setImageResource(R.drawable
                            .voicemail_speaker);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Deletion happens only when the dialog's first action runs; the stop and cancel
                // actions leave the message alone. The adapter's own list is not changed here.
                NavigationManager.getInstance(activity).showCustomDialog(new
                                TripleActionListener() {
                                    @Override
                                    public void onStart() {
                                        VoiceMailManager
                                                .getInstance().deleteEntry
                                                (message);

                                        AnalyticsTracker.getInstance().trackEvent("Voicemail Deleted");

                                    }

                                    @Override
                                    public void onStop() {

                                    }

									@Override
									public void onCancel() {

									}

								}, context.getResources().getString(R.string
                                .voice_mail_delete_title), context
                                .getResources().getString
                                (R.string.voice_mail_delete_question), context.getResources().getString(R.string
                                .yes), context.getResources().getString(R.string
                                .no)
                );
            }
        });

        // Sharing is offered only to premium voicemail accounts; for others the button is removed
        // from the layout.
        if (premium) {
            holder.shareButton.setVisibility(View.VISIBLE);
            holder.shareButton.setOnClickListener(new
                                                          View.OnClickListener() {
                                                              @Override
                                                              public void
                                                              onClick
                                                                      (final View
                                                                               v) {
                                                                  AnalyticsTracker.getInstance().trackEvent("Voicemail Shared");
                                                                  EventTracker.getInstance().trackEvent("Voicemail Shared");
                                                                  // Once external write permission is granted, the
                                                                  // message is handed to
                                                                  // VoiceMailManager.playVoiceMail; a denial does
                                                                  // nothing.
                                                                  PermissionManager.getInstance()
                                                                          .requestExternalWritePermission(activity,
                                                                                  156, new PermissionResultListener
                                                                                          () {
                                                                              @Override
                                                                              public void onGranted(int requestCode) {
                                                                                  VoiceMailManager.getInstance()
                                                                                          .playVoiceMail(activity,
                                                                                                  message);
                                                                              }

                                                                              @Override
                                                                              public void onDenied(int requestCode) {
                                                                              }
                                                                          });
                                                              }
                                                          });
        } else {
            holder.shareButton.setVisibility(View.GONE);
        }

    }

    // Expands the given message, or collapses it when it is already expanded
    private void toggleExpanded(int messageId) {
        // A tap on a different message moves the expansion to it, and a second tap on the same one
        // collapses it: with 7 expanded, tapping 9 gives 9, and tapping 9 again gives -1.
        if (expandedId == -1) {
            expandedId = messageId;
        } else {
            if (expandedId != messageId) {
                expandedId = messageId;
            } else {
                expandedId = -1;
            }
        }
    }

    private void togglePlayback(final ImageView playButton) {
        // With no player, a new stream of currentMessage starts and polling begins once it is
        // prepared. With a player, the button pauses or resumes it and stops or restarts the
        // polling to match.
        if (AudioController.getInstance().getPlayer() == null) {
            startPlayback();
            updatePlayIcon(playButton);
        } else {
            if (AudioController.getInstance().getPlayer().isPlaying()) {
                AudioController.getInstance().getPlayer().pause();
                seekBarUpdater.setStopped(true);
            } else {
                AudioController.getInstance().getPlayer().start();
                seekBarUpdater.setStopped(false);
                seekBarUpdater.run();
            }
            updatePlayIcon(playButton);
        }
    }

    /**
     * A null button is ignored. The pause icon appears only while the player reports it is
     * playing.
     */
    public void updatePlayIcon(final ImageView playButton) {
        if (playButton == null)
            return;

        if (AudioController.getInstance().getPlayer() != null
                && AudioController.getInstance().getPlayer().isPlaying()) {
            playButton.setImageResource(R.drawable
                    .voice_mail_pause_icon);
        } else {
            playButton.setImageResource(R.drawable
                    .voice_mail_play_icon);
        }
    }

    /**
     * Copies the player's position into the given views and returns it in milliseconds; with no
     * player or during a drag nothing is touched and 0 is returned.
     */
    private int updateProgress(SeekBar seekBar, TextView durationTimeTextView, TextView currentTimeTextView) {
        log("VoiceMessageListAdapter setProgress");

        MediaPlayer player = AudioController.getInstance().getPlayer();
        if (player == null)
            return 0;

        if (seeking)
            return 0;

        int currentPositionMillis = player.getCurrentPosition();
        int durationMillis = player.getDuration();

        // the seek bar runs from 0 to 1000
        if (seekBar != null && durationMillis > 0) {
            // For a position of 30000 ms in a 120000 ms message the bar is set to 30000 * 1000 /
            // 120000 = 250. A zero duration leaves the bar as it is, which avoids dividing by
            // zero.
            seekBar.setProgress((int) (currentPositionMillis * 1000L / durationMillis));
        }

        if (durationTimeTextView != null) {
            durationTimeTextView.setText(DateTimeUtils.formatDuration(durationMillis));
        }

        if (currentTimeTextView != null) {
            currentTimeTextView.setText(DateTimeUtils.formatDuration(currentPositionMillis));
        }

        return currentPositionMillis;
    }

    @Override
    public int getItemCount() {
        if (messages != null) {
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Self-rescheduling poller: each run refreshes currentHolder's views, then posts itself again
     * after 200 ms unless stopped.
     */
    private class SeekBarUpdater implements Runnable {

        /**
         * Volatile so a stop written by setStopped is seen by the next run.
         */
        private volatile boolean stopped = false;

        @Override
        public void run() {
            if (AudioController.getInstance().getPlayer() != null) {
                updateProgress(currentHolder.seekBar, currentHolder.durationText,
                        currentHolder.currentTimeText);
            }
            if (!stopped) {
                handler.postDelayed(this, 200);
            }
            log("SeekBarRunnable  running");
        }

        public void setStopped(boolean stop) {
            stopped = stop;
            log("SeekBarRunnable  set stop = " + stop);
        }
    }

    /**
     * Bound to the main looper so the reposted updater touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void log(String message) {
        LogManager.getInstance().logEntry(3, -1, "VoiceMessageListAdapter", message);
    }
}
