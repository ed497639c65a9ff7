package cn.melrenia.qjm.database;

import androidx.room.Database;

import cn.melrenia.qjm.AppContext;

import app.database.MediaPlayUrlDao;
import app.database.SearchHistoryDao;

import e0.q_2;
import e0.r_2;

import entity.MediaPlayUrl;
import entity.PictureAttr;
import entity.SearchHistory;
import entity.VisitHistory;

/**
 * Version 3 and this entity list must change together with the tables, the identity hash and the
 * version 3 passed in AppDataBase_Impl.
 */
@Database(entities = { VisitHistory.class, PictureAttr.class, SearchHistory.class, MediaPlayUrl.class }, version = 3, exportSchema = false)
public abstract class AppDataBase extends r_2 {
    private static AppDataBase instance;
    // Builds the database once on first call and returns the same instance afterwards.
    public static AppDataBase getInstance(){
        if (instance == null){
            r_2.a_2<AppDataBase> builder = q_2.a(AppContext.getInstance(), AppDataBase.class, "app_m_db");
            builder.e();
            instance = builder.d();
        }
        return instance;
    }

    public abstract MediaPlayUrlDao getMediaPlayUrlDao();
    public abstract SearchHistoryDao getSearchHistoryDao();
}
