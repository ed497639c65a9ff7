/*
 * Loads topic pages and their category lists and publishes each result to LiveData, using null to
 * signal failure. Category-list and content-page requests go through a SpecialTaskManager, which
 * onCleared cancels and then drops, so those two loaders must not be called after the ViewModel is
 * cleared. Topic detail is loaded on an xUtils background task and posted to the inherited
 * liveData instead. Each load method returns a Cancelable for its own request.
 */
package cn.melrenia.qjm.arch.viewmodule.special;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import app.base.DataViewModel;
import app.net.ResponseCallback;
import app.news.model.NewsItem;
import app.news.model.NewsListResponse;
import special.CategoryPage;
import special.SpecialCategory;
import special.SpecialPage;

import cn.talrolor.ui.api.ContentApi;
import cn.melrenia.qjm.ui.command.special.SpecialTaskManager;

import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.common.util.LogUtil;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

public class SpecialViewModel extends DataViewModel {
    private MutableLiveData<CategoryPage> listResult = new MutableLiveData<>();
    private MutableLiveData<NewsListResponse<NewsItem>> pageResult = new MutableLiveData<>();
    private SpecialTaskManager command = new SpecialTaskManager();

    public SpecialViewModel(SavedStateHandle handle) {
        super(handle);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        command.cancelAll();
        command = null;
    }

    public MutableLiveData<NewsListResponse<NewsItem>> getPageResult() {
        return pageResult;
    }

    public MutableLiveData<CategoryPage> getListResult() {
        return listResult;
    }

    public Callback.Cancelable loadSpecialList(SpecialPage page, final int specialId, final boolean isForce) {
        return command.loadGroupLimit(page, specialId, isForce, new ResponseCallback<CategoryPage>() {
            @Override
            public void onErr(String err) {
                listResult.setValue(null);
            }

            @Override
            public void onSucc(CategoryPage result, UriRequest req) {
                //为专题分类设置初始页码和专题ID
                List<NewsItem> list = result.getItems();

                // Only header items of type SpecialCategory are reset to page 1 and given
                // specialId, which gives each category header the topic id and starting page that
                // loadSpecialPage takes.
                for (NewsItem item : list) {
                    if (item instanceof SpecialCategory) { //如果是头部对象
                        item.setPage(1);
                        ((SpecialCategory) item).setSpecialId(specialId);
                    }
                }

                listResult.setValue(result);
            }
        });
    }

    /**
     * @param specialId 专题ID
     * @param page      页码
     * @param pageSize  页长度
     * @param sid       category id
     * @param isForce   是否强制获取数据
     */
    public Callback.Cancelable loadSpecialPage(int specialId, int page, int pageSize, int sid, boolean isForce) {
        return command.loadContentList(specialId, page, pageSize, sid, isForce, new ResponseCallback<NewsListResponse>() {
            @Override
            public void onErr(String err) {
                // A failure posts null to pageResult, the same signal loadSpecialList uses on
                // listResult.
                pageResult.setValue(null);
            }

            @Override
            public void onSucc(NewsListResponse result, UriRequest req) {
                pageResult.setValue(result);
            }
        });
    }

    public Callback.Cancelable loadSpecialDetail(final String specialKey, final int page, final boolean isForce) {
        return x.task().start(new AbsTask<SpecialPage>() {

            @Override
            protected void onError(Throwable e, boolean isOnCallback) {
                LogUtil.e(e.getMessage());
                // When the error is raised inside the success callback, liveData is left as it is,
                // so a value already posted is not overwritten with null.
                if (!isOnCallback) liveData.setValue(null);
            }

            @Override
            protected SpecialPage doBackground() throws Throwable {
                return new ContentApi().loadSpecialDetail(specialKey, page, isForce);
            }

            @Override
            protected void onSuccess(SpecialPage result) {
                liveData.setValue(result);
            }
        });
    }

}
