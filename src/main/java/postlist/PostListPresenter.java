/*
 * Loads one page of the latest posts and hands it to the loader's callback. The constructor reads
 * a list descriptor from the saved state. fetch tags each returned item and the response with that
 * descriptor, and on a forced load it also puts a topic list at the top before calling back.
 */
package postlist;

import androidx.lifecycle.SavedStateHandle;

import app.article.ArticleCollection;
import app.article.ArticleWrapper;
import app.base.AsyncLoader;
import app.base.SimpleLoader;
import app.model.ConfigNode;
import app.news.model.NewsListResponse;
import app.term.RecommendState;
import app.term.TaxonomyType;
import app.term.TermList;

import app.exception.ApiException;

import cn.talrolor.ui.api.ContentApi;

import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 加载最新文章列表
 */
public class PostListPresenter extends SimpleLoader<ContentApi, ArticleWrapper> {

    /**
     * 是否显示专题列表头
     */
    private boolean showTopicHeader = true;

    protected ConfigNode<?> paramObject;
    public PostListPresenter(final SavedStateHandle handle) {
        super(handle);
        try {
            // A NullPointerException here is logged and swallowed, so paramObject stays null and
            // the items are tagged with null.
            paramObject = handle.get("_object");
        } catch (final NullPointerException e) {
            LogUtil.e("向VM传参出现错误了" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void fetch(boolean refresh, AsyncLoader<ContentApi, ArticleWrapper>.ResultCallback callback) throws ApiException {
        // The URL is a template with page and pageSize placeholders; the current page, pageSize
        // and isForce are passed alongside it.
        NewsListResponse response = params.loadPosts(
                "https://api.newsapp.example/api/v20210312/post/getNowPostList/page/${page}/pageSize/${pageSize}",
                url,
                logicId,
                page,
                pageSize,
                true,
                isForce);

        // 用于标记文章来自哪个列表
        for (final ArticleCollection node : (List<ArticleCollection>) response.getItems()) {
            node.setTarget(paramObject);
        }
        response.setTarget(this.paramObject);

        // 默认显示专题列表
        if (isForce && showTopicHeader) {
            // This runs only on a forced load. The topic list is added after the tagging loop, so
            // it is not given the target. Its key combines the page number, e.g. page 2 gives
            // now_topic_list_page_2.
            TermList list = params.loadTagRecommend(
                    TaxonomyType.Topic, // 获取专题列表
                    RecommendState.Open, // 开放的专题
                    "0",// 上次的id, 直接传入0即可
                    page,
                    pageSize, // 分页大小
                    "now_topic_list_page_" + page,
                    true);

            // 将专题列表添加到列表顶部
            response.getItems().add(0, list);
        }

        callback.onLoaded(response);
    }
}
