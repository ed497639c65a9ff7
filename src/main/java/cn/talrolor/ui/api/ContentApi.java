/*
 * Fetches the portal's content lists and details from HTTP endpoints, some fixed and some passed
 * in by the caller: post pages, tag and special pages, game and tag lists, search results and
 * video play info. Most methods share one pattern. When offline, or when not forced and the
 * repository already holds the key, they return the cached object or an empty one. Otherwise they
 * build the URL, fetch and parse synchronously, and save the parsed object under the key once it
 * holds enough entries. Failures on that synchronous path surface as ApiException through
 * ApiException.wrap. The search recommendation and video play calls instead run asynchronously and
 * return a Cancelable.
 */
package cn.talrolor.ui.api;

import android.net.Uri;
import androidx.annotation.Nullable;

import app.article.Article;
import app.article.ArticleData;
import app.article.ArticleWrapper;
import cn.melrenia.qjm.common.StringDateUtils;
import app.exception.ApiException;
import game.GameList;
import app.net.HttpHelper;
import app.net.ResponseCallback;
import app.net.UrlBuilder;
import app.news.model.NewsItem;
import app.news.model.NewsListResponse;
import search.SearchResult;
import special.CategoryPage;
import special.SpecialPage;
import app.net.UrlBuilder.ParamsBuilder;
import app.term.RecommendState;
import app.term.TaxonomyType;
import app.term.TermList;
import callback.Callback2;
import model.video.VideoPlayInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.request.UriRequest;

/**
 * 内容接口
 */
public class ContentApi extends UrlBuilder {

    /**
     * 获取帖子列表数据
     *
     * @param cacheKey     缓存数据key
     * @param url          接口路径
     * @param logic        逻辑代号
     * @param pageIndex    页码
     * @param pageSize     分页条数
     * @param fromNetwork  是否强制获取数据
     * @param saveCache    是否缓存
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public NewsListResponse loadPostList(String cacheKey, String url, int logic, int pageIndex, int pageSize, boolean fromNetwork, boolean saveCache) throws ApiException {
        NewsListResponse response = null;

        // Offline always takes this branch. Online, it is taken only when fromNetwork is false and
        // a cache for cacheKey exists.
        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            // The cache is read only when saveCache is true. With saveCache false this branch
            // always returns a fresh, empty NewsListResponse, never null.
            if (saveCache) {
                response = (NewsListResponse) repository.loadCache(cacheKey);
            }

            if (response == null) {
                response = new NewsListResponse();
            }
            return response;
        }

        try {
            // Paging is applied before the logic code, so buildLogicUrl works on the URL that
            // buildPagedUrl produced.
            url = buildPagedUrl(url, pageIndex, pageSize);
            url = buildLogicUrl(url, logic);

            // Paging and logic are already in the URL, so no parameter builder is passed to
            // buildParams here.
            response = NewsListResponse.parseNewsList(HttpHelper.getString(HttpHelper.buildParams(url, null, null)));

            // The page is saved only when caching is enabled and it has at least one item. Its
            // title is set to cacheKey before the save.
            if (response != null && saveCache && response.getItems().size() > 0) {
                response.setTitle(cacheKey);
                response.setTotalCount(pageSize);
                repository.saveCache(response, cacheKey);
                response.setPageSize(pageIndex);
                LogUtil.e("保存最后从远程获取数据的时间--------->" + logic);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 获取游戏列表
     *
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public GameList loadGameList(String cacheKey, boolean fromNetwork) throws ApiException {
        GameList gameList = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            gameList = (GameList) repository.loadCache(cacheKey);
            if (gameList == null) {
                gameList = new GameList();
            }
            return gameList;
        }

        try {
            // The current time in milliseconds is sent as a timestamp parameter, so each request
            // differs from the previous one.
            gameList = GameList.parse(HttpHelper.getString(HttpHelper.buildParams(
                    "https://www.portal.example/app_config/game/list.json",
                    new ParamsBuilder<>().add("timestamp", new Date().getTime()),
                    null)));

            // A list is saved only when it has two or more items. A one-item or empty list is
            // still returned but not cached.
            if (gameList != null && gameList.getItems().size() > 1) {
                gameList.setTitle(cacheKey);
                repository.saveCache(gameList, cacheKey);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return gameList;
    }

    /**
     * 搜索推荐内容
     *
     * @param title    缓存数据key
     * @param pageIndex   页码
     * @param pageSize 分页条数
     * @throws ApiException api接口异常
     */
    public Callback.Cancelable fetchSearchRecommend(String title, int pageIndex, int pageSize, boolean force) throws ApiException {
        // Offline, the method returns null instead of a Cancelable, so callers must cope with a
        // null handle.
        if (!appContext.isNetworkAvailable()) {
            return null;
        }

        // The request is posted asynchronously. The parsed result is only written to the cache
        // under title, and nothing besides the Cancelable is handed back to the caller.
        return HttpHelper.post2(
                HttpHelper.buildParams(
                        "https://api.portal.example/api/v20220409/search/getSearchRecommend",
                        new ParamsBuilder<>()
                                .add("pageIndex", pageIndex)
                                .add("pageSize", pageSize)
                                .add("groupId", "91"),
                        null),
                new ResponseCallback<String>() {
                    @Override
                    public void onErr(String err) {
                        LogUtil.e("获取数据出错：" + err);
                    }

                    @Override
                    public void onSucc(String succ, UriRequest request) {
                        try {
                            final SearchResult result = SearchResult.parse(succ);

                            // Only a result whose size2 is positive is cached. Parse failures are
                            // logged inside onSucc and never reach the caller.
                            if (result != null && result.size2() > 0) {
                                result.setTitle2(title);
                                result.setTotalCount(pageSize);
                                repository.saveCache(result, title);
                                result.setPageSize(pageIndex);
                            }
                        } catch (Exception e) {
                            LogUtil.e("获取数据出错：" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 获取帖子列表数据
     *
     * @param url          接口路径
     * @param cacheKey     缓存数据key
     * @param logic        逻辑代号
     * @param pageIndex    页码
     * @param pageSize     分页条数
     * @param fromNetwork  是否强制获取数据
     * @param saveCache    是否缓存
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public NewsListResponse loadPosts(String url, String cacheKey, int logic, int pageIndex, int pageSize, boolean fromNetwork, boolean saveCache) throws ApiException {
        NewsListResponse response = null;

        // The cache branch mirrors loadPostList: saveCache gates the cache read, and the method
        // never returns null from here.
        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            if (saveCache) {
                response = (NewsListResponse) repository.loadCache(cacheKey);
            }

            if (response == null) {
                response = new NewsListResponse();
            }
            return response;
        }
        try {
            url = buildPagedUrl(url, pageIndex, pageSize);
            url = buildLogicUrl(url, logic);

            // When isPlainUrl(url) is false, pageIndex is also sent as request parameters under
            // both pageIndex and page, together with pageSize, in addition to what buildPagedUrl
            // put into the URL. When it is true, the URL is requested as it stands.
            response = NewsListResponse.parseNewsList(
                    HttpHelper.getString(
                            isPlainUrl(url) ?
                                    HttpHelper.buildParams(url, null, null) :
                                    HttpHelper.buildParams(url, new ParamsBuilder<>()
                                            .add("pageIndex", pageIndex)
                                            .add("page", pageIndex)
                                            .add("pageSize", pageSize), null)
                    )
            );

            // Unlike loadPostList, a page needs at least two items to be cached, so a single-item
            // page is returned but never saved.
            if (response != null && saveCache && response.getItems().size() > 1) {
                response.setTitle(cacheKey);
                response.setTotalCount(pageSize);
                repository.saveCache(response, cacheKey);
                response.setPageSize(pageIndex);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 获取标签的内容列表数据
     *
     * @param url          接口路径
     * @param cacheKey     缓存数据key
     * @param tagId        标签ID
     * @param recommend_id 排除的内容ID
     * @param pageIndex    页码
     * @param pageSize     分页条数
     * @param fromNetwork  是否强制获取数据
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public NewsListResponse loadTagPosts(String url, String cacheKey, String tagId, int recommend_id, int pageIndex, int pageSize, boolean fromNetwork) throws ApiException {
        NewsListResponse response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            // No saveCache flag exists here, so the cache branch always reads the repository.
            response = (NewsListResponse) repository.loadCache(cacheKey);
            if (response == null) {
                response = new NewsListResponse();
            }
            return response;
        }
        try {
            // The ${tag_id} and ${exclude_object_id} placeholders are filled before buildPagedUrl
            // runs, so paging works on the expanded URL. Unlike loadPosts, no logic code is
            // applied.
            url = UrlBuilder.expandTemplate(url, new UrlBuilder.ParamsBuilder<>()
                    .add("tag_id", tagId)
                    .add("exclude_object_id", recommend_id));
            url = buildPagedUrl(url, pageIndex, pageSize);

            response = NewsListResponse.parseNewsList(HttpHelper.getString(
                    HttpHelper.buildParams(url, null, null)));

            // Saving does not depend on any flag: every page with two or more items is cached.
            if (response != null && response.getItems().size() > 1) {
                response.setTitle(cacheKey);
                response.setTotalCount(pageSize);
                repository.saveCache(response, cacheKey);
                response.setPageSize(pageIndex);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 获取数据
     *
     * @param logic 逻辑代号
     * @throws ApiException api接口异常
     */
    public NewsListResponse loadPostsByStatus(String url, String cacheKey, int logic, String postModel, String postStatus, int recommend_id, int pageIndex, int pageSize, boolean fromNetwork) throws ApiException {
        NewsListResponse response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            response = (NewsListResponse) repository.loadCache(cacheKey);

            if (response == null) {
                response = new NewsListResponse();
            }
            return response;
        }

        try {
            // Post status, post model and the excluded ID are filled into the template first.
            // Paging and then the logic code are applied afterwards, in the same order as
            // loadPosts.
            url = UrlBuilder.expandTemplate(url, new UrlBuilder.ParamsBuilder<>()
                    .add("post_status", postStatus)
                    .add("post_model", postModel)
                    .add("exclude_object_id", recommend_id));


            url = buildPagedUrl(url, pageIndex, pageSize);
            url = buildLogicUrl(url, logic);

            response = NewsListResponse.parseNewsList(
                    HttpHelper.getString(HttpHelper.buildParams(url, null, null))
            );

            // As in loadTagPosts, only pages with at least two items are cached.
            if (response != null && response.getItems().size() > 1) {
                response.setTitle(cacheKey);
                response.setTotalCount(pageSize);
                repository.saveCache(response, cacheKey);
                response.setPageSize(pageIndex);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 获取标签内容推荐数据
     *
     * @param taxonomy     分类类型
     * @param recommend    推荐状态
     * @param includeIds   包含的ID
     * @param pageIndex    页码
     * @param pageSize     分页条数
     * @param cacheKey     缓存数据key
     * @param fromNetwork  是否强制获取数据
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public TermList loadTagRecommend(TaxonomyType taxonomy, RecommendState recommend, String includeIds, int pageIndex, int pageSize, String cacheKey, boolean fromNetwork) throws ApiException {
        TermList response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            response = (TermList) repository.loadCache(cacheKey);
            if (response == null) {
                response = new TermList();
            }
            return response;
        }
        try {
            //includeIds为空时传0
            response = TermList.parseList(
                    HttpHelper.getString(HttpHelper.buildParams(
                            UrlBuilder.expandTemplate(
                                    "https://api.portal.example/api/v20220409/tag/getTagTaxonomyRecommendList/taxonomy/${taxonomy}/recommend/${recommend}/includeIds/${includeIds}/page/${page}/pageSize/${pageSize}",
                                    new ParamsBuilder<>()
                                            .add("taxonomy", taxonomy.value)
                                            .add("recommend", recommend.value)
                                            .add("includeIds", StringDateUtils.isBlankOrNull(includeIds) ? 0 : includeIds)
                                            .add("page", pageIndex)
                                            .add("pageSize", pageSize)
                            ), null, null)));

            // The threshold here is one picture, so any non-empty list is cached. The list is
            // checked through getPictures rather than getItems.
            if (response != null && response.getPictures().size() >= 1) {
                response.setTitle(cacheKey);
                repository.saveCache(response, cacheKey);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 搜索内容
     *
     * @param pageIndex   分页页码
     * @param pageSize 分页数量
     * @param key      搜索关键词
     * @throws ApiException api接口异常
     */
    public ArticleWrapper searchPosts(int pageIndex, int pageSize, String key, @Nullable ArticleData.ArticleType type) throws ApiException {
        NewsListResponse pageResult = null;

        // Offline, the method returns an empty NewsListResponse with an empty item list, never
        // null. Neither path reads from or writes to the cache.
        if (!appContext.isNetworkAvailable()) {
            pageResult = new NewsListResponse();
            pageResult.setItems(new ArrayList<>());
            return pageResult;
        }

        try {
            // The keyword is sent as the text parameter alongside page and pageSize. The result is
            // returned as ArticleWrapper, which NewsListResponse must extend or implement for this
            // to compile.
            pageResult = NewsListResponse.parseNewsList(HttpHelper.getString(HttpHelper.buildParams(
                    "https://api.portal.example/api/v20210312/post/search",
                    new ParamsBuilder<>()
                            .add("text", key)
                            .add("page", pageIndex)
                            .add("pageSize", pageSize),
                    null
            )));

            // When a type is given, items of any other type are removed in place, so the returned
            // page can hold fewer than pageSize items. A null type keeps every item.
            // Iterator.remove avoids the ConcurrentModificationException that removal inside a
            // for-each loop would throw.
            if (type != null) {
                Iterator<NewsItem> it = pageResult.getItems().iterator();
                while (it.hasNext()) {
                    if (((Article<NewsItem>) it.next()).getType() != type) {
                        it.remove();
                    }
                }
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return pageResult;
    }

    /**
     * 获取数据
     *
     * @throws ApiException api接口异常
     */
    public CategoryPage loadSpecialGroups(String title, SpecialPage special, int category_limit, boolean fromNetwork) throws ApiException {
        CategoryPage response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(title)) {
            // In the special-page methods, title serves as the cache key.
            response = (CategoryPage) repository.loadCache(title);

            if (response == null) {
                response = new CategoryPage();
            }
            return response;
        }

        try {
            // The special is passed to the parser as well as supplying its ID, and category_limit
            // fills the ${limit} placeholder.
            response = CategoryPage.parseCategoryPage(HttpHelper.getString(HttpHelper.buildParams(
                    UrlBuilder.expandTemplate(
                            "https://api.portal.example/api/v20210312/special/getPostListGroupByCategoryIdsWithSpecialId/special_id/${special_id}/limit/${limit}",
                            new ParamsBuilder<>()
                                    .add("special_id", special.getId())
                                    .add("limit", category_limit)
                    ),
                    null, null)
            ), special);

            // A page is cached only when it holds two or more categories. A page with one or no
            // categories is returned but not saved.
            if (response != null && response.getCategories().size() > 1) {
                response.setTitle(title);
                repository.saveCache(response, title);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 获取专题分类的文章列表数据
     *
     * @param title               缓存数据key
     * @param special_id          专题ID
     * @param special_category_id 专题分类ID
     * @param pageIndex           页码
     * @param pageSize            分页条数
     * @param fromNetwork         是否强制获取数据
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public NewsListResponse loadSpecialPosts(String title, int special_id, int special_category_id, int pageIndex, int pageSize, boolean fromNetwork) throws ApiException {
        NewsListResponse response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(title)) {
            response = (NewsListResponse) repository.loadCache(title);
            if (response == null) {
                response = new NewsListResponse();
            }
            return response;
        }
        try {
            // For example, special_id 5, special_category_id 12, page 2 and pageSize 20 give
            // .../special_id/5/special_category_id/12/page/2/pageSize/20.
            response = NewsListResponse.parseNewsList(
                    HttpHelper.getString(
                            HttpHelper.buildParams(
                                    UrlBuilder.expandTemplate(
                                            "https://api.portal.example/api/v20210312/special/getPostListByCategoryIdWithSpecialId/special_id/${special_id}/special_category_id/${special_category_id}/page/${page}/pageSize/${pageSize}",
                                            new ParamsBuilder<>()
                                                    .add("special_id", special_id)
                                                    .add("special_category_id", special_category_id)
                                                    .add("page", pageIndex)
                                                    .add("pageSize", pageSize)),
                                    null, null)));

            // Pages with fewer than two items are returned but not cached. No total count or page
            // fields are set before saving, unlike the post-list loaders.
            if (response != null && response.getItems().size() > 1) {
                response.setTitle(title);
                repository.saveCache(response, title);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 获取专题详情数据
     *
     * @param title       缓存数据key
     * @param special_id  专题ID
     * @param fromNetwork 是否强制获取数据
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public SpecialPage loadSpecialDetail(String title, int special_id, boolean fromNetwork) throws ApiException {
        SpecialPage response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(title)) {
            response = (SpecialPage) repository.loadCache(title);

            if (response == null) {
                response = new SpecialPage();
            }
            return response;
        }

        try {
            response = SpecialPage.parse(HttpHelper.getString(HttpHelper.buildParams(
                    UrlBuilder.expandTemplate(
                            "https://api.portal.example/api/v20210312/special/getSpecialDetailById/id/${special_id}", new ParamsBuilder<>().add("special_id", special_id)),
                    null, null))
            );

            // The detail is cached only when it lists two or more categories. Its title is set
            // through setTitle2 rather than setTitle.
            if (response != null && response.getCategories().size() > 1) {
                response.setTitle2(title);
                repository.saveCache(response, title);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * Loads a page of tags, optionally narrowed by name, using the same cache-or-network flow
     * keyed by cacheKey.
     */
    public TermList loadTagList(@Nullable String name, int page, int pageSize, String cacheKey, boolean fromNetwork) throws ApiException {
        TermList response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            response = (TermList) repository.loadCache(cacheKey);
            if (response == null) {
                response = new TermList();
            }
            return response;
        }
        try {
            // A non-blank name adds the segment "title/<name>", the name encoded. For example, name
            // "abc", page 2 and size 20 give .../tag/getList/title/abc/page/2/pageSize/20. A blank or
            // null name leaves that segment empty.
            response = TermList.parseList(HttpHelper.getString(HttpHelper.buildParams(
                    UrlBuilder.expandTemplate(
                            "https://api.portal.example/api/v20220409/tag/getList/"
                                    + (StringDateUtils.isBlankOrNull(name) ? "" : "title/" + Uri.encode(name))
                                    + "/page/${page}/pageSize/${pageSize}",
                            new ParamsBuilder<>()
                                    .add("page", page)
                                    .add("pageSize", pageSize)
                    ), null, null)));

            // Any non-empty list is cached, matching the one-item threshold of loadTagRecommend.
            if (response != null && !response.getPictures().isEmpty()) {
                response.setTitle(cacheKey);
                repository.saveCache(response, cacheKey);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }

    /**
     * 获取点播视频的播放信息
     *
     * @param vodId    点播视频id
     * @param callback 回调, 成功时得到播放信息
     * @return Cancelable
     */
    public Callback.Cancelable loadVodPlayInfo(String vodId, Callback2<VideoPlayInfo> callback) {
        // No network check or cache is involved: the GET is always issued asynchronously.
        // ${vod_id} is filled by UrlBuilder.buildUrl rather than expandTemplate.
        return HttpHelper.get2(HttpHelper.buildParams(UrlBuilder.buildUrl(
                "https://api.portal.example/api/v20210312/vod/getPlayInfo/videoId/${vod_id}",
                new ParamsBuilder<>().add("vod_id", vodId)), null, null), new ResponseCallback<String>() {
            @Override
            public void onErr(String err) {
                callback.onError(err);
            }

            @Override
            public void onSucc(String result, UriRequest request) {
                // A parse failure from VideoPlayInfo.parse reaches the callback as onError with
                // the exception message instead of escaping the network callback.
                try {
                    callback.onSuccess(false, VideoPlayInfo.parse(result));
                } catch (ApiException e) {
                    callback.onError(e.getMessage());
                }
            }
        });
    }
}
