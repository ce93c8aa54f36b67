// Stand-in for OmRecorder (omrecorder.*), which no registry serves: records with android.media.AudioRecord into a WAV file.
package omrecorder;

/** Where audio is pulled from: an AudioRecord built from the config. */
public abstract class PullableSource {
    final AudioRecordConfig config;

    PullableSource(AudioRecordConfig config) {
        this.config = config;
    }

    public static class Default extends PullableSource {
        public Default(AudioRecordConfig config) {
            super(config);
        }
    }
}
