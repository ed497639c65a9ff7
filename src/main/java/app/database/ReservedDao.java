package app.database;

import androidx.room.Dao;

/**
 * 保留的数据库对应的数据访问层
 */
@Dao
public interface ReservedDao {

}
