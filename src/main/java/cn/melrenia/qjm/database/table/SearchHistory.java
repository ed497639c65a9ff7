/*
 * Room entity for one search keyword. The id is left at 0 and Room generates it on insert, so
 * nothing here stops the same keyword from being stored in separate rows.
 */
package cn.melrenia.qjm.database.table;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 搜索记录，表 search_history
 */
@Entity(tableName = "search_history")
public class SearchHistory {
    @NonNull
    private String keywords = "";
    @PrimaryKey(autoGenerate = true)
    private long id;

    @NonNull
    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(@NonNull String keywords) {
        this.keywords = keywords;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
