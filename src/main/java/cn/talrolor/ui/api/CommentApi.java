/*
 * Loads one page of comments for a target object, serving a stored copy when the device is offline
 * or when a cached page exists and a network fetch is not forced. A network fetch fills the
 * endpoint template's page placeholders, parses the reply, and stores any non-empty page back in
 * the repository under the cache key.
 */
package cn.talrolor.ui.api;

import app.article.ArticleData;
import app.exception.ApiException;
import app.net.HttpHelper;
import app.net.UrlBuilder;
import app.news.model.CommentListResponse;

public class CommentApi extends UrlBuilder {
    /**
     * 获取评论列表数据
     *
     * @param targetId     关联对象ID
     * @param pageIndex    页码
     * @param pageSize     分页条数
     * @param cacheKey     缓存数据key
     * @param fromNetwork  是否强制获取数据
     * @return 响应数据对象
     * @throws ApiException api接口异常
     */
    public CommentListResponse loadComments(int targetId, int pageIndex, int pageSize, String cacheKey, boolean fromNetwork) throws ApiException {
        CommentListResponse response = null;

        // Because && binds tighter than ||, the cache is used when offline, or when fromNetwork is
        // false and the repository reports a cache for the key. Offline with nothing cached gives
        // an empty CommentListResponse rather than null.
        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            response = (CommentListResponse) repository.loadCache(cacheKey);
            if (response == null) {
                response = new CommentListResponse();
            }
            return response;
        }
        try {
            response = CommentListResponse.parseCommentList(HttpHelper.getString(
                    HttpHelper.buildParams(
                            UrlBuilder.expandTemplate(
                                    "https://api.portal.example/api/v20210312/comment/fetchListByAssociationId/associationId/${target_id}/page/${page}/pageSize/${pageSize}",
                                    new UrlBuilder.ParamsBuilder<>()
                                            .add("target_id", targetId)
                                            .add("status", ArticleData.PublishMode.Publish)
                                            .add("page", pageIndex)
                                            .add("pageSize", pageSize)),
                            null, null)));

            // Empty pages are not saved, so an empty reply leaves whatever is cached under the key
            // untouched.
            if (response != null && !response.getItems().isEmpty()) {
                response.setTitle(cacheKey);
                repository.saveCache(response, cacheKey);
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return response;
    }
}
