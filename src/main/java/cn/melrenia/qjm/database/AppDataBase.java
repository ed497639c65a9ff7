/*
 * Room database over four entity tables at schema version 3, shared as one lazily built instance;
 * callers get it from getInstance and reach stored data through the two DAO accessors.
 */
package cn.melrenia.qjm.database;

import androidx.room.Database;

import cn.melrenia.qjm.AppContext;

import app.database.MediaPlayUrlDao;
import app.database.SearchHistoryDao;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import cn.melrenia.qjm.database.table.MediaPlayUrl;
import cn.melrenia.qjm.database.table.PictureAttr;
import cn.melrenia.qjm.database.table.SearchHistory;
import cn.melrenia.qjm.database.table.VisitHistory;

@Database(entities = { VisitHistory.class, PictureAttr.class, SearchHistory.class, MediaPlayUrl.class }, version = 3, exportSchema = false)
public abstract class AppDataBase extends RoomDatabase {
    private static AppDataBase instance;
    // Synchronized so that concurrent first calls build only one database.
    public static synchronized AppDataBase getInstance(){
        if (instance == null){
            RoomDatabase.Builder<AppDataBase> builder = Room.databaseBuilder(AppContext.getInstance(), AppDataBase.class, "app_m_db");
            // With no migrations registered, a stored schema version other than 3 makes Room drop
            // and recreate the tables, discarding their rows.
            builder.fallbackToDestructiveMigration();
            instance = builder.build();
        }
        return instance;
    }

    public abstract MediaPlayUrlDao getMediaPlayUrlDao();
    public abstract SearchHistoryDao getSearchHistoryDao();
}
