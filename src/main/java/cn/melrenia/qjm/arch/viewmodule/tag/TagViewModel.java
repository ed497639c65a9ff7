/*
 * Adds tags and loads tag lists and tag posts through ContentApi and HttpHelper. addTag reports
 * through the caller's ResponseCallback, while the two list loaders run on xUtils background tasks
 * and post a TermList, or null on error, to the inherited liveData. Each list load stores its task
 * in requestHandle, replacing the previous one, and onCleared cancels only whichever task was
 * started last.
 */
package cn.melrenia.qjm.arch.viewmodule.tag;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.melrenia.qjm.common.StringDateUtils;
import cn.talrolor.ui.api.ContentApi;

import app.base.DataViewModel;
import app.model.ApiResult;
import app.model.ErrorResult;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.net.UrlBuilder;
import app.term.RecommendState;
import app.term.TaxonomyType;
import app.term.Term;
import app.term.TermList;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

/**
 * 标签相关的数据加载
 */
public class TagViewModel extends DataViewModel<TermList> {

    /**
     * One ContentApi instance is shared by both list loaders.
     */
    private final ContentApi api = new ContentApi();
    /**
     * Starting a new list task overwrites this handle without cancelling the earlier task.
     */
    private Callback.Cancelable requestHandle;

    @Override
    protected void onCleared() {
        super.onCleared();
        if (requestHandle != null) {
            requestHandle.cancel();
        }
    }

    /**
     * 添加tag
     */
    public void addTag(@NonNull final String tagTitle, final ResponseCallback<Term> callback) {
        // The add request is not stored in requestHandle, so onCleared does not cancel it.
        HttpHelper.post2(HttpHelper.buildParams("https://api.portal.example/api/v20220409/tag/add", null,
                new UrlBuilder.ParamsBuilder<String, String>().add("title", tagTitle)), new ResponseCallback<String>() {
            @Override
            public void onErr(String s) {
                callback.onErr(s);
            }

            @Override
            public void onSucc(String s, UriRequest req) {
                // The body is first checked for a success status. Only then is the term read, from
                // the "data" field when present or else from the whole body.
                ApiResult result = ErrorResult.fromJson(s);
                //错误代码处理
                if (result.isSuccess()) {
                    try {
                        JSONObject json = new JSONObject(s);
                        Term term;
                        if (json.has("data")) {
                            term = Term.fromJson(json.optString("data"));
                        } else {
                            term = Term.fromJson(s);
                        }
                        // A term counts as created only with a positive id and a non-blank title.
                        // Anything else reports a parse error, and any exception while parsing
                        // goes to onErr with its message.
                        if (term != null && term.getId() > 0 && !StringDateUtils.isBlankOrNull(term.getTitle())) {
                            callback.onSucc(term, req);
                        } else {
                            callback.onErr("返回结果解析异常,未知错误!");
                        }
                    } catch (Exception e) {
                        callback.onErr(e.getMessage());
                    }
                } else {
                    callback.onErr(result.getMessage());
                }

            }
        });
    }

    /**
     * 获取指定tag内的文章
     */
    public void loadTagPosts(@Nullable TaxonomyType taxonomyType, RecommendState recommendState,
                             String tagId, int page, int pageSize, String aty, boolean isForce) {
        // The filters are passed to loadTagRecommend as given; a null taxonomyType is allowed.
        requestHandle = x.task().start(new AbsTask<TermList>() {
            @Override
            protected void onError(Throwable e, boolean isOnCallback) {
                liveData.setValue(null);
            }

            @Override
            protected TermList doBackground() throws Throwable {
                return api.loadTagRecommend(taxonomyType, recommendState, tagId, page, pageSize, aty, isForce);
            }

            @Override
            protected void onSuccess(TermList result) {
                liveData.setValue(result);
            }
        });
    }

    /**
     * 获取tag列表
     */
    public void loadTagListPage(@Nullable String name, int page, int pageSize, boolean isForce) {
        // E.g. name "news" with page 2 gives the key "tag_list_news_2", while a null or blank name
        // on page 2 gives "tag_list_2".
        requestHandle = x.task().start(new AbsTask<TermList>() {
            @Override
            protected void onError(Throwable e, boolean isOnCallback) {
                liveData.setValue(null);
            }

            @Override
            protected TermList doBackground() throws Throwable {
                // This key depends on name and page; a blank name keeps the page-only key "tag_list_<page>".
                return api.loadTagList(name, page, pageSize, "tag_list_"
                        + (StringDateUtils.isBlankOrNull(name) ? "" : name + "_") + page, isForce);
            }

            @Override
            protected void onSuccess(TermList result) {
                liveData.setValue(result);
            }
        });
    }
}
