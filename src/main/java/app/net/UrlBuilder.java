package app.net;

import androidx.annotation.NonNull;

import app.common.PreferenceStore;
import app.url.UrlUtils;

import cn.melrenia.qjm.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求URL构造工具
 */
public class UrlBuilder {
    protected PreferenceStore repository;
    protected AppContext appContext;

    public UrlBuilder() {
        appContext = AppContext.getInstance();
        repository = PreferenceStore.getInstance();
    }

    /**
     * The page number is sent twice, as "pageIndex" and as "page". E.g. page 2 with size 20 adds
     * pageIndex=2, page=2 and pageSize=20.
     */
    public static String buildPagedUrl(String baseUrl, int pageIndex, int defaultPageSize) {
        Map<String, Object> params = new HashMap<>();

        // 分页参数
        params.put("pageIndex", pageIndex);
        params.put("page", pageIndex);
        params.put("pageSize", defaultPageSize);

        return UrlUtils.buildUrl(baseUrl, params);
    }

    public static String buildLogicUrl(String formatLogicUrl, int logicId) {
        Map<String, Object> params = new HashMap<>();

        params.put("logicId", logicId);

        return UrlUtils.buildUrl(formatLogicUrl, params);
    }

    /**
     * A URL counts as plain when it has neither '=' nor '&'. Any URL containing "_reseturl" counts
     * as plain even with query parts.
     */
    public static boolean isPlainUrl(@NonNull String url) {
        return (!url.contains("=") && !url.contains("&")) || url.contains("_reseturl");
    }
}
