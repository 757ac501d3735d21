/*
 * Resolves a "media" folder inside the app cache directory, creating it when needed, and builds
 * file paths inside it.
 */
package com.telnono.voicepop.files;

import android.content.Context;

import java.io.File;

import timber.log.Timber;

public class FileManager {
  private static final String MEDIA_ITEMS_DIR = "media";

  public static File getMediaDir(Context context) {
    File dir = new File(context.getCacheDir(), MEDIA_ITEMS_DIR);
    validateFolder(dir);
    return dir;
  }

  public static File getMediaFile(Context context, String fileName) {
    File file = new File(context.getCacheDir(), MEDIA_ITEMS_DIR);
    validateFolder(file);
    return new File(file.toString() + File.separator + fileName);
  }

  private static void validateFolder(File folder) {
    // mkdir returns false if the folder already exists, so the exists check that follows separates
    // that case from a real failure. A failure is only logged, and callers still get the File.
    boolean created = folder.mkdir();
    if (created) {
      Timber.d("Created a directory %s", folder.getAbsolutePath());
    }
    boolean exists = folder.exists();
    if (!exists) {
      Timber.e("Failed to create a directory %s", folder.getAbsolutePath());
    }
  }
}
