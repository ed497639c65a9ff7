/*
 * Runs special-page data loads as xUtils background tasks and keeps every handle in a list so
 * cancelAll can stop them together. Each loader builds a cache key from its arguments, calls
 * ContentApi inside doBackground, and passes the result or the error to its ResponseCallback.
 * Handles are added on every load and leave the list only through cancelAll.
 */
package cn.melrenia.qjm.ui.command.special;

import java.util.ArrayList;
import java.util.List;

import app.news.model.NewsListResponse;

import app.net.ResponseCallback;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

import special.CategoryPage;
import special.SpecialPage;

import cn.talrolor.ui.api.ContentApi;

public class SpecialTaskManager {
    /**
     * Entries stay in the list after their tasks finish, so the list grows with each load until
     * cancelAll runs.
     */
    private final List<Callback.Cancelable> tasks = new ArrayList<>();

    public void cancelAll() {
        for (Callback.Cancelable task : tasks) {
            // Null handles and handles already cancelled are skipped, so cancel is not called on
            // them twice.
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        }
        // Clearing after the loop drops every handle, including those that finished on their own.
        tasks.clear();
    }

    public Callback.Cancelable loadGroupLimit(
            SpecialPage page,
            int clicktimes,
            boolean isReload,
            ResponseCallback<CategoryPage> callback) {
        Callback.Cancelable cancelable = x.task().start(new AbsTask<CategoryPage>() {
            @Override
            protected CategoryPage doBackground() throws Throwable {
                int specialId = page.getId();
                // For example, page id 4 with clicktimes 2 gives "special_4_group_limit_2".
                // isReload is not part of the key.
                String cacheKey = "special_" + specialId + "_group_limit_" + clicktimes;
                ContentApi api = new ContentApi();
                return api.loadSpecialGroups(cacheKey, page, clicktimes, isReload);
            }

            @Override
            protected void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
                // The error is logged, then passed on with the same isOnCallback flag.
                callback.onError(ex, isOnCallback);
            }

            @Override
            protected void onSuccess(CategoryPage data) {
                callback.onSuccess(data);
            }
        });
        tasks.add(cancelable);
        return cancelable;
    }


    public Callback.Cancelable loadContentList(
            int specialId,
            int groupId,
            int pageIndex,
            int pageSize,
            boolean isReload,
            final ResponseCallback<NewsListResponse> callback) {

        // start hands back the task itself, which is stored in the same list as any other
        // Cancelable.
        AbsTask<NewsListResponse> cancelable = x.task().start(new AbsTask<NewsListResponse>() {
            @Override
            protected NewsListResponse doBackground() throws Throwable {
                // Example: specialId 7, groupId 3 with pageIndex 1 gives "special_7_group_3_content_list_1".
                String cacheKey = "special_" + specialId + "_group_" + groupId + "_content_list_" + pageIndex;
                ContentApi api = new ContentApi();
                return api.loadSpecialPosts(cacheKey, specialId, groupId, pageIndex, pageSize, isReload);
            }

            @Override
            protected void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.e(ex.getMessage());
                callback.onError(ex, isOnCallback);
            }

            @Override
            protected void onSuccess(NewsListResponse data) {
                callback.onSuccess(data);
            }
        });
        tasks.add(cancelable);
        return cancelable;
    }

}
