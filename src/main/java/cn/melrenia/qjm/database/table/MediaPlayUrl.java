/*
 * Room entity for a play URL cached under its vid. The index on cacheTime then updateTime speeds
 * queries that filter or sort on cacheTime, alone or followed by updateTime.
 */
package cn.melrenia.qjm.database.table;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * 缓存的播放地址，表 media_play_url。cacheTime 为 Unix 秒
 */
@Entity(tableName = "media_play_url", indices = {@Index({"cacheTime", "updateTime"})})
public class MediaPlayUrl {
    private String playUrl;
    @PrimaryKey
    @NonNull
    private String vid = "";
    private long cacheTime;
    private long updateTime;

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    @NonNull
    public String getVid() {
        return vid;
    }

    public void setVid(@NonNull String vid) {
        this.vid = vid;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
