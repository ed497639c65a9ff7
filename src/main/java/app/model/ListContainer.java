/*
 * Holds one page of identifiable items together with a page size and a total count.
 */
package app.model;

import cn.melrenia.qjm.common.StringDateUtils;

import java.util.ArrayList;
import java.util.List;

public class ListContainer<T extends Identifiable> extends BaseModel implements Identifiable {
    protected List<T> items = new ArrayList<>();
    protected int pageSize;
    protected int totalCount;

    /**
     * Checks the list through StringDateUtils.isEmpty before asking its size and returns 0 when
     * that check passes; setItems stores whatever it is given, null included.
     */
    public int size2() {
        if(StringDateUtils.isEmpty(items)) return 0;
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
