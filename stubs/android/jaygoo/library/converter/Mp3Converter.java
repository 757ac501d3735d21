// Stand-in for jaygoo.library.converter.Mp3Converter (com.github.Jay-Goo:Mp3Converter, JitPack only,
// native LAME): encodes a raw 16-bit little-endian PCM file to MP3 with de.sciss:jump3r (pure-Java LAME).
package jaygoo.library.converter;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class Mp3Converter {

    private static final String TAG = "Mp3Converter";

    private static int sampleRate;
    private static int channels;
    private static int channelMode;
    private static int bitRate;
    private static int lameQuality;

    private static volatile long convertBytes;

    /**
     * Keeps the settings for the next conversions. {@code mode} is LAME's channel mode
     * (0 stereo, 1 joint stereo, 2 dual channel, 3 mono); a mono input is always encoded as mono.
     * {@code quality} is LAME's 0 (best) .. 9 (fastest). The MP3 keeps the input sample rate, so
     * {@code outSampleRate} is expected to equal {@code inSampleRate}.
     */
    public static void init(int inSampleRate, int channel, int mode, int outSampleRate, int outBitRate, int quality) {
        sampleRate = inSampleRate;
        channels = channel;
        channelMode = channel == 1 ? LameEncoder.CHANNEL_MODE_MONO : mode;
        bitRate = outBitRate;
        lameQuality = quality;
    }

    /**
     * Encodes the whole PCM file into {@code mp3Path} before returning. On success
     * {@link #getConvertBytes()} is -1; on failure it keeps the number of PCM bytes read.
     */
    public static void convertMp3(String inputPcmPath, String mp3Path) {
        convertBytes = 0;
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        LameEncoder encoder = new LameEncoder(format, bitRate, channelMode, lameQuality, false);
        try (InputStream in = new FileInputStream(inputPcmPath);
             OutputStream out = new FileOutputStream(mp3Path)) {
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            int read;
            while ((read = readFully(in, pcm)) > 0) {
                out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                convertBytes += read;
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            convertBytes = -1;
        } catch (IOException e) {
            Log.e(TAG, "Can't convert " + inputPcmPath, e);
        } finally {
            encoder.close();
        }
    }

    /** PCM bytes converted so far, or -1 once a conversion has finished. */
    public static long getConvertBytes() {
        return convertBytes;
    }

    // Fills the buffer unless the stream ends, so only the last chunk can be short.
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int read;
        while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) > 0) {
            total += read;
        }
        return total;
    }
}
