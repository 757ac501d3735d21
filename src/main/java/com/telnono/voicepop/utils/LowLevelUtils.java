/*
 * Static helpers for byte conversion, reading raw resources and URI-addressed content into memory
 * or into a file, null-aware equality and membership checks, list chunking and filtering, and
 * small numeric helpers. uriToFile chains the stream helpers: it opens the target file, resolves
 * the URI through uriToInputStream, then copies with copyFileUsingStream, which closes both
 * streams. The class keeps no state, and the private constructor prevents instances.
 */
package com.telnono.voicepop.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;

import io.reactivex.Single;
import io.reactivex.functions.Function;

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
import java.util.List;

import timber.log.Timber;

public final class LowLevelUtils {
    public static final int BYTE_OFFSET = 8;
    public static final int BUFFER_SIZE = 4096;
    public static final String CONTENT_SCHEME = "content";
    private LowLevelUtils() {
    }

    /**
     * Writes the short low byte first, then the high byte, e.g. 0x1234 gives 0x34 then 0x12.
     * Throws unless two slots remain from start.
     */
    public static void toBytes(short input, byte[] array, int start) {
        if ((array.length - start) < 2) {
            throw new IllegalStateException("Not enough space left");
        }
        array[start] = (byte) input;
        array[start+1] = (byte) (input >> BYTE_OFFSET);
    }

    /**
     * Reads the bytes as big-endian ints, ByteBuffer's default order, so {0,0,1,0} yields 256. The
     * array holds length/4 values, so 1 to 3 trailing bytes are dropped.
     */
    public static int[] convertByteArrayToInt(byte[] data) {
        IntBuffer intBuf =
                ByteBuffer.wrap(data)
                        .asIntBuffer();
        int[] array = new int[intBuf.capacity()];
        intBuf.get(array);
        return array;
    }

    /**
     * Decodes with the platform default charset. The loop reads only while available() reports
     * pending bytes. Returns null after logging any failure.
     */
    public static String readTextFromRawDirectory(Context applicationContext, int id) {
        try (InputStream input = applicationContext.getResources().openRawResource(id);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int size;
            while (input.available() > 0) {
                size = input.read(buffer);
                byteArrayOutputStream.write(buffer, 0, size);
            }
            return byteArrayOutputStream.toString();
        } catch (Throwable e) {
            Timber.e(e, "Failed reading RAW resource %d", id);
        }

        return null;
    }
    
    /**
     * Same read loop as readTextFromRawDirectory, but returns raw bytes, or null on failure.
     */
    public static byte[] readBytesFromRawDirectory(Context applicationContext, int id) {
        try (InputStream input = applicationContext.getResources().openRawResource(id);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int size;
            
            while (input.available() > 0) {
                size = input.read(buffer);
                byteArrayOutputStream.write(buffer, 0, size);
            }
            
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable e) {
            Timber.e(e, "Failed reading RAW resource %d", id);
        }
        
        return null;
    }

    /**
     * Cold, so nothing is opened until it is subscribed. The target file is created or truncated
     * before the source URI is resolved. Emits true after the copy, and any IOException arrives as
     * an error.
     */
    @CheckResult
    public static Single<Boolean> uriToFile(String uri, File file, Context applicationContext) {
        return Single.fromCallable(() -> new BufferedOutputStream(new FileOutputStream(file)))
                .doOnSuccess((out) -> {
                    InputStream inputStream;
                    try {
                        inputStream = uriToInputStream(uri, applicationContext);
                    } catch (IOException e) {
                        // The copy never starts, so the output is closed here.
                        out.close();
                        throw e;
                    }
                    copyFileUsingStream(inputStream, out);
                })
                .map((out)-> true);
    }

    /**
     * Copies until read returns 0 or -1. Both streams are closed even when a read or write throws.
     */
    private static void copyFileUsingStream(InputStream input, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            input.close();
            out.close();
        }
    }

    public static InputStream uriToInputStream(String uri, Context applicationContext) throws FileNotFoundException {
        final String SHEME_FILE = "file://";
        InputStream inputStream = null;
        if (uri.startsWith(CONTENT_SCHEME)) {
            Timber.d("Getting from content resolver");
            inputStream = applicationContext.getContentResolver().openInputStream(Uri.parse(uri));
        } else {
            Timber.d("Getting from local path %s", uri);
            String path = uri.replace(SHEME_FILE, "");
            File file = new File(path);
            Timber.d("Created file from uri %s, exists: %s", file.getAbsolutePath(), file.exists());
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    public static File getFileFromUriString(String uri){
        final String SHEME_FILE = "file://";
        String path = uri.replace(SHEME_FILE, "");
        return new File(path);
    }

    public static byte[] getBytes(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)){
            return getBytes(inputStream);
        }
    }

    /**
     * Reads to end of stream (-1) and leaves the stream open, so the caller must close it.
     */
    public static byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        byte[] buffer = new byte[BUFFER_SIZE];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        return byteBuffer.toByteArray();
    }

    /**
     * Two nulls count as equal and a single null does not. Otherwise it delegates to a.equals(b).
     */
    public static boolean equals(@Nullable Object a, @Nullable Object b) {
        if (a == b) {
            return true;
        }
        if (null == b || null == a) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Returns false for a null collection. A null element matches a null entry.
     */
    public static <T> boolean contains(Collection<T> collection, T element) {
        if (collection == null) {
            return false;
        }
        for (T elementFromCollection : collection) {
            if (equals(elementFromCollection, element)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsString(String[] collection, String element) {
        if (collection == null) {
            return false;
        }
        for (String elementFromCollection : collection) {
            if (equals(elementFromCollection, element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns copies of consecutive runs, each at most grupSizeToSplit long, e.g. 5 elements with
     * size 2 give [0,2), [2,4), [4,5). An empty list gives an empty result.
     */
    public static <T> List<List<T>> separateListToParts(List<T> bigCollection, int grupSizeToSplit) {
        List<List<T>> splitedList = new ArrayList<>();
        int grupSizeCounter = 0;
        int bigCollectionSize = bigCollection.size();
        while (grupSizeCounter < bigCollectionSize) {
            int toId = Math.min(bigCollectionSize, grupSizeCounter + grupSizeToSplit);
            List<T> smallCollection = new ArrayList<>(bigCollection.subList(grupSizeCounter, toId));
            splitedList.add(smallCollection);
            grupSizeCounter += grupSizeToSplit;
        }
        return splitedList;
    }

    // Removes every element for which the function returns false; elements whose check throws are kept.
    public static <T> void removeListElements(List<T> mainList, Function<T, Boolean> compareElementsFunction) {
        boolean isRemovingFinished = false;
        // Each pass rescans from the start after one removal, because removing inside a for-each
        // would throw ConcurrentModificationException. remove(Object) drops the first equal
        // element.
        while (!isRemovingFinished) {
            T elementForRemove = null;
            for (T element : mainList) {
                boolean keepElement = true;
                try {
                    keepElement = compareElementsFunction.apply(element);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!keepElement) {
                    elementForRemove = element;
                    break;
                }
            }
            if (elementForRemove != null) {
                mainList.remove(elementForRemove);
            } else {
                isRemovingFinished = true;
            }
        }
    }

    /**
     * Zero counts as neither sign, so any pair with a zero gives false. Unboxing a null throws
     * NullPointerException.
     */
    public static boolean differentSigns(Short a, Short b) {
        if (a > 0 && b < 0) {
            return true;
        }
        return a < 0 && b > 0;
    }

    /**
     * Returns input unchanged if it is at most 1 or already a power of two. Otherwise it returns
     * the largest power of two below input, e.g. 100 gives highestOneBit(99) = 64.
     */
    public static int maxPowerOfTwo(int input) {
        if (input <= 1) {
            return input;
        }
        if ((input & (input - 1)) == 0) {
            return input;
        }
        return Integer.highestOneBit(input - 1);
    }

    public static int compareLongs(long x, long y) {
        return (x > y) ? 1 : ((x < y) ? -1 : 0);
    }
}
