/*
 * Turns 16-bit audio chunks into a packed waveform string: addBatch reduces each chunk to one
 * level from 1 to 15 and appends it, and provideFinalWave rescales all levels, averages them to 80
 * columns and packs them; nothing here clears the list.
 */
package com.telnono.voicepop.utils;

import androidx.core.math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class WaveGenerator {

    private final static float MAXIMUM_ALIGNMENT_AMPLITUDE_RATIO = 2;

    private final static int INITIAL_CAPACITY = 160;
    private final static int MAX_AMPLITUDE = 15;
    private final static int MIN_AMPLITUDE = 1;

    public static final int MAX_UNSIGNED_BYTE_VALUE = 0xFF;
    private final static int AUDIO_MAX_AMPLITUDE = 16000;
    private final static int DEFAULT_WAVE_COLUMN_COUNT = 80;
    private static final int BITS_IN_BYTE = 8;

    private final List<Integer> amplitudes = new ArrayList<>(INITIAL_CAPACITY);

    public void addBatch(byte[] audio, float coef) {
        int lengthInShorts = audio.length / 2;
        double rms = 0.0;
        for (int i = 0; i < lengthInShorts; i++) {
            float sample = getShortFromBytes(audio[i * 2], audio[i * 2 + 1]);
            rms += sample * sample;
        }
        rms /= lengthInShorts;
        rms = Math.sqrt(rms);
        // Scales the RMS against 16000 onto 0..15 and then applies the caller's gain; for example,
        // RMS 8000 gives 7.5, which rounds to 8.
        rms = Math.round((rms / AUDIO_MAX_AMPLITUDE) * MAX_AMPLITUDE) * coef;
        // An empty chunk gives 0/0, which is NaN; that casts to 0 and is clamped up to 1.
        amplitudes.add(MathUtils.clamp((int) rms, MIN_AMPLITUDE, MAX_AMPLITUDE));
    }

    public String provideFinalWave() {
        if (amplitudes.isEmpty()) {
            Timber.e("Received bad aplitudes - empty array");
            return "";
        }
        // Pushes the peak toward 15 but at most doubles it: a peak of 5 gives 3, which is capped
        // at 2.
        float coef = MathUtils.clamp((float) MAX_AMPLITUDE / Collections.max(amplitudes), 0, MAXIMUM_ALIGNMENT_AMPLITUDE_RATIO);
        byte[] wave = new byte[amplitudes.size()];
        for (int i = 0 ; i < amplitudes.size(); i++) {
            wave[i] = (byte) Math.round(amplitudes.get(i) * coef);
        }
        return AudioWaveUtils.packWave(AudioWaveUtils.getAverageWave(wave, DEFAULT_WAVE_COLUMN_COUNT));
    }

    /**
     * Reads the samples as little-endian; the masks stop the low byte from sign-extending.
     */
    private short getShortFromBytes(byte lowByte, byte highByte) {
        return (short) ((lowByte & MAX_UNSIGNED_BYTE_VALUE) | ((highByte & MAX_UNSIGNED_BYTE_VALUE) << BITS_IN_BYTE));
    }

}
