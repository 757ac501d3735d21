/*
 * Copies a picked audio or video file into the cache media folder and builds an AudioFile from the
 * result. copyAudioFileAndGetInfo chains the copy from LowLevelUtils.copyFile with a metadata
 * lookup that adds the duration.
 */
package com.telnono.voicepop.files;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.core.util.Pair;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;

public class AudioUtils {

  @CheckResult
  public static Single<AudioFile> copyAudioFileAndGetInfo(Context context, String fromPath, String mimeType) {
    // The copy and the metadata read run only when the returned Single is subscribed, and a
    // failure in either step reaches the subscriber as an error.
    return copyAudioFileToCache(context, fromPath, mimeType)
        .map(resultPair -> createAudioFile(context, resultPair, fromPath));
  }

  private static AudioFile createAudioFile(Context context, Pair<String, String> result, String fromPath) throws IOException {
    // Checks the copied file in the cache, not the source, so a mime type that copyFile does not
    // write fails here.
    Preconditions.checkArgument(new File(result.first).exists(), "File is not exist");
    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    try {
      // The duration is read from the source URI, not from the copy.
      metadataRetriever.setDataSource(context, Uri.parse(fromPath));
      String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      return new AudioFile(result.first, duration, result.second);
    } finally {
      // Runs on success and on failure, so the retriever's native resources are always freed.
      metadataRetriever.release();
    }
  }

  private static Single<Pair<String, String>> copyAudioFileToCache(Context context, String fromPath, String mimeType) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(fromPath), "File path is empty");
    // The name is the current time in milliseconds, with no extension, and it is chosen when the
    // Single is built, not when it runs.
    File destinationFile = new File(FileManager.getMediaDir(context).toString() + File.separator + System.currentTimeMillis());
    return LowLevelUtils.copyFile(fromPath, destinationFile, context, mimeType);
  }
}
