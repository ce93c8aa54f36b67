// Stand-in for OmRecorder (omrecorder.*), which no registry serves: records with android.media.AudioRecord into a WAV file.
package omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

/** Pulls buffers from the source until stopped, writes them out and hands each to the listener. */
public abstract class PullTransport {

    public interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk chunk);
    }

    final PullableSource source;
    private final OnAudioChunkPulledListener listener;
    private volatile boolean pulling;

    PullTransport(PullableSource source, OnAudioChunkPulledListener listener) {
        this.source = source;
        this.listener = listener;
    }

    /** Records into out until stop() is called; runs on the caller's thread. */
    void start(OutputStream out) throws IOException {
        AudioRecordConfig c = source.config;
        int bufferSize = AudioRecord.getMinBufferSize(c.frequency, c.channelPositionMask, c.audioEncoding);
        if (bufferSize <= 0) {
            bufferSize = c.frequency * c.channels() * c.bitsPerSample() / 8 / 10;
        }
        AudioRecord record = new AudioRecord(c.audioSource, c.frequency, c.channelPositionMask, c.audioEncoding, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("AudioRecord could not be initialized");
        }
        pulling = true;
        record.startRecording();
        try {
            byte[] buffer = new byte[bufferSize];
            while (pulling) {
                int n = record.read(buffer, 0, buffer.length);
                if (n > 0) {
                    out.write(buffer, 0, n);
                    if (listener != null) {
                        byte[] chunk = new byte[n];
                        System.arraycopy(buffer, 0, chunk, 0, n);
                        // The listener runs on the recording thread, whereas OmRecorder posts each
                        // chunk to the main thread.
                        listener.onAudioChunkPulled(new AudioChunk(chunk));
                    }
                } else if (n < 0) {
                    break;
                }
            }
        } finally {
            record.stop();
            record.release();
        }
    }

    void stop() {
        pulling = false;
    }

    public static class Default extends PullTransport {
        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            super(source, listener);
        }
    }
}
