/*
 * Lets the user record a short voice greeting into a WAV file in the user folder, play it back
 * locally, and upload it as the account's custom greeting, while also showing and playing the
 * greeting currently assigned to the default contact. Creating the view binds the widgets, starts
 * two independent server lookups (default contact, then its greeting; the full greeting list, then
 * the id of the one named "Primo custom greeting"), and asks for audio, write and read permissions
 * in a chain. Both players go through the shared AudioController player, and two Runnables posted
 * on a main-looper Handler poll that player to move the seek bars until their stop flag is set.
 * Upload base64-encodes the file and either updates the known custom greeting or creates a new
 * one, then assigns it to the default contact and reloads everything. Click handlers and async
 * callbacks both read and flip the boolean state fields, so each toggle depends on those flags
 * matching the icons.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.service.ApiRequestManager;
import com.ba.mobile.android.primo.api.service.RequestListener;
import com.ba.mobile.android.primo.api.model.VoiceData;
import com.ba.mobile.android.primo.api.response.ContactCustomFields;
import com.ba.mobile.android.primo.api.response.ContactListResponse;
import com.ba.mobile.android.primo.api.response.GreetingListResponse;
import com.ba.mobile.android.primo.callback.CompletionListener;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.AudioController;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.ba.mobile.android.primo.permission.PermissionResultListener;
import com.ba.mobile.android.primo.prefs.FileManager;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.google.gson.Gson;
import com.primo.mobile.android.app.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import omrecorder.AudioChunk;
import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

public class VoiceMailGreetingFragment extends BaseFragment implements MarkerListener {

    private ImageView audioPlayButton;
    private ImageView audioSpeakerButton;
    private ImageView recordButton;
    private ImageView greetingPlayButton;
    private ImageView audioShareButton;
    private RelativeLayout playerLayout;
    private LinearLayout playGreetingLayout;

    private TextView totalTimeText;
    private TextView dayText;
    private TextView madeTimeText;
    private TextView durationText;
    private TextView recordingTimeText;
    private TextView greetingNameText;

    /**
     * Fixed path inside the user folder, built when the fragment is constructed. onDestroyView
     * deletes this file, so a recording that was not uploaded does not survive leaving the screen.
     */
    private String greetingFilePath = FileManager.getUserFolder(PrimoApplication.getInstance()) + File.separator + "greetings.wav";
    /**
     * Checked with exists() at click time and in refreshGreetingState, so the local play and
     * upload buttons follow whether the recorder has produced this file.
     */
    private File greetingFile = new File(greetingFilePath);

    private Recorder recorder;
    private CountDownTimer recordingTimer;
    private ProgressBar progressBar;
    private SeekBar greetingSeekBar;
    private SeekBar recordingSeekBar;
    private Button uploadButton;

    /**
     * The same instances are reused for every playback so that handler.removeCallbacks in
     * onDestroy can find and drop any pending post.
     */
    private GreetingSeekRunnable greetingSeekRunnable = new GreetingSeekRunnable();
    private RecordingSeekRunnable recordingSeekRunnable = new RecordingSeekRunnable();
    /**
     * Bound to the main looper, so the seek runnables touch the views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver networkReceiver;

    /**
     * Stays null until fetchGreetings succeeds; while it is null, refreshGreetingState disables
     * and dims the server-greeting play and share buttons.
     */
    private VoiceData greeting = null;

    /**
     * True means the next record click starts recording; each click flips it after calling
     * setRecording with the old value.
     */
    boolean isReadyToRecord = true;
    /**
     * Playback flag for the server greeting player; true means the next click starts playback.
     */
    boolean isPlaybackStopped = true;
    /**
     * Playback flag for the locally recorded file, handled the same way as isPlaybackStopped but
     * by the greeting play button.
     */
    boolean isGreetingStopped = true;
    /**
     * Stays 0 until loadCustomGreetingId finds a greeting with the custom name; uploadGreeting
     * updates that greeting when this is above 0 and creates a new one otherwise.
     */
    private long greetingId;
    /**
     * Id of the first contact returned by the default-contact query; the uploaded greeting is
     * assigned to it.
     */
    private long contactId;

    public static VoiceMailGreetingFragment newInstance() {
        VoiceMailGreetingFragment fragment = new VoiceMailGreetingFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice_mail_greeting, container, false);
        bindViews(view);
        setHasOptionsMenu(true);
        setActionBarTitle(getString(R.string.title_vm_greetings));
        // Starts the async server lookups before the permission chain runs, so greeting data can
        // arrive whatever the user answers.
        loadGreetingData();
        requestPermissions();
        AudioController.getInstance().init(8);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so connectivity changes only restyle the
        // screen while it is started; the call after registration picks up any change made while
        // stopped.
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(networkReceiver, filter);
        updateFeatureState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(networkReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(networkReceiver);
        }
        // Releases the shared player so neither greeting keeps playing once the screen is no
        // longer visible.
        if(AudioController.getInstance().getPlayer() !=null){
            AudioController.getInstance().releasePlayer();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recording still in progress is stopped first, which cancels its timer and finalises
        // the recorder before the file is deleted below.
        if (!isReadyToRecord) {
            setRecording(false);
            isReadyToRecord = true;
        }
        File f = new File(greetingFilePath);
        if (f.exists()) {
            f.delete();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the stop flags keeps a runnable that is mid-run from posting itself again, and
        // removeCallbacks drops any post already queued; together they end both polling loops.
        if (greetingSeekRunnable != null) {
            greetingSeekRunnable.setStopRequested(true);
        }
        if (recordingSeekRunnable != null) {
            recordingSeekRunnable.setStopRequested(true);
        }
        if (handler != null) {
            handler.removeCallbacks(greetingSeekRunnable);
            handler.removeCallbacks(recordingSeekRunnable);
        }
    }

    protected void bindViews(View parent) {

        // Views are looked up only from a non-null parent; the click handlers below capture the
        // fields, not the parent.
        if(parent!=null) {

            playGreetingLayout= parent.findViewById(R.id.play_greeting_layout);
            playerLayout= parent.findViewById(R.id.layout_player);
            audioPlayButton = parent.findViewById(R.id.audio_button_play);
            audioShareButton= parent.findViewById(R.id.audio_button_share);
            audioSpeakerButton = parent.findViewById(R.id.audio_button_speaker);
            uploadButton = parent.findViewById(R.id.button_upload);
            greetingPlayButton = parent.findViewById(R.id.button_play);
            recordButton = parent.findViewById(R.id.button_record);
            greetingSeekBar = parent.findViewById(R.id.greeting_seekbar);
            recordingSeekBar = parent.findViewById(R.id.recoding_seekbar);
            // Both bars use a 0–1000 range, so updateSeekProgress writes progress in thousandths
            // of the track length.
            greetingSeekBar.setMax(1000);
            recordingSeekBar.setMax(1000);
            durationText = parent.findViewById(R.id.duration_time);
            madeTimeText = parent.findViewById(R.id.made_time_text);
            dayText = parent.findViewById(R.id.day_text);
            greetingNameText= parent.findViewById(R.id.greeting_name_txt);
            totalTimeText = parent.findViewById(R.id.total_time);
            progressBar = parent.findViewById(R.id.progress_bar);
            TextView allContactText = parent.findViewById(R.id.all_contact_txt);
            recordingTimeText = parent.findViewById(R.id.recording_time_txt);
            // Hidden until setRecording shows the countdown.
            recordingTimeText.setVisibility(View.INVISIBLE);


            allContactText.setTypeface(primaryTypeface);
            durationText.setTypeface(primaryTypeface);
            madeTimeText.setTypeface(primaryTypeface);
            dayText.setTypeface(primaryTypeface);
            greetingNameText.setTypeface(primaryTypeface);
            totalTimeText.setTypeface(primaryTypeface);
            recordingTimeText.setTypeface(primaryTypeface);

            // The icon is set from the flag before the toggle: with isPlaybackStopped true the
            // pause icon appears and playback starts, and the flag becomes false so the next click
            // takes the stop branch.
            audioPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaybackStopped) {
                       if(audioPlayButton!=null) audioPlayButton.setImageResource(R.drawable.voice_mail_pause_icon);
                    } else {
                        if(audioPlayButton!=null) audioPlayButton.setImageResource(R.drawable.voice_mail_play_icon);
                    }

                    toggleGreetingPlayback(isPlaybackStopped);
                    isPlaybackStopped = !isPlaybackStopped;
                }
            });

            // The analytics event is sent before the isAdded check, so it is recorded even when
            // the fragment is detached. A denied write permission does nothing.
            audioShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().trackEvent("Voicemail - Greeting Shared");

                    if(!isAdded()) return;

                    PermissionManager.getInstance().requestExternalWritePermission(getActivity(), 156, new PermissionResultListener() {
                        @Override
                        public void onDenied(int requestCode) {
                        }

                        @Override
                        public void onGranted(int requestCode) {
                            if(!isAdded()) return;
                            VoiceMailManager.getInstance().playGreeting(getActivity(), greeting);
                        }
                    });
                }
            });

            audioSpeakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon follows the boolean toggleSpeakerphone returns: true shows the
                    // speaker-off drawable, false the speaker drawable.
                    if (AudioController.getInstance().toggleSpeakerphone()) {
                        audioSpeakerButton.setImageResource(R.drawable.voicemail_speaker_off);
                    } else {
                        audioSpeakerButton.setImageResource(R.drawable.voicemail_speaker);
                    }
                }
            });

            // The first click (isReadyToRecord true) switches to the recording icon and starts
            // recording; the next one restores the record icon and refreshes button states before
            // setRecording(false) stops the recorder. The countdown timer's onFinish also arrives
            // here through performClick.
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReadyToRecord) {
                        AnalyticsTracker.getInstance().trackEvent("Voicemail - Greeting Recorded");
                        if (recordButton != null) {
                            recordButton.setImageResource(R.drawable.voicemail_recording_icon);
                        }

                    } else {

                        if (recordButton != null) {
                            recordButton.setImageResource(R.drawable.voicemail_record_icon);
                        }
                        refreshGreetingState();
                    }
                    setRecording(isReadyToRecord);
                    isReadyToRecord = !isReadyToRecord;
                }
            });

            greetingPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback and the flag flip only happen when the recorded file exists;
                    // otherwise a toast is shown and isGreetingStopped is left unchanged.
                    if (greetingFile.exists()) {
                        if (isGreetingStopped) {
                            if (greetingPlayButton != null) {
                                greetingPlayButton.setImageResource(R.drawable.greeting_play_sel_icon);
                            }
                        } else {
                            if (greetingPlayButton != null) {
                                greetingPlayButton.setImageResource(R.drawable.greeting_play_icon);
                            }
                        }
                        toggleRecordingPlayback(isGreetingStopped);
                        isGreetingStopped = !isGreetingStopped;
                    } else {

                        Toast.makeText(getActivity(), getResources().getString(R.string.chat_txt_err_open_file), Toast.LENGTH_SHORT).show();

                    }

                }
            });

            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Existence is checked again at click time, because the file can be missing
                    // even while the button looks enabled.
                    if (greetingFile.exists()) {
                        AnalyticsTracker.getInstance().trackEvent("Voicemail - Greeting Uploaded");
                        uploadGreeting();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.chat_txt_err_open_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Sets the initial enabled and dimmed state; on a first view greeting is still null
            // here, so the server-greeting controls start disabled until fetchGreetings fills it
            // in.
            updateFeatureState();
            refreshGreetingState();

        }
    }

    /**
     * Two independent halves: the first reflects whether a server greeting is known, the second
     * whether a local recording file exists. Disabled controls are dimmed to 40% alpha.
     */
    private void refreshGreetingState(){
        if (greeting != null) {
            audioPlayButton.setEnabled(true);
            audioShareButton.setEnabled(true);
            audioPlayButton.setAlpha(1);
            audioShareButton.setAlpha(1);
            durationText.setText(DateTimeUtils.formatDuration(greeting.getDuration()));
            greetingNameText.setText(greeting.getName());
            long madeTime = greeting.getLastUpdateTime();
            // lastUpdateTime is passed as epoch milliseconds; "EEEE" gives the full weekday name
            // and the second line a short locale time, such as Tuesday and 3:45 PM.
            dayText.setText(DateFormat.format("EEEE", madeTime));
            madeTimeText.setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(madeTime));
        }else {
            audioPlayButton.setEnabled(false);
            audioShareButton.setEnabled(false);
            audioPlayButton.setAlpha(0.4f);
            audioShareButton.setAlpha(0.4f);
        }

        if (!greetingFile.exists()) {
            greetingPlayButton.setEnabled(false);
            uploadButton.setEnabled(false);
            greetingPlayButton.setAlpha(0.4f);
            uploadButton.setAlpha(0.4f);
        } else {
            greetingPlayButton.setEnabled(true);
            uploadButton.setEnabled(true);
            uploadButton.setAlpha(1);
            greetingPlayButton.setAlpha(1);
        }
    }

    /**
     * Returns early when detached, because the view fields may not be usable and the network
     * receiver can call it at any time. Offline, both layouts are disabled and dimmed to 40%
     * alpha.
     */
    private void updateFeatureState() {
        if(!isAdded()) return;

        boolean hasConnectivity =  NetworkUtils.checkConnectivity("VoiceMailGreetingsFragment");
        playGreetingLayout.setEnabled(hasConnectivity);
        playerLayout.setEnabled(hasConnectivity);

        if(hasConnectivity) {
            playGreetingLayout.setAlpha(1f);
            playerLayout.setAlpha(1f);
        } else {
            playGreetingLayout.setAlpha(0.4f);
            playerLayout.setAlpha(0.4f);
        }
    }

    private void startGreetingPlayback() {
        // Does nothing without a greeting or its data URL; the click handler still flips
        // isPlaybackStopped in that case.
        if (greeting != null && greeting.getDataUrl() != null) {
            AudioController.getInstance().playGreetings(greeting.getDataUrl(), new CompletionListener() {
                @Override
                public void onComplete() {
                    greetingSeekBar.setProgress(0);
                    greetingSeekRunnable.setStopRequested(true);
                    // While playing, isPlaybackStopped is false, so this call takes the stop
                    // branch: it resets the icon, stops polling and releases the player. Forcing
                    // the flag to true then lets the next click start playback again.
                    toggleGreetingPlayback(isPlaybackStopped);
                    isPlaybackStopped = true;
                }
            }, new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The player starts only once it is prepared; calling run() directly updates
                    // the bar at once and then reposts every 200 ms until the flag is set.
                    mp.start();
                    greetingSeekRunnable.setStopRequested(false);
                    greetingSeekRunnable.run();
                }
            });
        }
    }

    /**
     * Same sequence as startGreetingPlayback, but for the local file: the seek bar and the
     * elapsed-time text are refreshed every 50 ms.
     */
    private void startRecordingPlayback() {
        AudioController.getInstance().playFile(greetingFilePath, new CompletionListener() {
            @Override
            public void onComplete() {
                recordingSeekBar.setProgress(0);
                recordingSeekRunnable.setStopRequested(true);
                // isGreetingStopped is false during playback, so this stops and releases the
                // player before the flag is reset to true for the next click.
                toggleRecordingPlayback(isGreetingStopped);
                isGreetingStopped = true;
            }
        }, new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                recordingSeekRunnable.setStopRequested(false);
                recordingSeekRunnable.run();
            }
        });
    }

    // Microphone source, 16-bit PCM, mono, 44.1 kHz
    private PullableSource createRecorderConfig() {
        return new PullableSource.Default(new AudioRecordConfig.Default(1, 2, 16, 44100));
    }


    /**
     * true builds a fresh WAV recorder for greetingFilePath and starts a countdown; false assumes
     * a previous true call created the recorder and timer, which the isReadyToRecord flag in the
     * callers guarantees.
     */
    private void setRecording(boolean isRecording) {
        if (isRecording) {
            recorder = OmRecorder.wav(new PullTransport.Default(
                            createRecorderConfig(),
                            new PullTransport.OnAudioChunkPulledListener() {
                                @Override
                                public void onAudioChunkPulled(AudioChunk chunk) {

                                }
                            }),
                    new File(greetingFilePath));

            recorder.startRecording();

            // Recording stops automatically after 30 seconds
            recordingTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, truncated: 12,400 ms remaining shows 12.
                    recordingTimeText.setText(getString(R.string.greeting_seconds_remaining, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // The auto-stop goes through the record button's click handler, so the icon,
                    // the isReadyToRecord flip and the button refresh match a manual stop.
                    recordButton.performClick();
                    recordingTimeText.setVisibility(View.INVISIBLE);
                }
            }.start();
            recordingTimeText.setVisibility(View.VISIBLE);
        } else {
            recordingTimer.cancel();
            recordingTimeText.setVisibility(View.INVISIBLE);
            // A failure to finalise the recording is only printed; the UI still behaves as if
            // recording stopped.
            try {
                recorder.stopRecording();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true starts streaming the server greeting; false resets the play icon, ends seek polling and
     * releases the shared player.
     */
    private void toggleGreetingPlayback(boolean play) {
        if (play) {
            startGreetingPlayback();
        } else {
            if (audioPlayButton != null) {
                audioPlayButton.setImageResource(R.drawable.voice_mail_play_icon);
            }
            greetingSeekRunnable.setStopRequested(true);
            stopPlayer();
        }
    }

    /**
     * Both toggles share this, so stopping either player releases whatever player AudioController
     * currently holds.
     */
    private void stopPlayer() {
        AudioController.getInstance().releasePlayer();
    }

    private void toggleRecordingPlayback(boolean play) {
        if (play) {
            startRecordingPlayback();
        } else {
            if (greetingPlayButton != null) {
                greetingPlayButton.setImageResource(R.drawable.greeting_play_icon);
            }
            recordingSeekRunnable.setStopRequested(true);
            stopPlayer();
        }
    }

    /**
     * Only the first greeting in the response is used; the loop breaks after one item. Parse
     * failures are logged and request errors ignored, so greeting keeps its previous value.
     */
    private void fetchGreetings(Long id) {

        ApiRequestManager.getInstance().queryGreetings(new RequestListener() {
            @Override
            public void onSuccess(String data) {
                GreetingListResponse response;
                try {
                    response = new Gson().fromJson(data, GreetingListResponse.class);
                } catch (Exception e) {
                    LogManager.getInstance().logWithError(1, "VoiceMailGreetingsFragment", "queryGreetings:Gson().fromJson", e);
                    response = null;
                }
                if (response != null) {
                    if (response.getGreetings() != null && !response.getGreetings().isEmpty()) {
                        for (VoiceData item : response.getGreetings()) {
                            greeting = item;
                            refreshGreetingState();
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        }, id);
    }

    /**
     * Only the first contact is used: its id is kept for later assignment and its greeting id is
     * passed to fetchGreetings, chaining the two requests.
     */
    private void loadDefaultContact(){
        ApiRequestManager.getInstance().queryDefaultContact(new RequestListener() {
            @Override
            public void onSuccess(String data) {
                ContactListResponse response;
                try {
                    response = new Gson().fromJson(data, ContactListResponse.class);
                } catch (Exception e) {
                    LogManager.getInstance().logWithError(1, "VoiceMailGreetingsFragment", "loadDefaultContact:Gson().fromJson", e);
                    response = null;
                }
                if (response != null) {
                    if (response.getContacts() != null && !response.getContacts().isEmpty()) {
                        contactId = response.getContacts().get(0).id;
                        fetchGreetings(response.getContacts().get(0).greetingId);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message)  {}
        });
    }

    /**
     * Runs the two requests independently, so either can finish first; it is called again after a
     * successful assignment to show the new greeting and id.
     */
    private void loadGreetingData(){
        loadDefaultContact();
        loadCustomGreetingId();
    }


    /**
     * Queries with no id and takes the first greeting whose name matches the custom name without
     * regard to case. With no match greetingId keeps its previous value, 0 at first, which makes
     * the next upload create a new greeting.
     */
    private void loadCustomGreetingId(){
        ApiRequestManager.getInstance().queryGreetings(new RequestListener() {
            @Override
            public void onSuccess(String data) {
                GreetingListResponse response;
                try {
                    response = new Gson().fromJson(data, GreetingListResponse.class);
                } catch (Exception e) {
                    LogManager.getInstance().logWithError(1, "VoiceMailGreetingsFragment", "queryGreetings:Gson().fromJson", e);
                    response = null;
                }
                if (response != null) {
                    if (response.getGreetings() != null && !response.getGreetings().isEmpty()) {
                        for (VoiceData item : response.getGreetings()) {
                            if("Primo custom greeting".equalsIgnoreCase(item.getName())){
                               greetingId = item.getId();
                               break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        },null);
    }

    /**
     * The whole file is read into memory and encoded with Base64.DEFAULT, which inserts line
     * breaks. If reading or encoding fails, the error is logged and no request is sent.
     */
    private void uploadGreeting() {
        setProgressVisibility(View.VISIBLE);
        String encode = null;
        try {
            File f = new File(greetingFilePath);
            byte[] content = FileUtils.readFileToByteArray(f);
            encode = Base64.encodeToString(content, Base64.DEFAULT);
        } catch (Exception e) {
            LogManager.getInstance().logWithError(1, "VoiceMailGreetingsFragment", "encoding gretting !!!", e);
        }

        if (encode == null) {
            return;
        }

        // This name matches what loadCustomGreetingId searches for, so once the greeting is
        // created, later loads find its id and later uploads update it instead of creating
        // another.
        VoiceData voiceData = new VoiceData("Primo custom greeting", encode);

        if(greetingId>0){
            voiceData.setId(greetingId);

            // On success the existing greeting is assigned to the default contact; on error the
            // progress bar is hidden and no toast is shown.
            ApiRequestManager.getInstance().updateGreetingData(new RequestListener() {
                @Override
                public void onSuccess(String data) {
                    assignGreetingToContact(greetingId, contactId);
                    setProgressVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(int errorCode, String message) {
                    setProgressVisibility(View.INVISIBLE);
                }
            }, voiceData);
        }else {

            ApiRequestManager.getInstance().createGreeting(new RequestListener() {
                @Override
                public void onSuccess(String data) {

                    ContactCustomFields response;
                    try {
                        response = new Gson().fromJson(data, ContactCustomFields.class);
                    } catch (Exception e) {
                        LogManager.getInstance().logWithError(1, "VoiceMailGreetingsFragment", "createGreeting:Gson().fromJson", e);
                        response = null;
                    }
                    if (response != null) {
                        if (response.getGreetingId() != null) {
                            LogManager.getInstance().logWithError(3, "VoiceMailGreetingsFragment", "GREETING IS UPLOADED ", null);
                            try {
                                // The created greeting's id comes back as a string, e.g. "1234"
                                // becomes 1234L; a non-numeric value is logged and the assignment
                                // is skipped.
                                long newGreetingId = Long.valueOf(response.getGreetingId());
                                assignGreetingToContact(newGreetingId, contactId);
                            } catch (NumberFormatException e) {
                                LogManager.getInstance().logWithError(1, "VoiceMailGreetingsFragment", "createGreeting ", e);
                            }
                        }
                    }

                    // Hidden here even after assignGreetingToContact has shown it again for its
                    // own request.
                    setProgressVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(int errorCode, String message) {
                    setProgressVisibility(View.INVISIBLE);
                    if(isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.api_err_toast_server_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }, voiceData);
        }
    }

    /**
     * The parameters shadow the fields of the same names. On success a toast is shown and
     * loadGreetingData refreshes the player with the newly assigned greeting.
     */
    private void assignGreetingToContact(long greetingId, long contactId) {
        setProgressVisibility(View.VISIBLE);
        ApiRequestManager.getInstance().updateContactGreeting(new RequestListener() {
                    @Override
                    public void onSuccess(String data) {
                        setProgressVisibility(View.INVISIBLE);
                        if(isAdded()) {
                            Toast.makeText(getActivity(),getString(R.string.greeting_changed_txt), Toast.LENGTH_LONG).show();
                        }
                        loadGreetingData();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        setProgressVisibility(View.INVISIBLE);
                        if(isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.api_err_toast_server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                contactId, greetingId);
    }

    private void setProgressVisibility(int visibility){
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
            // Brought to the front so the spinner draws above the sibling views while a request
            // runs.
            if(visibility==View.VISIBLE) progressBar.bringToFront();
        }
    }

    /**
     * Permissions are requested one after another: record audio, then external write, then
     * external read. Any denial leaves the screen and shows a toast if still attached; the final
     * grant needs no action.
     */
    private void requestPermissions() {

        PermissionManager.getInstance().requestRecordAudioPermission(getActivity(), 158, new PermissionResultListener() {
            @Override
            public void onDenied(int requestCode) {
                navigateBack();
                if(isAdded()) {
                    Toast.makeText(getActivity(), getString(R.string.greeting_permission_missing_txt), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGranted(int requestCode) {

                PermissionManager.getInstance().requestExternalWritePermission(getActivity(), 156, new PermissionResultListener() {
                    @Override
                    public void onDenied(int requestCode) {
                        navigateBack();
                        if(isAdded()) {
                            Toast.makeText(getActivity(), getString(R.string.greeting_permission_missing_txt), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onGranted(int requestCode) {
                        PermissionManager.getInstance().requestExternalReadPermission(getActivity(), 157, new PermissionResultListener() {
                            @Override
                            public void onDenied(int requestCode) {
                                navigateBack();
                                if(isAdded()) {
                                    Toast.makeText(getActivity(), getString(R.string.greeting_permission_missing_txt), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onGranted(int requestCode) {

                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Re-evaluates connectivity whenever the app's local network-state broadcast arrives.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                updateFeatureState();
            }
        }
    }

    /**
     * Reads the shared player's position and duration; e.g. position 15,000 ms of 60,000 ms gives
     * progress 1000 × 15000 / 60000 = 250. The long multiplier keeps 1000 × position from
     * overflowing int past 2,147,483 ms, and duration > 0 avoids division by zero.
     */
    private void updateSeekProgress(SeekBar seekBar, TextView textView) {
        logInfo("VoiceMailGreetingsFragment", " setProgress");

        if (AudioController.getInstance().getPlayer() == null) return;

        int position = AudioController.getInstance().getPlayer().getCurrentPosition();
        int duration = AudioController.getInstance().getPlayer().getDuration();

        if (seekBar != null && duration > 0) {
            seekBar.setProgress((int) (1000L * position / duration));
        }

        if (textView != null) {
            textView.setText(DateTimeUtils.formatDuration(position));
        }
    }

    /**
     * Polls every 200 ms: each run updates the greeting bar and reposts itself until stopRequested
     * is true. onPrepared clears the flag and calls run to start a new loop.
     */
    private class GreetingSeekRunnable implements Runnable {

        /**
         * Read at the end of each run; setting it only stops reposting, so at most one more queued
         * run may still execute.
         */
        private boolean stopRequested = false;

        @Override
        public void run() {
            if (AudioController.getInstance().getPlayer() != null) {
                updateSeekProgress(greetingSeekBar, null);
            }
            if (!stopRequested) handler.postDelayed(this, 200);
            logInfo("VoiceMailGreetingsFragment", "SeekBarRunnable  running");
        }

        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
            logInfo("VoiceMailGreetingsFragment", "SeekBarRunnable  set stop = " + stopRequested);
        }
    }

    /**
     * Same loop as GreetingSeekRunnable but every 50 ms, and it also writes the elapsed time into
     * totalTimeText.
     */
    private class RecordingSeekRunnable implements Runnable {

        /**
         * Once set to true, reposting stops at the next run; startRecordingPlayback clears it
         * again when the player is prepared.
         */
        private boolean stopRequested = false;

        @Override
        public void run() {
            if (AudioController.getInstance().getPlayer() != null) {
                updateSeekProgress(recordingSeekBar, totalTimeText);
            }

            if (!stopRequested) handler.postDelayed(this, 50);
            logInfo("VoiceMailGreetingsFragment", "SeekBarRunnable  running");
        }

        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
            logInfo("VoiceMailGreetingsFragment", "SeekBarRunnable  set stop = " + stopRequested);
        }
    }

}
