/*
 * Holds the call-statistics text views and sets their visibility from the statistics preference.
 * onCreateView binds the views and creates a CallTimer. onStart shows the views when
 * UserPreferences enables statistics and hides them otherwise, then sets running; onStop clears
 * running. No text is written into the views here.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ba.mobile.android.primo.call.CallTimer;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

/**
 * An encoding Hud and debugging text view fragment
 */
public class HudFragment extends Fragment {

    private TextView encoderCallText;

    private TextView bweText;
    private TextView videoRecvText;
    private TextView videoSendText;
    private TextView audioRecvText;
    private TextView audioSendText;
    private TextView connectionText;

    /**
     * Only ever set to true, so once statistics are enabled at one onStart, later starts of the
     * same instance keep the views shown.
     */
    private boolean showHud;

    /**
     * Volatile so other threads see the flag without locking. It is true between onStart and
     * onStop in both branches.
     */
    private volatile boolean running;
    private CallTimer statsCollector;

    /**
     * empty Constructor
     */
    public HudFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hud, container, false);

        encoderCallText = (TextView) view.findViewById(R.id.encoder_stat_call);

        bweText = (TextView) view.findViewById(R.id.hud_stat_bwe);
        connectionText = (TextView) view.findViewById(R.id.hud_stat_connection);

        videoSendText = (TextView) view.findViewById(R.id.hud_stat_video_send);
        videoRecvText = (TextView) view.findViewById(R.id.hud_stat_video_recv);

        audioRecvText = (TextView) view.findViewById(R.id.hud_stat_audio_recv);
        audioSendText = (TextView) view.findViewById(R.id.hud_stat_audio_send);

        // A new CallTimer is created each time the view is created.
        statsCollector = new CallTimer();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (UserPreferences.getInstance().isStatisticsEnabled()) {
            showHud = true;
        }

        // INVISIBLE rather than GONE keeps the hidden views' space in the layout.
        if (showHud) {
            encoderCallText.setVisibility(View.VISIBLE);
            setStatsVisibility(View.VISIBLE);

            running = true;
        } else {
            encoderCallText.setVisibility(View.INVISIBLE);
            setStatsVisibility(View.INVISIBLE);

            running = true;
        }
    }

    @Override
    public void onStop() {
        running = false;
        super.onStop();
    }

    private void setStatsVisibility(int visibility) {
        bweText.setVisibility(visibility);
        connectionText.setVisibility(visibility);
        videoSendText.setVisibility(visibility);
        videoRecvText.setVisibility(visibility);
        audioSendText.setVisibility(visibility);
        audioRecvText.setVisibility(visibility);

        // The text size is reset to 8 points on every call, including when the views are being
        // hidden.
        bweText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f);
        connectionText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f);
        videoSendText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f);
        videoRecvText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f);
        audioSendText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f);
        audioRecvText.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8f);
    }
}
