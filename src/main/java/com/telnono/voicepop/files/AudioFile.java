/*
 * Holds one imported clip's file path, duration text and wave string, and carries them between
 * Android components as a Parcelable. writeToParcel writes the three strings in a fixed order, and
 * the Parcel constructor reads them back in that same order through CREATOR.
 */
package com.telnono.voicepop.files;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioFile implements Parcelable {
  String filePath;
  String duration;
  /**
   * Filled by AudioUtils from either AudioWaveUtils.generateWave or WaveGenerator, and null when
   * the copied file was neither audio nor video.
   */
  String wave;

  public AudioFile(String filePath, String duration, String wave) {
    this.filePath = filePath;
    this.duration = duration;
    this.wave = wave;
  }

  public String getFilePath() {
    return filePath;
  }

  public String getDuration() {
    return duration;
  }

  public String getWave() {
    return wave;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public void setWave(String wave) {
    this.wave = wave;
  }

  @Override
  public String toString() {
    return "AudioFile{" +
        "filePath='" + filePath + '\'' +
        ", duration='" + duration + '\'' +
        ", wave='" + wave + '\'' +
        '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.filePath);
    dest.writeString(this.duration);
    dest.writeString(this.wave);
  }

  /**
   * Reads must follow the write order in writeToParcel exactly, or the fields come back swapped.
   */
  protected AudioFile(Parcel in) {
    this.filePath = in.readString();
    this.duration = in.readString();
    this.wave = in.readString();
  }

  public static final Parcelable.Creator<AudioFile> CREATOR = new Parcelable.Creator<AudioFile>() {
    @Override
    public AudioFile createFromParcel(Parcel source) {
      return new AudioFile(source);
    }

    @Override
    public AudioFile[] newArray(int size) {
      return new AudioFile[size];
    }
  };
}
