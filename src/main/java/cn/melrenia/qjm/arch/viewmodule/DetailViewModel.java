/*
 * Provides two independent flows for a comment detail screen. fetchDetailTask loads a page of
 * comments through CommentApi on an xUtils background task and posts it to detailResult.
 * requestDetail submits a comment through CommentRequest and posts the returned string to the
 * inherited liveData. Each flow keeps its own Cancelable, and onCleared cancels both.
 */
package cn.melrenia.qjm.arch.viewmodule;

import androidx.lifecycle.MutableLiveData;

import app.base.DataViewModel;
import callback.Callback2;
import app.news.model.Comment;
import app.news.model.CommentListResponse;
import request.CommentRequest;

import cn.talrolor.ui.api.CommentApi;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class DetailViewModel extends DataViewModel<String> {

    private Callback.Cancelable detailRequest;
    /**
     * Kept apart from the inherited liveData, which carries only submit results, so observers of
     * the comment list never see submit responses.
     */
    private final MutableLiveData<CommentListResponse> detailResult = new MutableLiveData<>();
    private Callback.Cancelable taskRequest;

    @Override
    protected void onCleared() {
        super.onCleared();
        if (detailRequest != null) {
            detailRequest.cancel();
        }
        if (taskRequest != null) {
            taskRequest.cancel();
        }
    }

    public MutableLiveData<CommentListResponse> getDetailResult() {
        return detailResult;
    }

    /**
     * doBackground runs loadComments off the calling thread. Any thrown error gives
     * detailResult.setValue(null). Each call overwrites taskRequest, so onCleared cancels only the latest
     * task.
     */
    public void fetchDetailTask(final int type, final String id, final int page, final int pageSize, boolean onlyCache) {
        final CommentApi api = new CommentApi();
        // The Cancelable returned by start is what onCleared uses to stop this task.
        taskRequest = x.task().start(new AbsTask<CommentListResponse>() {

            @Override
            protected void onError(Throwable throwable, boolean b) {
                // Null here means the load failed; a successful load always posts the response
                // object itself.
                detailResult.setValue(null);
            }

            // Overridden only to call super, so starting the task does nothing extra.
            @Override
            protected void onStarted() {
                super.onStarted();
            }

            @Override
            protected CommentListResponse doBackground() throws Throwable {
                return api.loadComments(type, page, pageSize, id, onlyCache);
            }

            @Override
            protected void onSuccess(CommentListResponse commentListResponse) {
                detailResult.setValue(commentListResponse);
            }
        });

    }

    /**
     * comment must be non-null. Only comments with a positive association id are submitted, and
     * others give liveData.setValue(null). The image URL stays null when the comment has no image.
     */
    public void requestDetail(final Comment comment) {
        if (comment.getAssociationId() > 0) {
            String imageUrl = null;
            // The image is optional; only its URL is passed on to the submit call.
            if (comment.getImage() != null) {
                imageUrl = comment.getImage().getUrl();
            }
            // Arguments go in this order: association id, parent comment, content, image URL, then
            // callback. Each call replaces detailRequest, so onCleared cancels only the latest
            // submit.
            detailRequest = new CommentRequest().submit(comment.getAssociationId(), comment.getCommentParent(), comment.getContent4(), imageUrl,
                new Callback2<String>() {
                    @Override
                    public void onSuccess(boolean isCache, String result) {
                        liveData.setValue(result);
                    }

                    @Override
                    public void onError(String message) {
                        LogUtil.e("发生错误:" + message);
                        liveData.setValue(null);
                    }
                });
        } else {
            liveData.setValue(null);
        }
    }
}
