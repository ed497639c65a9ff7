/*
 * A RecyclerView that stores one flag, set with setAutoNestedParent and read back with
 * isScrollSyncEnabled. The class changes no scrolling by itself, so whatever syncs the list must
 * read the flag.
 */
package cn.melrenia.qjm.compotent.recyclerViewLibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 横向滑动的列表；所在的纵向列表滚动时，按纵向滚动距离同步横向滚动
 */
public class HorizontalScrollRecyclerView extends RecyclerView {
    /**
     * False by default, so syncing stays off until setAutoNestedParent(true) is called.
     */
    private boolean autoNestedParent;

    public HorizontalScrollRecyclerView(@NonNull Context context) {
        super(context);
    }

    public HorizontalScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param autoNestedParent 是否随所在的纵向列表同步横向滚动
     */
    public void setAutoNestedParent(boolean autoNestedParent) {
        this.autoNestedParent = autoNestedParent;
    }

    /**
     * Returns the same flag that setAutoNestedParent writes, under a different name.
     */
    public boolean isScrollSyncEnabled() {
        return autoNestedParent;
    }
}
