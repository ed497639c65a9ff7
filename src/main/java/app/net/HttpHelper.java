/*
 * Static layer over the xutils HTTP client. buildParams prepares a RequestParams; the sync methods
 * then run it on the calling thread, and the async methods hand it to xutils together with a
 * ResponseCallback. Any failure in a sync call is rethrown as an ApiException that carries only
 * the original message. clearCookies empties the database cookie store that requests use, since
 * buildParams turns cookies on.
 */
package app.net;

import app.exception.ApiException;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.StringDateUtils;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.http.cookie.DbCookieStore;

// 网络请求工具类
public class HttpHelper {
    /**
     * Blocks the calling thread. Any Throwable, errors included, becomes an ApiException wrapping
     * a new Exception with only the message, so the original stack trace is printed but not
     * chained.
     */
    public static <T> T postSync2(RequestParams params, Class<T> type) throws ApiException {
        T result;

        try {
            result = org.xutils.x.http().postSync(params, type);
        } catch (Throwable ex) {
            ex.printStackTrace();
            throw ApiException.wrap(new Exception(ex.getMessage()));
        }

        return result;
    }

    /**
     * 使用org.xutils的异步接口.
     *
     * @param params      请求参数
     * @param asyncAction 异步回调对象
     * @return Cancelable
     */
    public static Callback.Cancelable get2(RequestParams params, final ResponseCallback asyncAction) {
        // Returns at once; the result arrives through the callback's onSucc or onErr. The returned
        // Cancelable can abort the request.
        return org.xutils.x.http().get(params, asyncAction);
    }

    /**
     * 使用org.xutils的异步POST接口.
     *
     * @param params      请求参数
     * @param asyncAction 异步回调对象
     * @return Cancelable
     */
    public static <T> Callback.Cancelable post2(RequestParams params, ResponseCallback<T> asyncAction) {
        return org.xutils.x.http().post(params, asyncAction);
    }

    public static <T> T getSync(RequestParams params, Class<T> type) throws ApiException {
        T result;

        try {
            // Same failure handling as postSync2 but with GET, and the message is also logged.
            result = org.xutils.x.http().requestSync(HttpMethod.GET, params, type);
        } catch (Throwable throwable) {
            LogUtil.e("error:" + throwable.getMessage());
            throwable.printStackTrace();
            throw ApiException.wrap(new Exception(throwable.getMessage()));
        }

        return result;
    }

    public static <T> T getSyncWithCallback(RequestParams params, ResponseCallback<T> cb) throws ApiException {
        T result;

        try {
            // The callback is passed as the typed callback, so its getLoadType decides the result
            // type; the parsed value is returned here.
            result = org.xutils.x.http().requestSync(HttpMethod.GET, params, cb);
        } catch (Throwable throwable) {
            LogUtil.e("error:" + throwable.getMessage());
            throwable.printStackTrace();
            throw ApiException.wrap(new Exception(throwable.getMessage()));
        }

        return result;
    }

    /**
     * 获取纯文本的网络数据
     */
    public static String getString(RequestParams params) throws ApiException {
        // Returns the response body as a String.
        return getSync(params, String.class);
    }

    /**
     * 构造请求参数对象
     */
    public static RequestParams buildParams(String baseUrl, Map<String, Object> queryParams, Map<String, Object> bodyParams) {
        if (StringDateUtils.isBlankOrNull(baseUrl)) {
            // A blank or null url is rejected before any other work.
            throw new NullPointerException("请求参数错误，没有包含目标url地址.");
        }

        // 设置了 qjm.server 时，*.example 主机的请求改发到该服务器（保留路径和参数）
        String server = System.getProperty("qjm.server");
        Matcher host = Pattern.compile("^https?://[^/:?#]+\\.example(:\\d+)?").matcher(baseUrl);
        if (server != null && !server.isEmpty() && host.find()) {
            baseUrl = server + baseUrl.substring(host.end());
        }

        RequestParams params = new RequestParams(baseUrl);

        if (queryParams != null && queryParams.size() != 0) {
            Set<String> keySet = queryParams.keySet();
            for (String key : keySet) {
                // A null value is sent as an empty string, not as "null".
                params.addQueryStringParameter(key, (queryParams.get(key) != null ? String.valueOf(queryParams.get(key)) : ""));
            }

            if (params.getMethod() == HttpMethod.GET) {
                // GET请求的最大重试次数
                params.setMaxRetryCount(2);
            }
        }

        if (bodyParams != null && bodyParams.size() != 0) {
            Set<String> keySet = bodyParams.keySet();
            for (String key : keySet) {
                params.addBodyParameter(key, (bodyParams.get(key) != null ? String.valueOf(bodyParams.get(key)) : ""));
            }
        }

        // Cookies are enabled, so responses fill the shared DbCookieStore that clearCookies
        // empties.
        params.setCharset("UTF-8");
        params.setUseCookie(true);

        // 不使用缓存
        params.setCacheSize(0);
        // Combined with a cache size of 0, nothing is read from or kept in the response cache.
        params.setCacheMaxAge(0);
        // 单个请求的最大重连次数.
        params.setMaxRetryCount(2);

        // 缓存文件的文件夹名
        params.setCacheDirName("x_images");

        // 设置链接超时时间
        params.setConnectTimeout(3000);
        // Connect and read limits are 3000 ms each, and retries can add to the total time.
        params.setReadTimeout(3000);

        // Global headers from AppContext are added to every request, after all parameters have
        // been set.
        Map<String, String> headers = AppContext.getInstance().getRequestHeaders();
        for (String key : headers.keySet()) {
            params.addHeader(key, headers.get(key));
        }

        return params;
    }

    /**
     * 清除Cookie
     */
    public static void clearCookies() {
        DbCookieStore cookieStore = DbCookieStore.INSTANCE;
        // The list returned by getCookies is cleared first, then removeAll empties the store
        // itself.
        cookieStore.getCookies().clear();
        cookieStore.removeAll();
    }
}
