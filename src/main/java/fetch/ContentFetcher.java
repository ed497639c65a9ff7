/*
 * Uploads a local file as a multipart field named file and returns the response body as a string.
 * The call blocks until the reply arrives.
 */
package fetch;

import app.exception.ApiException;
import app.net.HttpHelper;

import java.io.File;

import org.xutils.http.RequestParams;

/**
 * 上传本地文件，返回接口的响应文本。
 */
public class ContentFetcher {

    /**
     * 同步执行，须在后台线程调用。
     *
     * @param path 本地文件路径
     */
    public static String fetch(String path) throws ApiException {
        RequestParams params = HttpHelper.buildParams("https://api.service.example/api/v20210312/attachment/upload", null, null);
        params.setMultipart(true);
        // The path is not checked here, so a missing file surfaces only from the request.
        params.addBodyParameter("file", new File(path));
        return HttpHelper.postSync2(params, String.class);
    }
}
