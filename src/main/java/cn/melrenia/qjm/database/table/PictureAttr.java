/*
 * Room entity holding a width and height keyed by a uri string, with public fields mapped straight
 * to columns.
 */
package cn.melrenia.qjm.database.table;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 图片尺寸，表 pictures_attr
 */
@Entity(tableName = "pictures_attr")
public class PictureAttr {
    @PrimaryKey
    @NonNull
    public String uri = "";
    public int width;
    public int height;
}
