/*
 * A plain holder filled by Gson field by field; hasNumericTranscriptionId guards callers that turn
 * the id into a long.
 */
package com.telnono.voicepop.socket;

import android.text.TextUtils;

/**
 * One message of the backend's socket, {"event": ..., "data": {...}}, parsed by Gson.
 */
public class WebSocketEvent {

    private String event;
    private Data data;

    public String getEvent() {
        return event;
    }

    public Data getData() {
        return data;
    }

    /** True when the event has data whose id Long.parseLong can read: digits only, not empty. */
    public boolean hasNumericTranscriptionId() {
        // The empty check must stay first, because TextUtils.isDigitsOnly returns true for an
        // empty string.
        return data != null && !TextUtils.isEmpty(data.transcriptionId) && TextUtils.isDigitsOnly(data.transcriptionId);
    }

    @Override
    public String toString() {
        return "WebSocketEvent{event='" + event + "', data=" + data + '}';
    }

    public static class Data {
        /**
         * Kept as a string; check hasNumericTranscriptionId before parsing it.
         */
        private String transcriptionId;
        private String transcript;
        /**
         * Zero when the message carries no confidence, since Gson leaves absent primitive fields
         * at their default.
         */
        private float confidence;
        private String language;

        public String getTranscriptionId() {
            return transcriptionId;
        }

        public String getTranscript() {
            return transcript;
        }

        public float getConfidence() {
            return confidence;
        }

        public String getLanguage() {
            return language;
        }

        @Override
        public String toString() {
            return "Data{transcriptionId='" + transcriptionId + "', transcript='" + transcript
                    + "', confidence=" + confidence + ", language='" + language + "'}";
        }
    }
}
