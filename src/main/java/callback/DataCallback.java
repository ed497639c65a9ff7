package callback;

/**
 * 数据查询结果回调
 *
 * @param <T> 结果类型
 */
public interface DataCallback<T> {
    void onResult(T result);
}
