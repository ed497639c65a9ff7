/*
 * Declares Room access to search history: insert keyword rows while skipping conflicts, list the
 * latest non-empty keywords up to a limit, and delete rows by keyword or entirely.
 */
package app.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import cn.melrenia.qjm.database.table.SearchHistory;

import java.util.List;

/**
 * 搜索记录
 */
@Dao
public interface SearchHistoryDao {
  @Query("DELETE FROM search_history")
  void deleteAll();

  @Query("DELETE FROM search_history Where keywords in (:keywords)")
  void deleteByKeywords(String... keywords);

  @Query("SELECT * FROM search_history Where keywords != '' Order by id desc limit :limit")
  List<SearchHistory> get(int limit);

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  long[] insert(SearchHistory... users);
}
