/*
 * Room entity for one visited url, with its title, visit time, seconds and a toasted flag. The
 * generated id is the key, so one url can appear in many rows.
 */
package cn.melrenia.qjm.database.table;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 浏览记录，表 visit_history
 */
@Entity(tableName = "visit_history")
public class VisitHistory {
    @NonNull
    public String url = "";
    @ColumnInfo(defaultValue = "CURRENT_TIMESTAMP")
    public long visitTime;
    public String title;
    public int visitSeconds;
    public boolean isToasted;
    @PrimaryKey(autoGenerate = true)
    public int id;
}
