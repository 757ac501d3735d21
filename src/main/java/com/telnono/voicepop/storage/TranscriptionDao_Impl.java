/*
 * Implements TranscriptionDao over a RoomDatabase by turning each method into SQL on the
 * Transcription table. The constructor builds three entity adapters that bind all twelve columns
 * of a Transcription, plus two shared statements for the bulk deletes. Each write method runs one
 * of these inside a transaction that commits only if setTransactionSuccessful is reached before
 * endTransaction. Each read method binds its argument into a pooled RoomSQLiteQuery at call time
 * and returns a Single whose callable runs the query, maps cursor rows to Transcription objects
 * and closes the cursor, so nothing touches the database until subscription.
 */
package com.telnono.voicepop.storage;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telnono.voicepop.models.Transcription;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class TranscriptionDao_Impl implements TranscriptionDao {
  /**
   * Every adapter and shared statement compiles against this database, and each write method opens
   * and ends its transaction on it.
   */
  private final RoomDatabase __db;

  /**
   * Used only by insert; binds all twelve columns of the object.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTranscription;

  /**
   * Used only by delete; binds just the id.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTranscription;

  /**
   * Used only by update; binds all twelve columns plus the id again for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTranscription;

  /**
   * Compiled once and reused: each caller must acquire a statement and release it afterwards so
   * the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTranscriptionId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TranscriptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTranscription = new EntityInsertionAdapter<Transcription>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a Transcription with id 0 is inserted with a
        // NULL id rather than 0, while any other id is written as given. OR REPLACE means a row
        // clashing on a unique key is deleted and replaced by this one instead of failing.
        return "INSERT OR REPLACE INTO `Transcription`(`id`,`transcriptionId`,`fileName`,`audioUUID`,`duration`,`date`,`localeGson`,`transcription`,`wave`,`accuracy`,`isTranscribing`,`isError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transcription value) {
        // Parameter positions follow the column list above, from 1 for id to 12 for isError.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.transcriptionId);
        // A null string field is stored as SQL NULL through bindNull; columns 4, 5, 7, 8 and 9
        // follow the same rule.
        if (value.fileName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fileName);
        }
        if (value.audioUUID == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.audioUUID);
        }
        if (value.duration == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.duration);
        }
        // date and accuracy are bound as integers with no null branch.
        stmt.bindLong(6, value.date);
        if (value.localeGson == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.localeGson);
        }
        if (value.transcription == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.transcription);
        }
        if (value.wave == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.wave);
        }
        stmt.bindLong(10, value.accuracy);
        final int _tmp;
        // Booleans are stored as integers: true becomes 1 and false becomes 0.
        _tmp = value.isTranscribing ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isError ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
      }
    };
    this.__deletionAdapterOfTranscription = new EntityDeletionOrUpdateAdapter<Transcription>(__db) {
      @Override
      public String createQuery() {
        // Only the id picks the row, so the other fields of the passed object are ignored; an id
        // that matches no row deletes nothing and raises no error.
        return "DELETE FROM `Transcription` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transcription value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfTranscription = new EntityDeletionOrUpdateAdapter<Transcription>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is overwritten on the row whose id matches parameter 13. OR
        // ABORT makes a constraint violation fail this statement and throw, which leaves the
        // surrounding transaction uncommitted.
        return "UPDATE OR ABORT `Transcription` SET `id` = ?,`transcriptionId` = ?,`fileName` = ?,`audioUUID` = ?,`duration` = ?,`date` = ?,`localeGson` = ?,`transcription` = ?,`wave` = ?,`accuracy` = ?,`isTranscribing` = ?,`isError` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Transcription value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.transcriptionId);
        if (value.fileName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.fileName);
        }
        if (value.audioUUID == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.audioUUID);
        }
        if (value.duration == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.duration);
        }
        stmt.bindLong(6, value.date);
        if (value.localeGson == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.localeGson);
        }
        if (value.transcription == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.transcription);
        }
        if (value.wave == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.wave);
        }
        // Booleans below use the same 1/0 encoding as the insert adapter.
        stmt.bindLong(10, value.accuracy);
        final int _tmp;
        _tmp = value.isTranscribing ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isError ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        // Parameter 13 comes from the same field as parameter 1, so SET id always writes back the
        // value the WHERE clause matched and the row keeps its id.
        stmt.bindLong(13, value.id);
      }
    };
    // Bound with one value in deleteByTranscriptionId, which matches it against the id column.
    this.__preparedStmtOfDeleteByTranscriptionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM transcription WHERE id = ?";
        return _query;
      }
    };
    // Has no parameters, so deleteAll reuses it without binding anything.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM transcription";
        return _query;
      }
    };
  }

  @Override
  public void insert(Transcription transcription) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back; the exception still reaches the caller.
    __db.beginTransaction();
    try {
      // Runs the INSERT OR REPLACE statement; the new row id the adapter can report is not
      // returned here.
      __insertionAdapterOfTranscription.insert(transcription);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Transcription transcription) {
    __db.beginTransaction();
    try {
      // The number of rows deleted is discarded, so the caller cannot tell whether a row matched.
      __deletionAdapterOfTranscription.handle(transcription);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Transcription transcription) {
    __db.beginTransaction();
    try {
      // An object whose id matches no row updates nothing and completes without error.
      __updateAdapterOfTranscription.handle(transcription);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByTranscriptionId(long transcriptionId) {
    // The statement is acquired before the transaction begins and released in the finally block
    // after it ends, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTranscriptionId.acquire();
    __db.beginTransaction();
    try {
      // The value is bound on every call, because the shared statement may still hold the previous
      // caller's value.
      _stmt.bindLong(1, transcriptionId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement is not handed on while this
      // transaction is still open.
      __preparedStmtOfDeleteByTranscriptionId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    // Same acquire, transaction and release order as deleteByTranscriptionId.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // No binding is needed; the statement removes every row and the count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<List<Transcription>> getAll() {
    final String _sql = "SELECT * FROM transcription";
    // Acquired from the query pool with zero arguments when getAll is called, not on subscription;
    // every subscription of the returned Single reuses this query object.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable defers the query until subscription and runs it on the subscribing thread, and
    // each new subscription runs the query again.
    return Single.fromCallable(new Callable<List<Transcription>>() {
      @Override
      public List<Transcription> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up once before the row loop; getColumnIndexOrThrow throws
          // if the result has no such column, and the Single then fails with that exception.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTranscriptionId = _cursor.getColumnIndexOrThrow("transcriptionId");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfAudioUUID = _cursor.getColumnIndexOrThrow("audioUUID");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfLocaleGson = _cursor.getColumnIndexOrThrow("localeGson");
          final int _cursorIndexOfTranscription = _cursor.getColumnIndexOrThrow("transcription");
          final int _cursorIndexOfWave = _cursor.getColumnIndexOrThrow("wave");
          final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
          final int _cursorIndexOfIsTranscribing = _cursor.getColumnIndexOrThrow("isTranscribing");
          final int _cursorIndexOfIsError = _cursor.getColumnIndexOrThrow("isError");
          // Sized to the row count; an empty table gives an empty list rather than an error.
          final List<Transcription> _result = new ArrayList<Transcription>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpTranscriptionId;
            _tmpTranscriptionId = _cursor.getLong(_cursorIndexOfTranscriptionId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpAudioUUID;
            _tmpAudioUUID = _cursor.getString(_cursorIndexOfAudioUUID);
            final String _tmpDuration;
            _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final String _tmpLocaleGson;
            _tmpLocaleGson = _cursor.getString(_cursorIndexOfLocaleGson);
            final String _tmpTranscription;
            _tmpTranscription = _cursor.getString(_cursorIndexOfTranscription);
            final String _tmpWave;
            _tmpWave = _cursor.getString(_cursorIndexOfWave);
            final int _tmpAccuracy;
            _tmpAccuracy = _cursor.getInt(_cursorIndexOfAccuracy);
            // The constructor receives nine stored values in this order; id and the two flags are
            // not constructor arguments and are assigned to fields afterwards.
            final Transcription _item = new Transcription(_tmpFileName, _tmpTranscriptionId, _tmpAudioUUID, _tmpDuration, _tmpDate, _tmpLocaleGson, _tmpTranscription, _tmpWave, _tmpAccuracy);
            _item.id = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpIsTranscribing;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTranscribing);
            // Any nonzero stored value reads as true, so a stored 2 gives isTranscribing true and
            // only 0 gives false.
            _tmpIsTranscribing = _tmp != 0;
            _item.isTranscribing = _tmpIsTranscribing;
            final boolean _tmpIsError;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_1 != 0;
            _item.isError = _tmpIsError;
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes even when a column lookup or a conversion throws partway through the
          // rows.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query goes back to the pool only when this callable is garbage-collected, so
        // it stays bound and usable for later subscriptions until then.
        _statement.release();
      }
    });
  }

  @Override
  public Single<Transcription> getByUUID(String audioUUID) {
    final String _sql = "SELECT * FROM transcription WHERE audioUUID = ?";
    // One argument slot, filled right here at call time; later subscriptions all query the same
    // UUID.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null UUID is bound as SQL NULL, and in SQL `audioUUID = NULL` never matches, so a null
    // argument always ends in EmptyResultSetException.
    if (audioUUID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, audioUUID);
    }
    return Single.fromCallable(new Callable<Transcription>() {
      @Override
      public Transcription call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTranscriptionId = _cursor.getColumnIndexOrThrow("transcriptionId");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfAudioUUID = _cursor.getColumnIndexOrThrow("audioUUID");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfLocaleGson = _cursor.getColumnIndexOrThrow("localeGson");
          final int _cursorIndexOfTranscription = _cursor.getColumnIndexOrThrow("transcription");
          final int _cursorIndexOfWave = _cursor.getColumnIndexOrThrow("wave");
          final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
          final int _cursorIndexOfIsTranscribing = _cursor.getColumnIndexOrThrow("isTranscribing");
          final int _cursorIndexOfIsError = _cursor.getColumnIndexOrThrow("isError");
          final Transcription _result;
          // Only the first row is mapped: if several rows share the UUID, the rest are ignored,
          // and which one comes first is left to the database because the query has no ORDER BY.
          if(_cursor.moveToFirst()) {
            final long _tmpTranscriptionId;
            _tmpTranscriptionId = _cursor.getLong(_cursorIndexOfTranscriptionId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpAudioUUID;
            _tmpAudioUUID = _cursor.getString(_cursorIndexOfAudioUUID);
            final String _tmpDuration;
            _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final String _tmpLocaleGson;
            _tmpLocaleGson = _cursor.getString(_cursorIndexOfLocaleGson);
            final String _tmpTranscription;
            _tmpTranscription = _cursor.getString(_cursorIndexOfTranscription);
            final String _tmpWave;
            _tmpWave = _cursor.getString(_cursorIndexOfWave);
            final int _tmpAccuracy;
            _tmpAccuracy = _cursor.getInt(_cursorIndexOfAccuracy);
            _result = new Transcription(_tmpFileName, _tmpTranscriptionId, _tmpAudioUUID, _tmpDuration, _tmpDate, _tmpLocaleGson, _tmpTranscription, _tmpWave, _tmpAccuracy);
            _result.id = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpIsTranscribing;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTranscribing);
            _tmpIsTranscribing = _tmp != 0;
            _result.isTranscribing = _tmpIsTranscribing;
            final boolean _tmpIsError;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_1 != 0;
            _result.isError = _tmpIsError;
          } else {
            _result = null;
          }
          // Thrown inside the callable, so subscribers get it through onError instead of a null
          // item; the message carries the SQL text.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // Closed on both the success and the error path.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same deferred release as in getAll: the query object lives as long as this callable.
        _statement.release();
      }
    });
  }

  @Override
  public Single<Transcription> getByTranscriptionId(long transcriptionId) {
    final String _sql = "SELECT * FROM transcription WHERE transcriptionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is fixed when the method is called, and every subscription of the returned Single
    // queries that same value.
    _statement.bindLong(_argIndex, transcriptionId);
    return Single.fromCallable(new Callable<Transcription>() {
      @Override
      public Transcription call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTranscriptionId = _cursor.getColumnIndexOrThrow("transcriptionId");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
          final int _cursorIndexOfAudioUUID = _cursor.getColumnIndexOrThrow("audioUUID");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
          final int _cursorIndexOfLocaleGson = _cursor.getColumnIndexOrThrow("localeGson");
          final int _cursorIndexOfTranscription = _cursor.getColumnIndexOrThrow("transcription");
          final int _cursorIndexOfWave = _cursor.getColumnIndexOrThrow("wave");
          final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
          final int _cursorIndexOfIsTranscribing = _cursor.getColumnIndexOrThrow("isTranscribing");
          final int _cursorIndexOfIsError = _cursor.getColumnIndexOrThrow("isError");
          final Transcription _result;
          // As with getByUUID, only the first matching row becomes the result and any further rows
          // are ignored.
          if(_cursor.moveToFirst()) {
            final long _tmpTranscriptionId;
            _tmpTranscriptionId = _cursor.getLong(_cursorIndexOfTranscriptionId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpAudioUUID;
            _tmpAudioUUID = _cursor.getString(_cursorIndexOfAudioUUID);
            final String _tmpDuration;
            _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final String _tmpLocaleGson;
            _tmpLocaleGson = _cursor.getString(_cursorIndexOfLocaleGson);
            final String _tmpTranscription;
            _tmpTranscription = _cursor.getString(_cursorIndexOfTranscription);
            final String _tmpWave;
            _tmpWave = _cursor.getString(_cursorIndexOfWave);
            final int _tmpAccuracy;
            _tmpAccuracy = _cursor.getInt(_cursorIndexOfAccuracy);
            // Mapped exactly as in getAll: nine constructor arguments, then id and the two flags
            // set as fields.
            _result = new Transcription(_tmpFileName, _tmpTranscriptionId, _tmpAudioUUID, _tmpDuration, _tmpDate, _tmpLocaleGson, _tmpTranscription, _tmpWave, _tmpAccuracy);
            _result.id = _cursor.getLong(_cursorIndexOfId);
            final boolean _tmpIsTranscribing;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsTranscribing);
            _tmpIsTranscribing = _tmp != 0;
            _result.isTranscribing = _tmpIsTranscribing;
            final boolean _tmpIsError;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsError);
            _tmpIsError = _tmp_1 != 0;
            _result.isError = _tmpIsError;
          } else {
            _result = null;
          }
          // No matching row makes the Single fail with EmptyResultSetException rather than emit
          // null.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once this callable is garbage-collected, not when the query
        // completes.
        _statement.release();
      }
    });
  }
}
