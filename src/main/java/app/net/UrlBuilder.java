/*
 * Builds request URLs either by filling ${name} placeholders or by appending query parameters.
 * buildPagedUrl and buildLogicUrl assemble parameter maps and pass them to buildUrl, and build and
 * expandTemplate are aliases for buildUrl. ParamsBuilder is a HashMap whose add, put and param
 * calls can be chained. An instance captures the AppContext and PreferenceStore singletons when it
 * is constructed.
 */
package app.net;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.common.PreferenceStore;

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

    public static String buildPagedUrl(String baseUrl, int pageIndex, int defaultPageSize) {
        Map<String, Object> params = new HashMap<>();

        // 分页参数
        params.put("pageIndex", pageIndex);
        // The same index goes under both "pageIndex" and "page", so templates using either
        // placeholder get it. In query mode, both are appended in HashMap order.
        params.put("page", pageIndex);
        params.put("pageSize", defaultPageSize);

        return buildUrl(baseUrl, params);
    }

    public static String buildLogicUrl(String formatLogicUrl, int logicId) {
        Map<String, Object> params = new HashMap<>();

        params.put("logicId", logicId);

        return buildUrl(formatLogicUrl, params);
    }

    public static boolean isPlainUrl(@NonNull String url) {
        // For example, "a/b" gives true, "a?x=1" gives false, and "a?x=1&_reseturl" gives true.
        return (!url.contains("=") && !url.contains("&")) || url.contains("_reseturl");
    }

    /**
     * 消息列表接口地址模板
     */
    public static final String listUrlTemplate = "https://api.portal.example/api/v20220409/message/fetchList/page/${page}/pageSize/${pageSize}";

    /**
     * 地址含 ${name} 占位符时用参数填充占位符(值经过编码，'/'保留；没有对应占位符的参数不使用)，否则把参数追加为查询参数。
     * 例如 build(".../id/${id}", {id=3}) 得到 ".../id/3"，build(".../list", {page=2}) 得到 ".../list?page=2"
     */
    public static String buildUrl(String template, Map<String, Object> params) {
        // Any "${" switches to template mode. Parameters without a matching placeholder are not
        // appended, and placeholders without a parameter stay in the output literally.
        if (template.contains("${")) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // "/" is left unencoded, so the value "a/b c" becomes "a/b%20c".
                template = template.replace("${" + entry.getKey() + "}", Uri.encode(String.valueOf(entry.getValue()), "/"));
            }
            return template;
        }
        StringBuilder url = new StringBuilder(template);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // "?" is used only while the URL has none, so "list?a=1" with {b=2} gives
            // "list?a=1&b=2". Keys are not encoded, values are fully encoded including "/", and a
            // null value becomes "null".
            url.append(url.indexOf("?") < 0 ? "?" : "&").append(entry.getKey()).append("=")
                    .append(Uri.encode(String.valueOf(entry.getValue())));
        }
        return url.toString();
    }

    public static String build(String template, Map<String, Object> params) {
        return buildUrl(template, params);
    }

    public static String expandTemplate(String template, Map<String, Object> params) {
        return buildUrl(template, params);
    }

    /**
     * 请求参数构造器，可链式添加参数
     */
    public static class ParamsBuilder<K, V> extends HashMap<String, Object> {

        public ParamsBuilder<K, V> add(String key, Object value) {
            // Calls super.put to reach HashMap directly; calling the overridden put here would
            // recurse back into add.
            super.put(key, value);
            return this;
        }

        @Override
        public ParamsBuilder<K, V> put(String key, Object value) {
            // Overridden so that put also returns the builder, letting add, put and param chain in
            // any mix.
            return add(key, value);
        }

        public ParamsBuilder<K, V> param(String key, Object value) {
            return add(key, value);
        }
    }
}
