/*
 * Checked exception for failed API calls and unreadable responses. Every wrap-style factory
 * behaves the same way: an ApiException passed in is returned unchanged, and anything else is
 * wrapped with its own message and itself as the cause. fromMessage creates one with no cause.
 */
package app.exception;

/**
 * 接口调用、数据解析出错时抛出的异常
 */
public class ApiException extends Exception {

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * 包装异常，已经是ApiException的原样返回
     */
    public static ApiException wrap(Exception e) {
        // This avoids nesting one ApiException inside another.
        if (e instanceof ApiException) {
            return (ApiException) e;
        }
        return new ApiException(e.getMessage(), e);
    }

    public static ApiException wrapResponse(Exception e) {
        return wrap(e);
    }

    public static ApiException wrapError(Exception e) {
        return wrap(e);
    }

    public static ApiException fromCause(Exception e) {
        return wrap(e);
    }

    public static ApiException fromException(Exception e) {
        return wrap(e);
    }

    public static ApiException parseError(Exception e) {
        return wrap(e);
    }

    public static ApiException fromMessage(String message) {
        return new ApiException(message, null);
    }
}
