/*
 * Declares the database operations on Transcription rows: single-object insert, delete and update,
 * two bulk deletes, and three reads that return RxJava Singles, so a query runs only when its
 * Single is subscribed. TranscriptionDao_Impl carries out each method with the SQL written in
 * these annotations.
 */
package com.telnono.voicepop.storage;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.telnono.voicepop.models.Transcription;

import io.reactivex.Single;

import java.util.List;

import static androidx.room.OnConflictStrategy.REPLACE;

@Dao
public interface TranscriptionDao {
    @Insert(onConflict = REPLACE)
    void insert(Transcription transcription);

    @Delete
    void delete(Transcription transcription);

    @Update
    void update(Transcription transcription);

    @Query("DELETE FROM transcription WHERE id = :transcriptionId")
    public void deleteByTranscriptionId(long transcriptionId);

    @Query("DELETE FROM transcription")
    public void deleteAll();

    @Query("SELECT * FROM transcription")
    Single<List<Transcription>> getAll();

    /**
     * A missing match reaches the caller through the Single's error path rather than as a null
     * value.
     */
    @Query("SELECT * FROM transcription WHERE audioUUID = :audioUUID")
    Single<Transcription> getByUUID(String audioUUID);

    @Query("SELECT * FROM transcription WHERE transcriptionId = :transcriptionId")
    Single<Transcription> getByTranscriptionId(long transcriptionId);


}
