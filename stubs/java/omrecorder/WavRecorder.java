// Stand-in for OmRecorder (omrecorder.*), which no registry serves: records with android.media.AudioRecord into a WAV file.
package omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** Writes a 44-byte WAV header, then the PCM data; the sizes in the header are set on stop. */
final class WavRecorder implements Recorder {
    private static final int HEADER_SIZE = 44;

    private final PullTransport transport;
    private final File file;
    private Thread thread;
    private volatile IOException failure;

    WavRecorder(PullTransport transport, File file) {
        this.transport = transport;
        this.file = file;
    }

    @Override
    public void startRecording() {
        failure = null;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    out.write(new byte[HEADER_SIZE]);
                    transport.start(out);
                } catch (IOException e) {
                    failure = e;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            if (failure == null) {
                                failure = e;
                            }
                        }
                    }
                }
            }
        }, "OmRecorder");
        thread.start();
    }

    @Override
    public void stopRecording() throws IOException {
        transport.stop();
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (failure != null) {
            throw failure;
        }
        writeHeader();
    }

    private void writeHeader() throws IOException {
        AudioRecordConfig c = transport.source.config;
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            long dataSize = raf.length() - HEADER_SIZE;
            int channels = c.channels();
            int bits = c.bitsPerSample();
            int byteRate = c.frequency * channels * bits / 8;
            raf.seek(0);
            raf.writeBytes("RIFF");
            writeIntLE(raf, (int) (dataSize + 36));
            raf.writeBytes("WAVE");
            raf.writeBytes("fmt ");
            writeIntLE(raf, 16);
            writeShortLE(raf, 1);
            writeShortLE(raf, channels);
            writeIntLE(raf, c.frequency);
            writeIntLE(raf, byteRate);
            writeShortLE(raf, channels * bits / 8);
            writeShortLE(raf, bits);
            raf.writeBytes("data");
            writeIntLE(raf, (int) dataSize);
        } finally {
            raf.close();
        }
    }

    private static void writeIntLE(RandomAccessFile raf, int v) throws IOException {
        raf.write(v & 0xff);
        raf.write((v >> 8) & 0xff);
        raf.write((v >> 16) & 0xff);
        raf.write((v >> 24) & 0xff);
    }

    private static void writeShortLE(RandomAccessFile raf, int v) throws IOException {
        raf.write(v & 0xff);
        raf.write((v >> 8) & 0xff);
    }
}
