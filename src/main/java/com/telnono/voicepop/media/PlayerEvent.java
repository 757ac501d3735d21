/*
 * A value carried on MediaPlayer's event relay, holding an event kind and the file it concerns.
 * Only CHANGE_PROGRESS events fill in position and duration, in milliseconds; the two-argument
 * constructor leaves both at 0.
 */
package com.telnono.voicepop.media;

import java.io.File;

public class PlayerEvent {
    /**
     * START, PAUSE and STOP mark transport changes, and CHANGE_PROGRESS repeats on each tick while
     * playing.
     */
    public enum Event {START, PAUSE, STOP, CHANGE_PROGRESS}

    private Event event;
    private File file;
    private long progress;
    private long duration;

    public PlayerEvent(Event event, File file) {
        this.event = event;
        this.file = file;
    }

    public PlayerEvent(Event event, File file, long progress, long duration) {
        this.event = event;
        this.file = file;
        this.progress = progress;
        this.duration = duration;
    }

    public Event getEvent() {
        return event;
    }

    public File getFile() {
        return file;
    }

    public long getProgress() {
        return progress;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "PlayerEvent{" +
                "event=" + event +
                ", file=" + file +
                ", progress=" + progress +
                ", duration=" + duration +
                '}';
    }
}
