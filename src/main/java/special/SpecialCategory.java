package special;

import app.news.model.NewsItem;

/**
 * 专题分类
 */
public class SpecialCategory extends NewsItem {

    private int specialId;

    /**
     * Holds the owning special's id, taken from "special_id" or from the enclosing SpecialPage.
     */
    private int id2;

    /**
     * 是否可以显示查看更多
     */
    private boolean hasMore = false;
    /**
     * 文章布局
     */
    private LayoutStyle layoutStyle = LayoutStyle.Normal;

    public int getSpecialId() {
        return specialId;
    }

    public int getId2() {
        return id2;
    }

    /**
     * Stays false unless set; CategoryPage sets it true on trailers of categories that have data.
     */
    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setLayoutStyle(LayoutStyle layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    public void setSpecialId(int id) {
        specialId = id;
    }

    public void setId2(int id2) {
        this.id2 = id2;
    }

    /**
     * 加载更多时每页的条数: the group limit, which SpecialViewModel.loadSpecialList stores as
     * specialId, so page 2 starts after the posts the group shows.
     */
    public int getPageSize() {
        return specialId;
    }
}
