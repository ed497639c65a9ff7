/*
 * Declares Room access to the media_play_url cache table: insert or replace rows, look one up by
 * vid and update time, and delete either all rows or those cached seven or more days ago.
 */
package app.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import cn.melrenia.qjm.database.table.MediaPlayUrl;

/**
 * 缓存播放的信息。主要是缓存播放地址。 缓存7天
 */
@Dao
public interface MediaPlayUrlDao {
  @Query("DELETE FROM media_play_url")
  void deleteAll();

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  long[] insert(MediaPlayUrl... users);

  @Query("SELECT * FROM media_play_url where vid =:id and updateTime =:updateTime")
  MediaPlayUrl findByVidAndUpdateTime(String id, long updateTime);

  /**
   * 删除7天前的数据
   */
  @Query("delete from media_play_url where cacheTime <= strftime('%s', 'now','-7 days') ")
  void deleteExpired();
}
