// Stand-in for OmRecorder (omrecorder.*), which no registry serves: records with android.media.AudioRecord into a WAV file.
package omrecorder;

/** How to record: audio source, PCM encoding, channel mask and sample rate (android.media constants). */
public abstract class AudioRecordConfig {
    final int audioSource;
    final int audioEncoding;
    final int channelPositionMask;
    final int frequency;

    AudioRecordConfig(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
        this.audioSource = audioSource;
        this.audioEncoding = audioEncoding;
        this.channelPositionMask = channelPositionMask;
        this.frequency = frequency;
    }

    int channels() {
        return channelPositionMask == android.media.AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    int bitsPerSample() {
        return audioEncoding == android.media.AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    public static class Default extends AudioRecordConfig {
        public Default(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
            super(audioSource, audioEncoding, channelPositionMask, frequency);
        }
    }
}
