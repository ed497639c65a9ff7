/*
 * Fetches the content behind one or many URLs on xUtils background tasks. Each body is parsed with
 * UploadResult.parse together with its URL and handed to a ResponseCallback. Many URLs can be
 * fetched one after another inside a single task, or as separate concurrent tasks that append to
 * one shared result list. That list is delivered when the whole group has finished.
 */
package cn.talrolor.ui.api;

import androidx.annotation.NonNull;

import cn.melrenia.qjm.common.StringDateUtils;
import app.exception.ApiException;
import fetch.ContentFetcher;
import app.net.ResponseCallback;
import app.net.UrlBuilder;
import upload.UploadResult;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.x;

/**
 * 多任务处理
 */
public class TaskLoader extends UrlBuilder {
    /**
     * 获取单个数据
     *
     * @throws ApiException api接口异常
     */
    public void loadSingle(@NonNull final String url, final ResponseCallback<UploadResult> callback) throws ApiException {
        // A blank or null URL is rejected through callback.onErr before any task starts, so no
        // fetch happens.
        if (StringDateUtils.isBlankOrNull(url)) {
            callback.onErr("必要参数不能为空");
            return;
        }

        try {
            // ContentFetcher.fetch runs in doBackground, off the caller's thread. The method
            // returns once the task is started, and the outcome arrives only through the callback.
            x.task().start(new AbsTask<String>() {
                @Override
                protected String doBackground() throws Throwable {
                    return ContentFetcher.fetch(url);
                }

                @Override
                protected void onError(Throwable ex, boolean isCallbackError) {
                    ex.printStackTrace();
                    callback.onError(ex, isCallbackError);
                }

                @Override
                protected void onSuccess(String result) {
                    UploadResult uploadResult = UploadResult.parse(url, result);
                    callback.onSuccess(uploadResult);
                }
            });
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
    }

    /**
     * 创建获取单个链接数据的任务
     *
     * @param results 链接获取结果数据
     * @param url     链接地址
     * @return AbsTask<String>任务
     */
    @NonNull
    private static AbsTask<String> createFetchTask(List<UploadResult> results, String url) {
        // Each task appends its parsed result to the shared results list on success. A failure is
        // only printed here; reporting it to the caller is left to the group callback in loadMany.
        return new AbsTask<String>() {
            @Override
            protected String doBackground() throws Throwable {
                return ContentFetcher.fetch(url);
            }

            @Override
            protected void onError(Throwable ex, boolean isCallbackError) {
                ex.printStackTrace();
            }

            @Override
            protected void onSuccess(String result) {
                results.add(UploadResult.parse(url, result));
            }
        };
    }

    /**
     * 获取数据
     *
     * @param singleTask true在单个任务中依次获取，false每个链接独立任务并发执行
     * @param urls       URL组成的数组
     * @throws ApiException api接口异常
     */
    public void loadMany(ResponseCallback<List<UploadResult>> callback, boolean singleTask, @NonNull String... urls) throws ApiException {
        try {
            // The list is sized to urls.length but ends up shorter when fetches fail. An empty
            // urls array leaves it empty.
            final List<UploadResult> results = new ArrayList<>(urls.length);

            //单个任务内依次获取每个链接数据
            if (singleTask) {
                try {
                    x.task().start(new AbsTask<List<UploadResult>>() {
                        @Override
                        protected List<UploadResult> doBackground() throws Throwable {
                            // Links are fetched in array order. The first failure aborts the loop,
                            // so later links are skipped and onError is reported instead of
                            // onSuccess.
                            for (String link : urls) {
                                results.add(UploadResult.parse(link, ContentFetcher.fetch(link)));
                            }
                            return results;
                        }

                        @Override
                        protected void onSuccess(List<UploadResult> result) {
                            callback.onSuccess(results);
                        }

                        @Override
                        protected void onError(Throwable ex, boolean isCallbackError) {
                            ex.printStackTrace();
                            callback.onError(ex, isCallbackError);
                        }
                    });
                } catch (Exception e) {
                    throw ApiException.wrap(e);
                }
            } else {
                //独立任务，并发执行任务，获取每个链接数据
                AbsTask[] tasklist = new AbsTask[urls.length];

                for (int i = 0; i < urls.length; i++) {
                    tasklist[i] = createFetchTask(results, urls[i]);
                }

                // Results are appended as each task succeeds, so their order follows completion
                // rather than the order of urls. Each failing task reports through
                // callback.onError, and onAllFinished passes the shared list holding whichever
                // fetches succeeded.
                x.task().startTasks(new Callback.GroupCallback<AbsTask<String>>() {
                    @Override
                    public void onSuccess(AbsTask<String> result) {
                    }

                    @Override
                    public void onError(AbsTask<String> absTask, Throwable ex, boolean isCallbackError) {
                        callback.onError(ex, isCallbackError);
                    }

                    @Override
                    public void onCancelled(AbsTask<String> result, Callback.CancelledException cex) {

                    }

                    @Override
                    public void onAllFinished() {
                        callback.onSuccess(results);
                    }

                    @Override
                    public void onFinished(AbsTask<String> result) {
                    }
                }, tasklist);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
    }
}
