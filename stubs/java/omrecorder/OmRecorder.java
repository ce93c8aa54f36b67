// Stand-in for OmRecorder (omrecorder.*), which no registry serves: records with android.media.AudioRecord into a WAV file.
package omrecorder;

import java.io.File;

public final class OmRecorder {
    private OmRecorder() {
    }

    /** A recorder writing a PCM WAV file (RIFF header filled in when recording stops). */
    public static Recorder wav(PullTransport transport, File file) {
        return new WavRecorder(transport, file);
    }
}
