/*
 * Runs a subclass's fetch on a new background thread for each load call and publishes the
 * resulting article collection through the inherited LiveData. load records the request fields for
 * fetch to read, stops tracking any earlier worker and starts a new one. The volatile worker field
 * decides whether a result still counts: only the latest worker may post, and onCleared clears it
 * so late results are dropped.
 */
package app.base;

import androidx.lifecycle.SavedStateHandle;

import app.article.ArticleCollection;
import app.exception.ApiException;
import app.net.UrlBuilder;

import org.xutils.common.util.LogUtil;

/**
 * 异步加载器基类
 */
public abstract class AsyncLoader<A extends UrlBuilder, T extends ArticleCollection> extends DataViewModel<T> {
    protected String url;

    /**
     * Supplied through setParams for subclasses to use; it stays null until setParams is called.
     */
    protected A params;
    protected int page = 1;
    protected int pageSize = 1;
    protected String keyword;
    protected boolean isForce;

    protected int logicId;

    /**
     * Volatile so that worker threads see the replacement or clearing done by load and onCleared
     * on the calling thread; comparing it with Thread.currentThread() is how stale results are
     * recognised.
     */
    private volatile Thread worker;

    public AsyncLoader(SavedStateHandle owner) {
        super(owner);
    }

    @Override
    protected void onCleared() {

        // Interrupting only sets a flag; a fetch that ignores interruption still runs, but its
        // result is dropped because the worker is no longer current.
        if(worker != null) {
            worker.interrupt();
            worker = null;
        }

        super.onCleared();
    }

    public void load(final int logicId, String url,int page, int pageSize, final boolean refresh, final boolean force) {
        // These fields are written before start(), so the new worker's fetch sees this call's
        // values, but a later load overwrites them while an older fetch may still be reading them.
        this.logicId = logicId;
        this.url = url;
        this.page = page;
        this.pageSize = pageSize;
        this.isForce = refresh;

        // The previous worker is interrupted before a new one starts; its callback can still
        // fire unless fetch checks interruption, but its result is not posted.
        if(worker != null) {
            worker.interrupt();
            worker = null;
        }

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AsyncLoader.this.fetch(force, new ResultCallback() {
                        @Override
                        public void onLoaded(T articles) {
                            LogUtil.e("获取到的条数：" + articles.getItemCount() + "，logicID:" + logicId);
                            if (worker != Thread.currentThread()) {
                                return;
                            }
                            liveData.postValue(articles);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e("获取数据出错" + e.getMessage());
                    e.printStackTrace();
                    if (worker != Thread.currentThread()) {
                        return;
                    }
                    // Null is the failure signal observers receive, and it is posted only while
                    // this worker is still current.
                    liveData.postValue(null);
                }
            }
        });

        worker.start();
    }

    public void setParams(A params) {
        this.params = params;
    }

    /**
     * Implementations report their data through callback.onLoaded; throwing instead makes the
     * worker post null.
     */
    protected abstract void fetch(boolean force, ResultCallback callback) throws ApiException;


    public abstract class ResultCallback {
        public abstract void onLoaded(T articles);
    }
}
