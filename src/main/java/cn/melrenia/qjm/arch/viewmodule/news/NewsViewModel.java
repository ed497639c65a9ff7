/*
 * Loads a paged news list for one channel and rewrites its items before passing them to the loader
 * callback. The constructor reads a ConfigNode and a search keyword from the SavedStateHandle.
 * fetch then picks either a category URL or a keyword search, adjusts each item's layout and style
 * from the ListPageConfig, and may insert a region block and a recommend-authors block before it
 * calls callback.onLoaded. totalPages carries state between fetch calls: a forced load or
 * onCleared resets it, and the recommend block is appended only while it is negative. Two extra
 * methods run tag and sid queries on xUtils tasks and post their results to LiveData.
 */
package cn.melrenia.qjm.arch.viewmodule.news;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import cn.melrenia.qjm.common.StringDateUtils;
import cn.talrolor.ui.api.ContentApi;

import app.article.Article;
import app.article.ArticleCollection;
import app.article.ArticleData;
import app.article.ArticleTag;
import app.article.ArticleWrapper;
import app.article.TypedArticleItem;
import app.base.AsyncLoader;
import app.base.SimpleLoader;
import callback.Callback2;
import xsq.XsqConfig;
import app.exception.ApiException;
import app.model.ChannelConfig;
import app.model.ConfigNode;
import app.model.ListPageConfig;
import app.news.model.NewsListResponse;
import recommend.RecommendAuthorsLoader;
import app.region.RegionConfigLoader;
import app.net.UrlBuilder;

import java.util.List;

import org.xutils.common.task.AbsTask;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class NewsViewModel extends SimpleLoader<ContentApi, ArticleWrapper> {
    /**
     * The field defaults are replaced only when the ConfigNode supplies non-null parts, so
     * countyConfig and listConfig are never null after construction.
     */
    protected ChannelConfig countyConfig = new ChannelConfig();
    protected ListPageConfig listConfig = new ListPageConfig();
    protected int startPage = 1;
    /**
     * -1 means the recommend-authors block has not yet been placed for the current refresh; fetch
     * sets it to a page number once it appends that block.
     */
    int totalPages = -1;

    public MutableLiveData<NewsListResponse> listResult = new MutableLiveData<>();

    protected ConfigNode<?> sourceObject;

    public NewsViewModel(SavedStateHandle handle) {
        super(handle);
        try {
            // With no "_object" entry, sourceObject stays null, and the default configs and a
            // startPage of 1 are kept.
            sourceObject = (ConfigNode<?>) handle.get("_object");
            if (sourceObject != null) {
                if (sourceObject.getDynamicPart() != null) {
                    listConfig = sourceObject.getDynamicPart();
                }
                if (sourceObject.getExtraConfig() != null) {
                    countyConfig = sourceObject.getExtraConfig();
                }

                // fetch stores startPage in totalPages when the recommend position falls within
                // the first page.
                startPage = sourceObject.getPageStartIndex();
            }
            // A non-blank keyword makes fetch use search instead of the category list.
            keyword = (String) handle.get("exapi");
        } catch (NullPointerException e) {
            LogUtil.e("向VM传参出现错误了" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Loads one recommend-authors article from the window given by listConfig's start and count,
     * forcing the load when the list is not cached, and inserts it only if it has pictures. A
     * negative position appends it. A position past the list size also falls back to appending,
     * e.g. position 30 in a 20-item list adds it as item 21.
     */
    private void appendRecommendAuthors(final ArticleWrapper list, final int position, final boolean isCached) {
        final int count = listConfig.getRecommendCount();
        final int offset = listConfig.getRecommendStart();
        final boolean isForce = !isCached;
        final Article diversion = new RecommendAuthorsLoader(offset, count, isForce).load();
        if (diversion != null && !StringDateUtils.isEmpty(diversion.getPictures())) {
            diversion.setMode(ArticleData.ArticleLayout.TYPE_RECOMMEND_AUTHORS);
            List items = list.getItems();
            try {
                if (position < 0) {
                    items.add(diversion);
                } else {
                    items.add(position, diversion);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                //容错处理
                items.add(diversion);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Resetting here makes a later fetch treat the recommend block as not yet placed.
        totalPages = -1;
    }

    @Override
    protected void fetch(boolean isCached, AsyncLoader<ContentApi, ArticleWrapper>.ResultCallback callback) throws ApiException {
        String newsUrl;
        // Single-column categories on a cached, forced load use a fixed page size of 10. Their URL
        // also carries the force flag and the cache time stored for url.
        if (ConfigNode.isSingleColumn(logicId) && isCached && isForce) {
            this.pageSize = 10;

            long lastForceRefreshTime = prefs.getCacheTime(url);
            //单栏位参数不一样
            newsUrl = UrlBuilder.build("https://api.portal.example/api/v20210312/publishLibrary/fetchListByCategoryId/category_id/${logicId}/page/${page}/pageSize/${pageSize}/isForceRefresh/${isForceRefresh}/lastForceRefreshTime/${lastForceRefreshTime}",
                    new UrlBuilder.ParamsBuilder<String, Object>()
                            .add("isForceRefresh", "yes").add("lastForceRefreshTime", lastForceRefreshTime));
        } else {
            newsUrl = "https://api.portal.example/api/v20210312/publishLibrary/fetchListByCategoryId/category_id/${logicId}/page/${page}/pageSize/${pageSize}";
        }

        NewsListResponse result;
        // A non-blank keyword switches to search. newsUrl is then unused and the result id is
        // set from logicId.
        if (StringDateUtils.isBlankOrNull(keyword)) {
            result = params.loadPosts(newsUrl, url, logicId, page, this.pageSize, isCached, isForce);
        } else {
            result = params.loadPostList(url, keyword, logicId, page, this.pageSize, isCached, isForce);
            result.setId(logicId);
        }

        List<ArticleCollection> list = result.getItems();
        // compactCount caps how many leading positions of this page may become compact text, and
        // compactTexts is the exclusive upper bound on an item's count. E.g. with 3 and 5, only
        // items 0 to 2 whose count is below 5 qualify.
        int compactCount = listConfig.getCompactCount();
        int compactTexts = listConfig.getCompactLessThanOrder();
        int topCount = listConfig.getTopItemOrder();
        ArticleTag top = listConfig.getTopItemStyle();
        int i = 0;
        // Every item gets the source node as its target. Layout and top-style rewriting happen
        // only on forced loads, while tag styling runs on every load and comes after, so a
        // matching tag style overrides the top style.
        for (ArticleCollection item : list) { //README: 对新闻进行处理
            item.setTarget(sourceObject);
            // This check uses sourceObject's id, while the URL choice above uses logicId.
            if (sourceObject != null && ConfigNode.isSingleColumn(sourceObject.getId())) {
                item.setText("");//单栏目去除摘要显示，这里统一处理
            }
            if (isForce) {
                if (listConfig.hasCompactText()) {
                    if (item.getCount() < compactTexts && i < compactCount) {
                        ArticleData.ArticleLayout mode = item.getMode();
                        // Items already laid out as region or recommend-author blocks keep their
                        // layout even when they qualify.
                        if (mode != ArticleData.ArticleLayout.TYPE_XSQ && mode != ArticleData.ArticleLayout.TYPE_RECOMMEND_AUTHORS) {
                            item.setMode(ArticleData.ArticleLayout.TYPE_COMPACT_TEXT);
                            item.setUrl("");
                        }
                    }
                }

                if (listConfig.isTopItemEnabled()) {
                    // Items with a count below topCount get the top style and all others have it
                    // cleared, e.g. topCount 2 styles items whose count is 0 or 1.
                    if (item.getCount() < topCount) {
                        item.setStyle(top);
                    } else {
                        item.setStyle(null);
                    }
                }
            }
            // i advances for every item, whatever its layout, so compactCount limits positions
            // rather than the number of changed items.
            i++;

            if (!StringDateUtils.isEmpty(listConfig.getTags())) {
                ArticleData.ArticleType type = item.getType();
                if (type != null) {
                    for (TypedArticleItem t : listConfig.getTags()) {
                        if (t.isTop() && t.getType() != null) {
                            // Only tags flagged top that have a type are matched; when several
                            // match, the last one in the list wins.
                            if (t.getType() == type) {
                                item.setStyle(t);
                            }
                        }
                    }
                }
            }

        }

        result.setTarget(sourceObject);

        // The region block is added only on a forced load of the channel that the county config
        // names.
        if (countyConfig.getId() == logicId && countyConfig.isDisplay() && isForce) { //显示县市区
            int index = countyConfig.getPosition();
            NewsListResponse newsResult = result; //由于需要更新结果，所以一定要用final修饰
            // The loader is forced whenever the list itself is not cached.
            new RegionConfigLoader(appContext, countyConfig.getRemoteUri(), countyConfig.getAssetsDir(), !isCached)
                    .loadInto(new Callback2<XsqConfig>() {
                        @Override
                        public void onSuccess(boolean fromAssets, XsqConfig data) {
                            if (data != null) {
                                if (!StringDateUtils.isEmpty(data.getItems())) {
                                    data.setMode(ArticleData.ArticleLayout.TYPE_XSQ); //设置显示模式
                                    List list = newsResult.getItems();
                                    try {
                                        data.setTitle("县市区");
                                        // If the configured index is past the end, the fallback
                                        // puts the block second, or first in an empty list. E.g.
                                        // position 8 in a 5-item list lands at index 1.
                                        list.add(index, data);
                                    } catch (IndexOutOfBoundsException e) {
                                        LogUtil.e(e.getMessage());
                                        e.printStackTrace();
                                        //容错处理
                                        list.add(list.size() > 0 ? 1 : 0, data);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            LogUtil.e(error);
                            LogUtil.e("没有获取到县市区数据");
                        }
                    }, appContext.getLoadOption());
        }

        // A forced load clears totalPages so that the recommend block is placed again on the fresh
        // list.
        if (isForce) {
            totalPages = -1;
        }
        //追加订阅号
        if (totalPages < 0) {
            if (listConfig.getId() == logicId && listConfig.hasRecommendAuthors()) {
                int position = listConfig.getRecommendPosition();
                // totalPages records the page that holds the recommend position. With pageSize 10,
                // position 25 gives 25/10+1 = 3, while position 4 gives startPage. position is
                // still used as an index into this page's items, so 25 in a 10-item page ends up
                // appended.
                totalPages = position < pageSize ? startPage : position / pageSize + 1;
                appendRecommendAuthors(result, position, isCached);
            }
        }
        // The callback receives the same result object whose items were changed in place above.
        callback.onLoaded(result);
    }

    /**
     * 加载tag-post数据
     */
    public void loadTagPosts(final boolean isForce, final int page, int pageSize, final int excludeId, String... tagId) {
        // Tag ids are joined with commas, e.g. "3" and "7" give "3,7"; no ids give "0", in which
        // the trailing-comma check then finds no comma.
        final StringBuilder builder = new StringBuilder();
        if (tagId == null || tagId.length < 1) {
            builder.append("0");
        } else {
            for (String id : tagId) {
                builder.append(id);
                builder.append(",");
            }
        }

        //过滤最后一位逗号
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }

        // Results go to listResult rather than the inherited liveData, and an error posts null.
        x.task().start(new AbsTask<NewsListResponse>() {

            @Override
            protected void onError(Throwable e, boolean isOnCallback) {
                listResult.setValue(null);
            }

            @Override
            protected NewsListResponse doBackground() throws Throwable {
                return new ContentApi().loadTagPosts("https://api.portal.example/api/v20220409/tag/fetchPostListByTagIds/tag_id/${tag_id}/exclude_object_id/${exclude_object_id}/page/${page}/pageSize/${pageSize}",
                        url, builder.toString(), excludeId, page, pageSize, isForce);
            }

            @Override
            protected void onSuccess(NewsListResponse result) {
                listResult.setValue(result);
            }
        });
    }

    /**
     * A null type sends "all" and a null mode sends "releaseOrPublish". Unlike loadTagPosts,
     * results and errors go to the inherited liveData.
     */
    public void loadPostsBySid(final int sid, @Nullable ArticleData.ArticleType type, @Nullable ArticleData.PublishMode mode, final int excludeId, final int pageSize, final int page, final boolean isForce) {
        x.task().start(new AbsTask<NewsListResponse>() {

            @Override
            protected void onError(Throwable e, boolean isOnCallback) {
                liveData.setValue(null);
            }

            @Override
            protected NewsListResponse doBackground() throws Throwable {
                return new ContentApi().loadPostsByStatus("https://api.portal.example/api/v20220409/post/fetchListBySid/sid/${logicId}/post_status/${post_status}/post_model/${post_model}/exclude_object_id/${exclude_object_id}/page/${page}/pageSize/${pageSize}",
                        url, sid, type == null ? "all" : type.value, mode == null ? "releaseOrPublish" : mode.value, excludeId, page, pageSize, isForce);
            }

            @Override
            protected void onSuccess(NewsListResponse result) {
                liveData.setValue(result);
            }
        });
    }
}
