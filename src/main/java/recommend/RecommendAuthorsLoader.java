/*
 * Fetches a page of recommended authors with a blocking HTTP call, caching the result under a key
 * built from offset and count. appContext, repository, buildUrl and ParamsBuilder come from the
 * UrlBuilder superclass.
 */
package recommend;

import app.article.Article;
import app.exception.ApiException;
import app.net.HttpHelper;
import app.net.UrlBuilder;
import app.news.model.UserListResponse;

import cn.melrenia.qjm.common.StringDateUtils;

import org.xutils.common.util.LogUtil;

/**
 * 同步获取推荐的作者列表，须在后台线程调用。
 */
public class RecommendAuthorsLoader extends UrlBuilder {

    private final int offset;
    private final int count;
    private final boolean fromNetwork;

    public RecommendAuthorsLoader(int offset, int count, boolean fromNetwork) {
        this.offset = offset;
        this.count = count;
        this.fromNetwork = fromNetwork;
    }

    /**
     * 离线或不强制且有缓存时返回缓存，出错时返回null。
     */
    public Article load() {
        // For example, offset 20 and count 10 give the key recommend_authors_20_10.
        String cacheKey = "recommend_authors_" + offset + "_" + count;
        // When offline, the cache is read without checking hasCache. When online, the cache is
        // used only if a fetch is not forced and an entry exists.
        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            return (Article) repository.loadCache(cacheKey);
        }
        try {
            UserListResponse response = UserListResponse.parseUserList(HttpHelper.getString(HttpHelper.buildParams(
                    buildUrl("https://api.portal.example/api/v20220409/user/getRecommendAuthors/offset/${offset}/limit/${limit}",
                            new ParamsBuilder<>()
                                    .add("offset", offset)
                                    .add("limit", count)),
                    null, null)));

            // Only a response whose getPictures has content is cached, so an empty page does not
            // overwrite a stored one.
            if (!StringDateUtils.isEmpty(response.getPictures())) {
                response.setTitle(cacheKey);
                repository.saveCache(response, cacheKey);
            }
            return response;
        } catch (ApiException e) {
            LogUtil.e("获取推荐作者出错：" + e.getMessage());
            return null;
        }
    }
}
