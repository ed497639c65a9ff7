package binder;

import android.content.Context;

import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.StorageUtils;

/**
 * Item binder: fills one holder from one item. Despite the name it is not a RecyclerView adapter;
 * the list adapters create one binder per row type and call bind for each row.
 */
public abstract class BaseRecyclerAdapter<VH, T> {
    public static int screenWidth = StorageUtils.getScreenWidth();
    public static ImageUrlBuilder urlBuilder = new ImageUrlBuilder();
    public static ImageUrlBuilder thumbUrlHelper = new ImageUrlBuilder();

    protected Context context;
    protected ImageLoader imageLoader;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
    }

    public abstract void bind(VH holder, T item);
}
