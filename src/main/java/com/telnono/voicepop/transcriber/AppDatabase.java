/*
 * Room database with one entity, Transcription, at schema version 4, reached only through
 * transcriptionDao.
 */
package com.telnono.voicepop.transcriber;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.telnono.voicepop.models.Transcription;
import com.telnono.voicepop.storage.TranscriptionDao;

@Database(entities = {Transcription.class}, version = 4)
public abstract class AppDatabase extends RoomDatabase {
    public abstract TranscriptionDao transcriptionDao();
}
