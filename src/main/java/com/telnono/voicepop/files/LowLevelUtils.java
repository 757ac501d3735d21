/*
 * Static helpers for file and byte work, centred on copyFile. For an audio mime type it streams
 * the source unchanged into the destination and attaches a generated wave. For a video mime type
 * it decodes the first audio track to a temporary PCM file, feeds each decoded batch to a
 * WaveGenerator, then encodes the PCM as MP3 at the destination. Any other mime type returns only
 * the path. The remaining helpers read raw resources, open URIs as streams, split lists and
 * compare values.
 */
package com.telnono.voicepop.files;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.telnono.voicepop.utils.AudioWaveUtils;
import com.telnono.voicepop.utils.DispatchQueue;
import com.telnono.voicepop.utils.WaveGenerator;

import io.reactivex.Single;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import jaygoo.library.converter.Mp3Converter;

import timber.log.Timber;

public final class LowLevelUtils {

  /**
   * The shift count that brings the high byte of a short down into a byte in toBytes.
   */
  public static final int BYTE_OFFSET = 8; // 8 bits in a byte
  public static final String CONTENT_SCHEME = "content";
  private final DispatchQueue fileEncodingQueue = new DispatchQueue("fileEncodingQueue");
  public static final int BUFFER_SIZE = 4096;

  private LowLevelUtils() {

  }

  /**
   * Writes a 16-bit short at the given index of a buffer as a little-endian sequence of two bytes.
   */
  public static void toBytes(short singleShortValue, byte[] arr, int index) {
    // Needs two free slots from index: with a length of 4 and an index of 3 only one is left, so
    // it throws.
    if (arr.length - index < 2)
      throw new IllegalStateException("Not enough space left");
    // The cast keeps the low 8 bits, so 0x1234 stores 0x34 at index and 0x12 at index + 1.
    arr[index] = (byte) singleShortValue;
    arr[index + 1] = (byte) (singleShortValue >> BYTE_OFFSET);
  }

  public static int[] convertByteArrayToInt(byte[] input) {
    // ByteBuffer reads big-endian by default, and each group of 4 bytes becomes one int. Trailing
    // bytes that do not fill an int are dropped, so 6 input bytes give 1 int.
    IntBuffer intBuf =
        ByteBuffer.wrap(input)
            .asIntBuffer();
    int[] array = new int[intBuf.capacity()];
    intBuf.get(array);
    return array;
  }

  /**
   * Returns null on any failure. The bytes are decoded with the platform's default charset.
   */
  public static String readTextFromRawDirectory(Context context, int resourceId) {
    try (InputStream inputStream = context.getResources().openRawResource(resourceId);
         ByteArrayOutputStream byteArrayOutputStream =
             new ByteArrayOutputStream()) {

      byte[] buffer = new byte[BUFFER_SIZE];
      while (inputStream.available() > 0) {
        byteArrayOutputStream.write(buffer, 0, inputStream.read(buffer));
      }

      return byteArrayOutputStream.toString();
    } catch (Throwable e) {
      Timber.e(e, "Failed reading RAW resource %d", resourceId);
      return null;
    }
  }

  /**
   * Same as readTextFromRawDirectory but returns the raw bytes, or null on failure.
   */
  public static byte[] readBytesFromRawDirectory(Context context, int resourceId) {
    try (InputStream inputStream = context.getResources().openRawResource(resourceId);
         ByteArrayOutputStream byteArrayOutputStream =
             new ByteArrayOutputStream()) {

      byte[] buffer = new byte[BUFFER_SIZE];
      while (inputStream.available() > 0) {
        byteArrayOutputStream.write(buffer, 0, inputStream.read(buffer));
      }

      return byteArrayOutputStream.toByteArray();
    } catch (Throwable e) {
      Timber.e(e, "Failed reading RAW resource %d", resourceId);
      return null;
    }
  }

  @CheckResult
  public static Single<Pair<String, String>> copyFile(
      String fileUri,
      File destinationFile,
      Context context,
      String mime
  ) {
    return Single.fromCallable(() -> {
      // A null mime makes this throw inside the callable, so the Single fails.
      if (mime.startsWith("audio/")) {
        // copyFileUsingStream closes both streams itself.
        copyFileUsingStream(uriToInputStream(fileUri, context), new BufferedOutputStream(new FileOutputStream(destinationFile)));
        // The wave is produced without reading the copied bytes.
        String finalWave = AudioWaveUtils.generateWave();
        return new Pair<>(destinationFile.toString(), finalWave);
      } else if (mime.startsWith("video/")) {
        String finalWave = extractAudioFromVideo(context, Uri.parse(fileUri), destinationFile.toString());
        return new Pair<>(destinationFile.toString(), finalWave);
      } else {
        // Nothing is written for other mime types, so only the intended path comes back, with no
        // wave.
        return new Pair<>(destinationFile.toString(), null);
      }
    });
  }

  /**
   * Decodes to outputFilePath + ".pcm" first, converts that file to MP3 at outputFilePath, and
   * returns the wave built from the decoded bytes.
   */
  private static String extractAudioFromVideo(Context context, Uri videoUri, String outputFilePath) throws IOException {
    final float waveCoef = 3.5f;

    WaveGenerator waveGenerator = new WaveGenerator();

    MediaExtractor extractor = new MediaExtractor();
    MediaCodec dec = null;
    OutputStream os = null;
    try {
      extractor.setDataSource(context, videoUri, new HashMap<>());
      // The first audio track is decoded, wherever the video lists it.
      int audioTrack = -1;
      for (int i = 0; i < extractor.getTrackCount() && audioTrack == -1; i++) {
        if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
          audioTrack = i;
        }
      }
      MediaFormat format = extractor.getTrackFormat(audioTrack);
      extractor.selectTrack(audioTrack);

      // The decoder is picked by the track's mime type and gets no output surface or crypto. It
      // must be started before its buffers are fetched.
      dec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      dec.configure(format, null, null, 0);
      dec.start();

      // The indexes returned by the dequeue calls point into these arrays.
      ByteBuffer[] decInputBuffers = dec.getInputBuffers();
      ByteBuffer[] decOutputBuffers = dec.getOutputBuffers();
      // The PCM keeps the track's rate and channels unless the decoder reports its own.
      MediaFormat pcmFormat = format;

      // write to file
      os = new FileOutputStream(new File(outputFilePath + ".pcm"));

      // decode to PCM and write it to the temporary file
      boolean inputDone = false;
      while (true) {
        // A timeout of 0 means no wait. -1 means no input buffer is free yet; the output is still
        // drained below, which frees one.
        int inputIndex = inputDone ? -1 : dec.dequeueInputBuffer(0);

        if (inputIndex != -1) {
          ByteBuffer inputBuffer = decInputBuffers[inputIndex];

          // read the sample data into the ByteBuffer
          int size = extractor.readSampleData(inputBuffer, 0);
          // -1 means the extractor has no more samples: the decoder is told, and the loop goes on
          // until its last output.
          if (size == -1) {
            dec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
          } else {
            // Time and flags are read before advance, because advance moves the extractor to the
            // next sample.
            long presentationTimeUs = extractor.getSampleTime();
            int flags = extractor.getSampleFlags();

            extractor.advance();

            // we need to explicitly pass the presentation time
            dec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, flags);
          }
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // With a timeout of 0, codes such as try-again-later match none of the branches below, and
        // the loop simply tries again.
        int outputIndex = dec.dequeueOutputBuffer(bufferInfo, 0);

        if (outputIndex >= 0) {
          // The bytes are copied out before releaseOutputBuffer returns the buffer to the codec.
          byte[] data = new byte[bufferInfo.size];
          decOutputBuffers[outputIndex].get(data, 0, data.length);

          // Resets position and limit so the codec can refill the buffer.
          decOutputBuffers[outputIndex].clear();

          waveGenerator.addBatch(data, waveCoef);

          os.write(data);

          dec.releaseOutputBuffer(outputIndex, false);
          // The end-of-stream flag comes with the last output buffer, whose data has already been
          // written above.
          if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            break;
          }

        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          // The old array is stale after this signal, so later indexes must use the new one.
          decOutputBuffers = dec.getOutputBuffers();
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // The decoder's rate and channel count override the track format's values for the MP3
          // encoding.
          pcmFormat = dec.getOutputFormat();
        }
      }

      os.flush();
      // Closed here so the converter reads a complete file. The close in finally then repeats on
      // an already closed stream.
      os.close();

      // Both values come from pcmFormat, so the encoder matches what was actually decoded.
      int rate = pcmFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = pcmFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      Mp3Converter.init(rate, channels, 0, rate, 96, 7);
      Mp3Converter.convertMp3(outputFilePath + ".pcm", outputFilePath);

      if (Mp3Converter.getConvertBytes() != -1) {
        throw new IOException("Can't convert pcm to mp3");
      }

      // Reached only after the conversion check, so an exception leaves the .pcm file in the cache
      // folder.
      new File(outputFilePath + ".pcm").delete();

      return waveGenerator.provideFinalWave();
    } finally {
      if (os != null) {
        os.close();
      }
      if (dec != null) {
        dec.release();
      }
      // Runs on every path, so the decoder and extractor are released even when decoding throws.
      extractor.release();
    }
  }

  private static void copyFileUsingStream(InputStream is, OutputStream os) throws IOException {
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      int length;

      // The loop stops at end of stream (-1) and also on a read of 0.
      while ((length = is.read(buffer)) > 0) {
        os.write(buffer, 0, length);
      }
    } finally {
      is.close();
      os.close();
    }
  }

  public static InputStream uriToInputStream(String uriString, Context context) throws FileNotFoundException {
    InputStream inputStream;

    // Only strings starting with "content" go through the ContentResolver, and everything else is
    // treated as a file path.
    if (uriString.startsWith(CONTENT_SCHEME)) {
      Timber.d("Getting from content resolver");
      inputStream = context.getContentResolver().openInputStream(Uri.parse(uriString));
    } else {
      Timber.d("Getting from local path %s", uriString);
      String modifiedUri = uriString.replace("file://", "").replaceAll("%20", " ");
      File file = new File(modifiedUri);
      Timber.d("Created file from uri %s, exists: %s", file.getAbsolutePath(), file.exists());
      // The exists log above is only diagnostic; a missing file throws FileNotFoundException here.
      inputStream = new FileInputStream(file);
    }
    return inputStream;
  }

  public static File getFileFromUriString(String uri) {
    // Unlike uriToInputStream, this leaves %20 and other escapes in place.
    return new File(uri.replace("file://", ""));
  }

  public static byte[] getBytes(File file) throws IOException {
    try (InputStream is = new FileInputStream(file)) {
      // try-with-resources closes the stream that this overload opened.
      return getBytes(is);
    }
  }

  /**
   * Reads until -1 and leaves the stream open; the caller owns it.
   */
  public static byte[] getBytes(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[BUFFER_SIZE];
    int len;
    while ((len = is.read(buf)) != -1)
      bos.write(buf, 0, len);
    return bos.toByteArray();
  }

  /**
   * Null-safe equality: two nulls are equal, and a single null is not.
   */
  public static boolean equals(@Nullable Object a, @Nullable Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    return a.equals(b);
  }

  /**
   * A null collection gives false, and a null searchElement matches a null item.
   */
  public static <T> boolean contains(Collection<T> collection, T searchElement) {
    if (collection == null) {
      return false;
    }
    for (T item : collection) {
      if (equals(item, searchElement)) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsString(String[] collection, String searchElement) {
    if (collection == null) {
      return false;
    }
    for (String item : collection) {
      if (equals(item, searchElement)) {
        return true;
      }
    }
    return false;
  }


  /**
   * partSize must be positive. A list of 5 with a partSize of 2 gives [0,1], [2,3], [4], and each
   * part is a copy independent of the source list.
   */
  public static <T> List<List<T>> separateListToParts(List<T> list, int partSize) {
    List<List<T>> partitions = new ArrayList<>();
    for (int i = 0; i < list.size(); i += partSize) {
      partitions.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + partSize))));
    }
    return partitions;
  }

  public static boolean differentSigns(Short first, Short second) {
    // Zero counts as having no sign, so (0, -3) gives false. A null argument throws when it is
    // unboxed.
    return (first > 0 && second < 0) || (first < 0 && second > 0);
  }

  public static int maxPowerOfTwo(int n) {
    // Values of 1 or less and exact powers of two are returned unchanged, so 16 gives 16.
    if (n <= 1 || ((n & (n - 1)) == 0)) {
      return n;
    }
    // Otherwise the result is the largest power of two below n: 12 gives highestOneBit(11) = 8,
    // and 17 gives 16.
    return Integer.highestOneBit(n - 1);
  }

  public static int compareLongs(long x, long y) {
    // The result comes from comparisons alone, so no subtraction can overflow, as it could with x
    // - y.
    return (x > y) ? 1 : ((x < y) ? -1 : 0);
  }

}
