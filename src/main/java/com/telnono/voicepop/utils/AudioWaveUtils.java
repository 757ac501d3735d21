/*
 * Packs waves of 4-bit amplitudes into Base64 strings and back, resamples waves to a new length,
 * and makes random waves for when none is stored. packWave and unpackWave reverse each other for
 * even-length waves whose values lie in 0..15. getAverageWave fits a wave to a column count, and
 * generateWaveBytes uses it to stretch 50 random values to 80.
 */
package com.telnono.voicepop.utils;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;

public final class AudioWaveUtils {

    /**
     * Integer.BYTES is 4, the number of bits in half a byte, used here as the shift between the
     * two halves.
     */
    private static final int HALF_BITS_IN_BYTE = Integer.BYTES;
    private static final int REMOVE_FIRST_BYTE_HALF_NUMBER = 0xF;
    private static final int REMOVE_SECOND_BYTE_HALF_NUMBER = 0xF0;

    private AudioWaveUtils() {
    }

    public static String packWave(final byte[] amplitudes) {
        // An odd last amplitude is dropped. Each value must be 0..15, since larger or negative
        // ones spill into the other half. Example: 3 and 10 pack to 0x3A.
        final byte[] resultAmplitudes = new byte[amplitudes.length / 2];

        // each pair of amplitudes is packed into one byte: first in the high half, second in the low half
        for (int i = 0; i < resultAmplitudes.length; i++) {
            resultAmplitudes[i] = (byte) (amplitudes[i * 2 + 1] | amplitudes[i * 2] << HALF_BITS_IN_BYTE);
        }

        return Base64.encodeToString(resultAmplitudes, Base64.NO_WRAP);
    }

    /**
     * Unpacks string to amplitude wave.
     *
     * @param packedWave string representation of the amplitudes wave.
     * @return byte array with the waves.
     */
    @NonNull
    public static byte[] unpackWave(@Nullable final String packedWave) {
        if (packedWave == null) {
            return generateWaveBytes();
        }

        final byte[] packedBytes = Base64.decode(packedWave, 0);
        final byte[] resultAmplitudes = new byte[packedBytes.length * 2];

        for (int i = 0; i < packedBytes.length; i++) {
            // Masking before shifting removes the sign extension of bytes above 0x7F: 0xA3 unpacks
            // to 10 and 3.
            final byte nativeWave = packedBytes[i];
            // takes the high 4 bits
            resultAmplitudes[i * 2] = (byte) (
                    (nativeWave & REMOVE_SECOND_BYTE_HALF_NUMBER) >> HALF_BITS_IN_BYTE
            );
            // takes the low 4 bits
            resultAmplitudes[i * 2 + 1] = (byte) (
                    nativeWave & REMOVE_FIRST_BYTE_HALF_NUMBER
            );
        }

        return resultAmplitudes;
    }

    /**
     * Returns the input array itself when it is empty or already the right length. Each output
     * slot covers input from round(i*share) up to round((i+1)*share); a range of zero or one
     * sample takes the sample at its start, and a wider one takes the truncated integer mean.
     * Example: 101 values to 10 gives share 10, so slot 0 averages indices 0 to 9. A newLength of
     * 0 gives an empty array.
     */
    public static byte[] getAverageWave(byte[] waves, int newLength) {
        if (waves.length == 0 || waves.length == newLength) {
            return waves;
        }

        final byte[] averageWaves = new byte[newLength];
        final float shareUnit = 1.0f * (waves.length - 1) / newLength;

        for (int i = 0; i < newLength; i++) {
            final int startPosition = Math.round(i * shareUnit);
            final int endPosition = Math.round((i + 1) * shareUnit);

            if (endPosition - startPosition <= 1) {
                averageWaves[i] = waves[startPosition];
                continue;
            }

            final byte[] shareWaves = copyArrayPart(waves, startPosition, endPosition);
            averageWaves[i] = getAverageNumber(shareWaves);
        }

        return averageWaves;
    }

    public static String generateWave() {
        return packWave(generateWaveBytes());
    }

    public static byte[] generateWaveBytes() {
        final byte[] wave = new byte[50];
        final Random random = new Random();
        for (int i = 0; i < wave.length; i++) {
            // nextInt(15) gives 0..14, inside the 4-bit range that packWave needs.
            wave[i] = (byte) random.nextInt(15);
        }

        // Stretching repeats values: share is 49/80, so slots 1 and 2 both take index 1.
        return getAverageWave(wave, 80);
    }

    private static byte getAverageNumber(byte[] numbers) {
        int sum = 0;
        for (byte number : numbers) {
            sum += number;
        }

        return (byte) (sum / numbers.length);
    }

    private static byte[] copyArrayPart(final byte[] array, final int from, final int to) {
        if (from > to) {
            throw new IllegalStateException("From is bigger than to");
        }

        final byte[] result = new byte[to - from];
        System.arraycopy(array, from, result, 0, result.length);
        return result;
    }
}
