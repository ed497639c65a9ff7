package app.database;

import androidx.room.Dao;

/**
 * Unused对应的数据访问层
 */
@Dao
public interface UnusedDao {

}
