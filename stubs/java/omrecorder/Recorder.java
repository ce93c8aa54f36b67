// Stand-in for OmRecorder (omrecorder.*), which no registry serves: records with android.media.AudioRecord into a WAV file.
package omrecorder;

import java.io.IOException;

/** Records on a background thread from startRecording until stopRecording. */
public interface Recorder {
    /**
     * OmRecorder's pauseRecording and resumeRecording are absent.
     */
    void startRecording();

    void stopRecording() throws IOException;
}
