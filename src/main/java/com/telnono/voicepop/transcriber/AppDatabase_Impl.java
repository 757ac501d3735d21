/*
 * Implements the Room database. It builds the open helper whose delegate creates, drops and checks
 * the Transcription table and its unique audioUUID index. It also watches that table for
 * invalidation and lazily creates a single DAO. Room calls createOpenHelper and
 * createInvalidationTracker while initializing. onOpen stores the database and starts the tracker
 * before any user callbacks run.
 */
package com.telnono.voicepop.transcriber;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.telnono.voicepop.storage.TranscriptionDao;
import com.telnono.voicepop.storage.TranscriptionDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
  private volatile TranscriptionDao _transcriptionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate version must match the @Database version. The first string after the delegate
    // is the same value that createAllTables writes into room_master_table, which is how an
    // existing file is matched to this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column list here must stay in step with the expected map in validateMigration, or a
        // migrated database fails the check on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Transcription` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transcriptionId` INTEGER NOT NULL, `fileName` TEXT, `audioUUID` TEXT, `duration` TEXT, `date` INTEGER NOT NULL, `localeGson` TEXT, `transcription` TEXT, `wave` TEXT, `accuracy` INTEGER NOT NULL, `isTranscribing` INTEGER NOT NULL, `isError` INTEGER NOT NULL)");
        // A unique index on audioUUID rejects duplicate non-null ids, while SQLite still allows
        // several rows whose audioUUID is NULL.
        _db.execSQL("CREATE UNIQUE INDEX `index_Transcription_audioUUID` ON `Transcription` (`audioUUID`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row holding the current schema hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"2d2d2f5687f0019795da40b06958c544\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only Transcription is dropped. The master table is left alone, so destructive recreation
        // can rewrite it.
        _db.execSQL("DROP TABLE IF EXISTS `Transcription`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the invalidation tracker and the callbacks run, so both can
        // already use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected schema. In each Column, the third argument is NOT NULL and the fourth is the
        // primary-key position, so only id has 1.
        final HashMap<String, TableInfo.Column> _columnsTranscription = new HashMap<String, TableInfo.Column>(12);
        _columnsTranscription.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTranscription.put("transcriptionId", new TableInfo.Column("transcriptionId", "INTEGER", true, 0));
        _columnsTranscription.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0));
        _columnsTranscription.put("audioUUID", new TableInfo.Column("audioUUID", "TEXT", false, 0));
        _columnsTranscription.put("duration", new TableInfo.Column("duration", "TEXT", false, 0));
        _columnsTranscription.put("date", new TableInfo.Column("date", "INTEGER", true, 0));
        _columnsTranscription.put("localeGson", new TableInfo.Column("localeGson", "TEXT", false, 0));
        _columnsTranscription.put("transcription", new TableInfo.Column("transcription", "TEXT", false, 0));
        _columnsTranscription.put("wave", new TableInfo.Column("wave", "TEXT", false, 0));
        _columnsTranscription.put("accuracy", new TableInfo.Column("accuracy", "INTEGER", true, 0));
        _columnsTranscription.put("isTranscribing", new TableInfo.Column("isTranscribing", "INTEGER", true, 0));
        _columnsTranscription.put("isError", new TableInfo.Column("isError", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTranscription = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTranscription = new HashSet<TableInfo.Index>(1);
        _indicesTranscription.add(new TableInfo.Index("index_Transcription_audioUUID", true, Arrays.asList("audioUUID")));
        final TableInfo _infoTranscription = new TableInfo("Transcription", _columnsTranscription, _foreignKeysTranscription, _indicesTranscription);
        final TableInfo _existingTranscription = TableInfo.read(_db, "Transcription");
        // Any difference in columns, types, nullability or indices between the expected and actual
        // table aborts opening. The message shows both versions.
        if (! _infoTranscription.equals(_existingTranscription)) {
          throw new IllegalStateException("Migration didn't properly handle Transcription(com.telnono.voicepop.models.Transcription).\n"
                  + " Expected:\n" + _infoTranscription + "\n"
                  + " Found:\n" + _existingTranscription);
        }
      }
    }, "2d2d2f5687f0019795da40b06958c544", "f330733542645c44638ab07a76400dfd");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the Transcription table is tracked, so observers are invalidated only by writes to it.
    return new InvalidationTracker(this, "Transcription");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs blocking SQL, so it is rejected on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Transcription`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM come after endTransaction, because SQLite cannot VACUUM inside a
      // transaction; the inTransaction check skips it when an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public TranscriptionDao transcriptionDao() {
    // Double-checked locking on a volatile field, so concurrent callers share one DAO instance
    // while later calls skip the lock.
    if (_transcriptionDao != null) {
      return _transcriptionDao;
    } else {
      synchronized(this) {
        if(_transcriptionDao == null) {
          _transcriptionDao = new TranscriptionDao_Impl(this);
        }
        return _transcriptionDao;
      }
    }
  }
}
