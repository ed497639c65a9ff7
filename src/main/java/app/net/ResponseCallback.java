/*
 * Base callback for xutils requests. Subclasses implement onSucc and onErr, and this class fills
 * in the remaining hooks. xutils calls beforeRequest and afterRequest, which record the UriRequest
 * objects. onSuccess passes the one saved by afterRequest on to onSucc, and the cancel hooks set a
 * flag that isCancelled reports.
 */
package app.net;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.app.RequestInterceptListener;
import org.xutils.http.request.UriRequest;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 一个响应请求回调的基类，它清晰地展示了每一个步骤并在子类中留出实现的空间。
 */
public abstract class ResponseCallback<T> implements Callback.TypedCallback<T>, Callback.ProgressCallback<T>, Callback.CommonCallback<T>, Callback.Cancelable, RequestInterceptListener {
    private boolean cancelled = false;

    /**
     * Set in beforeRequest.
     */
    private UriRequest request;
    /**
     * Set in afterRequest and passed to onSucc; it stays null until xutils calls afterRequest.
     */
    private UriRequest response;

    /**
     * 返回此callback的泛型参数类型
     */
    @Override
    public Type getLoadType() {
        Type superClass = getClass().getGenericSuperclass();
        // This requires the runtime class's direct superclass to be a parameterized
        // ResponseCallback whose first argument is a plain class. For example, new
        // ResponseCallback<String>(){...} yields String, while a non-generic intermediate subclass
        // makes the ParameterizedType cast fail.
        return (Class) ((ParameterizedType) superClass).getActualTypeArguments()[0];
    }

    @Override
    public void onWaiting() {
        // do nothing
    }

    @Override
    public void onStarted() {
        // do nothing
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // do nothing
    }

    /**
     * 当请求成功
     */
    @Override
    public void onSuccess(T result) {
        // The UriRequest may be null if afterRequest did not run for this callback.
        onSucc(result, response);
    }

    public abstract void onSucc(T result, UriRequest httpRequest);

    /**
     * 当发生错误
     */
    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        if (ex != null) {
            // Only the message reaches subclasses, and getMessage() may itself be null.
            onErr(ex.getMessage());
        } else {
            onErr("网络请求发生错误了，但xutils并没有返回错误信息");
        }
    }

    public abstract void onErr(String message);

    /**
     * 请求被取消时触发
     */
    @Override
    public void onCancelled(Callback.CancelledException cex) {
        // Marks this callback cancelled, and logs the uri only when afterRequest has already
        // recorded the request.
        cancelled = true;
        if (response != null) {
            LogUtil.d("onCancelled:" + response.getRequestUri());
        }
    }

    /**
     * 成功与失败都会触发
     */
    @Override
    public void onFinished() {
        if (response != null) {
            LogUtil.d("onFinished:" + response.getRequestUri());
        }
    }

    /**
     * 取消请求
     */
    @Override
    public void cancel() {
        // Only sets the flag read by isCancelled; this method does no other work.
        cancelled = true;
    }

    /**
     * 是否已被取消
     *
     * @return 表示取消请求
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void beforeRequest(UriRequest uriRequest) throws Throwable {
        this.request = uriRequest;
    }

    @Override
    public void afterRequest(UriRequest uriRequest) throws Throwable {
        this.response = uriRequest;
    }

    public UriRequest getResponse() {
        return response;
    }

    public UriRequest getRequest() {
        return request;
    }


}
