/*
 * Concrete Room implementation of AppDataBase. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates, drops, validates and opens the four tables for schema version 3, then hands the
 * result to the configured SQLite helper factory. The invalidation tracker watches the same four
 * tables. The DAO getters build their implementations once under double-checked locking.
 * clearAllTables empties every table in one transaction before it checkpoints and vacuums the
 * file.
 */
package cn.melrenia.qjm.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.util.TableInfo;

import app.database.MediaPlayUrlDao;
import app.database.MediaPlayUrlDaoImpl;
import app.database.ReservedDao;
import app.database.ReservedDaoImpl;
import app.database.SearchHistoryDao;
import app.database.SearchHistoryDaoImpl;
import app.database.UnusedDao;
import app.database.UnusedDaoImpl;

import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDataBase_Impl extends AppDataBase {
  // Cached DAO, created on the first getter call. It is volatile so that a thread taking the
  // unlocked fast path in the getter sees a fully built object.
  private volatile SearchHistoryDao _searchHistoryDao;

  private volatile MediaPlayUrlDao _mediaPlayUrlDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull androidx.room.DatabaseConfiguration config) {
    // The delegate's version 3 must equal the @Database version. The first hash after the delegate
    // is the one createAllTables stores in room_master_table. On open, Room compares the stored
    // hash with it and also accepts the second, legacy hash.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase db) {
        // Creates all four entity tables and the media_play_url index. Each statement must match
        // the expected TableInfo built in onValidateSchema, or validation reports a mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `visit_history` (`url` TEXT NOT NULL, `visitTime` INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, `title` TEXT, `visitSeconds` INTEGER NOT NULL, `isToasted` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pictures_attr` (`uri` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, PRIMARY KEY(`uri`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`keywords` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // playUrl is the only nullable column of media_play_url and vid is its primary key. The
        // composite index on cacheTime then updateTime is declared again at validation time, so
        // both places must change together.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_play_url` (`playUrl` TEXT, `vid` TEXT NOT NULL, `cacheTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`vid`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_media_play_url_cacheTime_updateTime` ON `media_play_url` (`cacheTime`, `updateTime`)");
        // room_master_table holds a single row with id 42. Its identity_hash must equal the first
        // hash string passed to RoomOpenHelper below.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a2a0617dd12a48ca829cc41821b471e3')");
      }

      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
        // Drops the four entity tables, then hands the same db to each entry of mCallbacks. The null check
        // makes the loop a no-op when mCallbacks is unset.
        db.execSQL("DROP TABLE IF EXISTS `visit_history`");
        db.execSQL("DROP TABLE IF EXISTS `pictures_attr`");
        db.execSQL("DROP TABLE IF EXISTS `search_history`");
        db.execSQL("DROP TABLE IF EXISTS `media_play_url`");
        if (AppDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDataBase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase db) {
        // Runs after createAllTables when the database file is new, then forwards the new db to
        // each registered callback in list order.
        if (AppDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDataBase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // mDatabase is assigned before internalInitInvalidationTracker(db) runs and before the listeners in mCallbacks see the db.
        AppDataBase_Impl.this.mDatabase = db;
        // Initializes the invalidation tracker's state on this connection. It runs before the
        // callbacks, so they receive a db whose tracker is already set up.
        AppDataBase_Impl.this.internalInitInvalidationTracker(db);
        if (AppDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDataBase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
        // Before any migration step, drops Room's FTS sync triggers from this db; onPostMigrate
        // adds nothing back.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase db) {
        // Builds the expected TableInfo for each table, reads the real one from the file with
        // TableInfo.read and compares them, in the order visit_history, pictures_attr,
        // search_history, media_play_url. The first mismatch returns a failed result carrying both
        // descriptions, so tables after it are not checked.
        final HashMap<String, TableInfo.Column> _columnsVisitHistory = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, SQL type, NOT NULL flag, position in the primary key (0 when
        // outside it), default value and origin. Here only id sits in the key, at position 1.
        _columnsVisitHistory.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // This default must match the DEFAULT clause in createAllTables, or this table fails
        // validation.
        _columnsVisitHistory.put("visitTime", new TableInfo.Column("visitTime", "INTEGER", true, 0, "CURRENT_TIMESTAMP", TableInfo.CREATED_FROM_ENTITY));
        // title is the one nullable column here (false flag), matching the absence of NOT NULL in
        // the DDL.
        _columnsVisitHistory.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitHistory.put("visitSeconds", new TableInfo.Column("visitSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitHistory.put("isToasted", new TableInfo.Column("isToasted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVisitHistory = new HashSet<TableInfo.ForeignKey>(0);
        // No foreign keys or indices are expected for visit_history.
        final HashSet<TableInfo.Index> _indicesVisitHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVisitHistory = new TableInfo("visit_history", _columnsVisitHistory, _foreignKeysVisitHistory, _indicesVisitHistory);
        final TableInfo _existingVisitHistory = TableInfo.read(db, "visit_history");
        if (!_infoVisitHistory.equals(_existingVisitHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "visit_history(cn.melrenia.qjm.database.table.VisitHistory).\n"
                  + " Expected:\n" + _infoVisitHistory + "\n"
                  + " Found:\n" + _existingVisitHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsPicturesAttr = new HashMap<String, TableInfo.Column>(3);
        // uri carries key position 1, the TEXT primary key declared by PRIMARY KEY(uri).
        _columnsPicturesAttr.put("uri", new TableInfo.Column("uri", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPicturesAttr.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPicturesAttr.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPicturesAttr = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPicturesAttr = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPicturesAttr = new TableInfo("pictures_attr", _columnsPicturesAttr, _foreignKeysPicturesAttr, _indicesPicturesAttr);
        final TableInfo _existingPicturesAttr = TableInfo.read(db, "pictures_attr");
        if (!_infoPicturesAttr.equals(_existingPicturesAttr)) {
          return new RoomOpenHelper.ValidationResult(false, "pictures_attr(cn.melrenia.qjm.database.table.PictureAttr).\n"
                  + " Expected:\n" + _infoPicturesAttr + "\n"
                  + " Found:\n" + _existingPicturesAttr);
        }
        final HashMap<String, TableInfo.Column> _columnsSearchHistory = new HashMap<String, TableInfo.Column>(2);
        _columnsSearchHistory.put("keywords", new TableInfo.Column("keywords", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSearchHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchHistory = new TableInfo("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory);
        final TableInfo _existingSearchHistory = TableInfo.read(db, "search_history");
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "search_history(cn.melrenia.qjm.database.table.SearchHistory).\n"
                  + " Expected:\n" + _infoSearchHistory + "\n"
                  + " Found:\n" + _existingSearchHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaPlayUrl = new HashMap<String, TableInfo.Column>(4);
        _columnsMediaPlayUrl.put("playUrl", new TableInfo.Column("playUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // vid is the only key column, matching PRIMARY KEY(vid); playUrl's false flag allows null.
        _columnsMediaPlayUrl.put("vid", new TableInfo.Column("vid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaPlayUrl.put("cacheTime", new TableInfo.Column("cacheTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaPlayUrl.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaPlayUrl = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaPlayUrl = new HashSet<TableInfo.Index>(1);
        // Expected index: not unique, over cacheTime then updateTime, both ascending, with the
        // exact name used by CREATE INDEX in createAllTables.
        _indicesMediaPlayUrl.add(new TableInfo.Index("index_media_play_url_cacheTime_updateTime", false, Arrays.asList("cacheTime", "updateTime"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMediaPlayUrl = new TableInfo("media_play_url", _columnsMediaPlayUrl, _foreignKeysMediaPlayUrl, _indicesMediaPlayUrl);
        final TableInfo _existingMediaPlayUrl = TableInfo.read(db, "media_play_url");
        if (!_infoMediaPlayUrl.equals(_existingMediaPlayUrl)) {
          return new RoomOpenHelper.ValidationResult(false, "media_play_url(cn.melrenia.qjm.database.table.MediaPlayUrls).\n"
                  + " Expected:\n" + _infoMediaPlayUrl + "\n"
                  + " Found:\n" + _existingMediaPlayUrl);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a2a0617dd12a48ca829cc41821b471e3", "6b745914191d8f04a04af508818c589c");
    // The SQLite helper takes the file name from the Room configuration, which
    // AppDataBase.getInstance sets to app_m_db. It uses _openCallback for create, upgrade and open
    // events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty. The tracker watches
    // only the four named tables, whose names must match the CREATE statements.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "visit_history","pictures_attr","search_history","media_play_url");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO class to the converter classes its implementation reports as required; Room
    // checks these against the converters supplied at build time. UnusedDao and ReservedDao appear
    // here although AppDataBase has no getter for them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UnusedDao.class, UnusedDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ReservedDao.class, ReservedDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SearchHistoryDao.class, SearchHistoryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MediaPlayUrlDao.class, MediaPlayUrlDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs and, below, no auto-migrations, so a version change on an
    // existing file has only the destructive fallback set in AppDataBase.
    final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<androidx.room.migration.Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<androidx.room.migration.Migration> _autoMigrations = new ArrayList<androidx.room.migration.Migration>();
    return _autoMigrations;
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries were allowed at
    // build time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction. If any statement throws, setTransactionSuccessful
      // is skipped and endTransaction rolls every delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `visit_history`");
      _db.execSQL("DELETE FROM `pictures_attr`");
      _db.execSQL("DELETE FROM `search_history`");
      _db.execSQL("DELETE FROM `media_play_url`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction closes, a full WAL checkpoint copies the committed changes into the
      // main file. The returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call sits within an
      // outer transaction that is still open. Otherwise it rebuilds the file to release the freed
      // pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MediaPlayUrlDao getMediaPlayUrlDao() {
    // Double-checked locking: the unlocked read serves later calls, and the second null check
    // under the lock stops two first-time callers from each building a MediaPlayUrlDaoImpl.
    if (_mediaPlayUrlDao != null) {
      return _mediaPlayUrlDao;
    } else {
      synchronized(this) {
        if(_mediaPlayUrlDao == null) {
          _mediaPlayUrlDao = new MediaPlayUrlDaoImpl(this);
        }
        return _mediaPlayUrlDao;
      }
    }
  }

  @Override
  public SearchHistoryDao getSearchHistoryDao() {
    // Same double-checked creation as getMediaPlayUrlDao; both getters lock on this database
    // object.
    if (_searchHistoryDao != null) {
      return _searchHistoryDao;
    } else {
      synchronized(this) {
        if(_searchHistoryDao == null) {
          _searchHistoryDao = new SearchHistoryDaoImpl(this);
        }
        return _searchHistoryDao;
      }
    }
  }
}
