/*
 * Implements the media play URL cache table on one RoomDatabase. The constructor prepares an
 * insertion adapter and two reusable delete statements bound to that database. Each write takes
 * its statement, runs it inside a transaction that is marked successful only after it executes,
 * and releases the statement in a finally block. The lookup binds its arguments to a pooled query,
 * maps at most the first row into a MediaPlayUrl and closes the cursor before returning.
 */
package app.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.melrenia.qjm.database.table.MediaPlayUrl;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaPlayUrlDaoImpl implements MediaPlayUrlDao {
  // Database that every statement and transaction in this class runs against, shared with the
  // adapter and statements built in the constructor.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MediaPlayUrl> __insertionAdapterOfMediaPlayUrl;

  // Reusable compiled deletes; every acquire must be paired with a release so the cached statement
  // can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteExpired;

  public MediaPlayUrlDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaPlayUrl = new EntityInsertionAdapter<MediaPlayUrl>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the bind positions used below: 1 playUrl, 2 vid, 3
        // cacheTime, 4 updateTime. REPLACE removes any conflicting row before inserting the new
        // one.
        return "INSERT OR REPLACE INTO `media_play_url` (`playUrl`,`vid`,`cacheTime`,`updateTime`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt, final MediaPlayUrl value) {
        // Null strings are bound as SQL NULL because bindString does not accept null.
        if (value.getPlayUrl() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPlayUrl());
        }
        if (value.getVid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getVid());
        }
        stmt.bindLong(3, value.getCacheTime());
        stmt.bindLong(4, value.getUpdateTime());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM media_play_url";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteExpired = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "delete from media_play_url where cacheTime <= strftime('%s', 'now','-7 days') ";
        return _query;
      }
    };
  }

  // No type converters are needed because every column maps to a String or a long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    // Rejects calls made inside a suspending Room transaction before any statement is taken.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      // The transaction ends in the inner finally and the statement is released in the outer one,
      // so both happen even when the delete throws; without setTransactionSuccessful the delete
      // rolls back.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public long[] insert(final MediaPlayUrl... users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id per entity in argument order, so empty varargs give an empty array; all
      // rows commit or roll back together.
      long[] _result = __insertionAdapterOfMediaPlayUrl.insertAndReturnIdsArray(users);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MediaPlayUrl findByVidAndUpdateTime(final String id, final long updateTime) {
    final String _sql = "SELECT * FROM media_play_url where vid =? and updateTime =?";
    // Pooled query with two bind slots; it must be released in the finally below to go back to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id binds NULL, and vid = NULL is never true in SQL, so the lookup then returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, updateTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so SELECT * may return columns in any order; a
      // missing column throws IllegalArgumentException.
      final int _cursorIndexOfPlayUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "playUrl");
      final int _cursorIndexOfVid = CursorUtil.getColumnIndexOrThrow(_cursor, "vid");
      final int _cursorIndexOfCacheTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cacheTime");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final MediaPlayUrl _result;
      // Only the first matching row is read; with no match the method returns null rather than an
      // empty object.
      if(_cursor.moveToFirst()) {
        _result = new MediaPlayUrl();
        final String _tmpPlayUrl;
        if (_cursor.isNull(_cursorIndexOfPlayUrl)) {
          _tmpPlayUrl = null;
        } else {
          _tmpPlayUrl = _cursor.getString(_cursorIndexOfPlayUrl);
        }
        _result.setPlayUrl(_tmpPlayUrl);
        final String _tmpVid;
        if (_cursor.isNull(_cursorIndexOfVid)) {
          _tmpVid = null;
        } else {
          _tmpVid = _cursor.getString(_cursorIndexOfVid);
        }
        _result.setVid(_tmpVid);
        _result.setCacheTime(_cursor.getLong(_cursorIndexOfCacheTime));
        _result.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is returned to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteExpired() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpired.acquire();
    try {
      __db.beginTransaction();
      try {
        // strftime('%s','now','-7 days') yields the Unix time in seconds for seven days before
        // now, so a row cached exactly at that moment is also removed.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteExpired.release(_stmt);
    }
  }
}
