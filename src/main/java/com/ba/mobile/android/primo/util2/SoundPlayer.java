/*
 * Plays short raw-resource sounds on a background thread. A caller starts the thread, adds
 * resource ids with enqueue, and ends it with stopPlayback. run polls the queue about every 10 ms,
 * plays only the most recently queued id, discards the older ones, and releases the MediaPlayer
 * after 15 seconds without a new prepare. The queue is guarded by its own lock; the MediaPlayer
 * field has no lock and is handled inside run's loop.
 */
package com.ba.mobile.android.primo.util2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.ba.mobile.android.primo.account.LogManager;

import java.io.IOException;
import java.util.Vector;

public class SoundPlayer extends Thread {

    private Context context;
    private int resId;
    private MediaPlayer mediaPlayer;
    /**
     * volatile so that a stop set from another thread is seen by the polling loop without locking.
     */
    private volatile boolean stopRequested = false;

    /**
     * Uptime in milliseconds of the last successful create or prepare; the idle release is
     * measured from here, not from when playback ends.
     */
    private long lastPlayTime;

    private final Vector<Integer> queue = new

            Vector<Integer>(15);

    public SoundPlayer(Context context, int playResId) {
        this.context = context;
        this.resId = playResId;
    }

    public void stopPlayback() {
        stopRequested = true; // = true means stop request is on.
    }

    /**
     * Always returns true. The queue has no size limit; 15 is only the Vector's initial capacity.
     */
    public boolean enqueue(int res) {
        synchronized (queue) {

            this.queue.addElement(res);
        }

        return true;
    }

    /**
     * The first call creates the player with MediaPlayer.create, which returns it already
     * prepared. Later calls reset the existing player and reload it from the raw resource's file
     * descriptor. Any failure returns false, so play skips start.
     */
    boolean prepare(final int res) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, res);
            if (mediaPlayer == null) {
                return false;
            }

            lastPlayTime = SystemClock.uptimeMillis();

            mediaPlayer.setLooping(false);

        } else {
            try {
                // reset returns the player to its idle state, which setDataSource requires; a
                // failure is logged and loading still goes ahead.
                mediaPlayer.reset();
            } catch (IllegalStateException e) {
                LogManager.getInstance().logWithError(3, "MediaThread", "stop ex:", e);
            }

            try {
                AssetFileDescriptor file = context.getResources()
                        .openRawResourceFd(res);
                if (file == null) {
                    return false;
                }

                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.prepare();

                lastPlayTime = SystemClock.uptimeMillis();

            } catch (IOException ex) {
                LogManager.getInstance().logWithError(3, "MediaThread", "create failed:", ex);
                return false;
            } catch (IllegalArgumentException ex) {
                LogManager.getInstance().logWithError(3, "MediaThread", "create failed:", ex);
                return false;
            } catch (SecurityException ex) {
                LogManager.getInstance().logWithError(3, "MediaThread", "create failed:", ex);
                return false;
            } catch (IllegalStateException ex) {
                LogManager.getInstance().logWithError(3, "MediaThread", "create failed:", ex);
                return false;
            } catch (Resources.NotFoundException ex) {
                LogManager.getInstance().logWithError(3, "MediaThread", "create failed:", ex);
                return false;
            }
        }

        return true;
    }

    private void play(final int res) {
        if (!prepare(res)) {
            return;
        }

        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {

            LogManager.getInstance().logWithError(1, "MediaThread", e.toString(), e);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void run() {
        if (resId > 0) {
            mediaPlayer = MediaPlayer.create(context, resId);
        }

        // Each pass sleeps 10 ms, checks for a stop, takes the newest queued id, and then either
        // plays it or checks whether the player has been idle too long.
        while (!stopRequested) {

            try {
                SoundPlayer.sleep(10);
            } catch (InterruptedException ex) {
                LogManager.getInstance().logWithError(1, "MediaThread", ex.toString(), ex);
            }

            // The flag is checked again after the sleep so that a stop request releases the player
            // before the thread ends.
            if (stopRequested == true) {
                release();
                return;
            }

            Integer id = null;
            synchronized (queue) {
                int size = queue.size();
                if (queue.size() > 0) {
                    // Only the last element is played and the rest are dropped; a queue of a, b, c
                    // plays c.
                    id = queue.elementAt(size - 1);

                    queue.clear();
                }
            }

            if (id != null) {
                play(id);
            } else {
                long now = SystemClock.uptimeMillis();

                // When nothing is queued and more than 15000 ms have passed since the last
                // prepare, the player is released. The next play then creates a new one through
                // MediaPlayer.create.
                if (mediaPlayer != null && now - lastPlayTime > 15000) {
                    release();
                }
            }
        }
    }
}
