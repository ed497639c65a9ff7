package callback;

/**
 * 请求结果回调
 *
 * @param <T> 结果类型
 */
public interface Callback2<T> {
    /**
     * @param fromCache 结果是否来自缓存
     * @param result    结果
     */
    void onSuccess(boolean fromCache, T result);

    void onError(String message);
}
