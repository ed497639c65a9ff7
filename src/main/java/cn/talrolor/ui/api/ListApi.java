/*
 * Loads one page of messages with the shared cache-or-network flow. Offline, or unforced with a
 * cache present, returns the cached MessageList or an empty one. Otherwise it requests
 * UrlBuilder.listUrlTemplate with page and pageSize filled in and caches any non-empty page.
 */
package cn.talrolor.ui.api;

import app.exception.ApiException;
import message.MessageList;
import app.net.HttpHelper;
import app.net.UrlBuilder;

public class ListApi extends UrlBuilder {
    public MessageList loadPage(int pageIndex, int pageSize, String cacheKey, boolean fromNetwork) throws ApiException {
        MessageList response = null;

        if (!appContext.isNetworkAvailable() || !fromNetwork && repository.hasCache(cacheKey)) {
            response = (MessageList) repository.loadCache(cacheKey);
            if (response == null) {
                response = new MessageList();
            }
            return response;
        }
        try {
            // Unlike the GET-based loaders, this one posts through postSync2 and reads the reply
            // as a String before parsing.
            response = MessageList.fromJson(HttpHelper.postSync2(HttpHelper.buildParams(UrlBuilder.expandTemplate(
                    UrlBuilder.listUrlTemplate,
                    new UrlBuilder.ParamsBuilder<>()
                            .add("page", pageIndex)
                            .add("pageSize", pageSize)
            ), null, null), String.class));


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
