// Stand-in for OmRecorder (omrecorder.*), which no registry serves: records with android.media.AudioRecord into a WAV file.
package omrecorder;

/** One buffer of recorded PCM data, handed to the chunk listener. */
public class AudioChunk {
    final byte[] data;

    AudioChunk(byte[] data) {
        this.data = data;
    }
}
