/*
 * Room entity for one recorded audio file and its transcription, also parceled between Android
 * components. The stored columns hold identifiers, the file name, the duration text, the date, a
 * locale string, the transcription text, a wave string, accuracy and two status flags. isPlaying
 * and playingPosition are in-memory playback state: Room skips them, but parceling, equals and
 * hashCode include them. cloneClass copies the stored fields.
 */
package com.telnono.voicepop.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * The unique index allows at most one row per audioUUID; what a duplicate insert does depends on
 * the insert's conflict strategy.
 */
@Entity(indices = {@Index(value = {"audioUUID"}, unique = true)})
public class Transcription implements Parcelable {
    // With autoGenerate, an id of 0 on insert lets Room assign the next row id.
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long transcriptionId;
    public String fileName;
    public String audioUUID;
    public String duration;
    public long date;
    public String localeGson;
    public String transcription;
    public String wave;
    public int accuracy;
    public boolean isTranscribing;
    public boolean isError;

    // Not persisted: rows loaded from the database start with false and 0 here.
    @Ignore
    public boolean isPlaying;
    @Ignore
    public long playingPosition;

    // Leaves id at 0, so an inserted object gets a generated id, and leaves every flag false.
    public Transcription(String fileName, long transcriptionId, String audioUUID, String duration, long date, String localeGson, String transcription, String wave, int accuracy) {
        this.transcriptionId = transcriptionId;
        this.fileName = fileName;
        this.audioUUID = audioUUID;
        this.duration = duration;
        this.date = date;
        this.localeGson = localeGson;
        this.transcription = transcription;
        this.wave = wave;
        this.accuracy = accuracy;
    }

    // Copies the persisted fields plus id and isError; in the copy, isTranscribing, isPlaying and
    // playingPosition start at false, false and 0.
    public Transcription cloneClass() {
        Transcription transcription = new Transcription(fileName, transcriptionId, audioUUID, duration, date, localeGson, this.transcription, wave, accuracy);
        transcription.id = id;
        transcription.isError = isError;
        return transcription;
    }


    @Override
    public String toString() {
        return "Transcription{" +
                "id=" + id +
                "transcriptionId=" + transcriptionId +
                ", fileName='" + fileName + '\'' +
                ", audioUUID='" + audioUUID + '\'' +
                ", duration='" + duration + '\'' +
                ", date=" + date +
                ", localeGson='" + localeGson + '\'' +
                ", transcription='" + transcription + '\'' +
                ", isTranscribing=" + isTranscribing +
                ", isError=" + isError +
                ", isPlaying=" + isPlaying +
                ", wave=" + wave +
                ", playingPosition=" + playingPosition +
                ", accuracy=" + accuracy +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Transcription that = (Transcription) o;
        // Compares the @Ignore playback fields but not wave or accuracy. Two objects that differ
        // only in isPlaying or playingPosition are unequal, while two that differ only in wave or
        // accuracy are equal.
        return id == that.id &&
                transcriptionId == that.transcriptionId &&
                date == that.date &&
                isTranscribing == that.isTranscribing &&
                isError == that.isError &&
                isPlaying == that.isPlaying &&
                playingPosition == that.playingPosition &&
                Objects.equals(fileName, that.fileName) &&
                Objects.equals(audioUUID, that.audioUUID) &&
                Objects.equals(duration, that.duration) &&
                Objects.equals(localeGson, that.localeGson) &&
                Objects.equals(transcription, that.transcription);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects have equal hashes.
        return Objects.hash(id, transcriptionId, fileName, audioUUID, duration, date, localeGson, transcription, isTranscribing, isError, isPlaying, playingPosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one,
        // so adding a field means changing both sides together.
        dest.writeLong(this.id);
        dest.writeLong(this.transcriptionId);
        dest.writeString(this.fileName);
        dest.writeString(this.audioUUID);
        dest.writeString(this.duration);
        dest.writeLong(this.date);
        dest.writeString(this.localeGson);
        dest.writeString(this.transcription);
        dest.writeString(this.wave);
        dest.writeInt(this.accuracy);
        // Each boolean goes out as one byte, 1 or 0, and is read back as true for any non-zero
        // byte.
        dest.writeByte(this.isTranscribing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isError ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isPlaying ? (byte) 1 : (byte) 0);
        dest.writeLong(this.playingPosition);
    }

    protected Transcription(Parcel in) {
        this.id = in.readLong();
        this.transcriptionId = in.readLong();
        this.fileName = in.readString();
        this.audioUUID = in.readString();
        this.duration = in.readString();
        this.date = in.readLong();
        this.localeGson = in.readString();
        this.transcription = in.readString();
        this.wave = in.readString();
        this.accuracy = in.readInt();
        this.isTranscribing = in.readByte() != 0;
        this.isError = in.readByte() != 0;
        this.isPlaying = in.readByte() != 0;
        this.playingPosition = in.readLong();
    }

    // Android uses this to rebuild instances from a Parcel through the protected constructor.
    public static final Parcelable.Creator<Transcription> CREATOR = new Parcelable.Creator<Transcription>() {
        @Override
        public Transcription createFromParcel(Parcel source) {
            return new Transcription(source);
        }

        @Override
        public Transcription[] newArray(int size) {
            return new Transcription[size];
        }
    };
}
