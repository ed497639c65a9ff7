/*
 * Carries a result code and message for network results; both static factories return ErrorResult
 * instances, built either from a code and message or from a status JSON object.
 */
package app.model;

import androidx.annotation.NonNull;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络数据结果
 */
public abstract class ApiResult extends BaseResult {

    public static ApiResult create(ResultCode code, String message) {
        return new ErrorResult(code, message);
    }

    public static ApiResult fromStatusJson(@NonNull JSONObject statusJson) throws JSONException {
        ErrorResult result = new ErrorResult();
        // A missing statusCode reads as 0 and so maps to SUCCESS; a code not in ResultCode, such
        // as 404, becomes ERR_UnKnow.
        result.code = ResultCode.fromCode(statusJson.optInt("statusCode"), ResultCode.ERR_UnKnow);
        result.setMessage(statusJson.optString("statusMessage"));
        return result;
    }

    public boolean isSuccess() {
        return code == ResultCode.SUCCESS;
    }

    /**
     * Starts as SUCCESS, so isSuccess holds until a subclass or factory sets another code.
     */
    protected ResultCode code = ResultCode.SUCCESS;

    public ResultCode getCode() {
        return code;
    }

    protected String message;

    public String getMessage() {
        return message;
    }

    public ApiResult setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ApiResult))
            return false;
        ApiResult other = (ApiResult) obj;
        // Only the code is compared: two results with ERR_Base but different messages are equal,
        // in line with hashCode.
        return other.code == code;
    }

    @Override
    public int hashCode() {
        return Objects.hash(code);
    }

    public enum ResultCode {
        SUCCESS(0),
        ERR_Base(1),
        ERR_Login_Denied(50008),
        WARING_Login_Mulit(50012),
        ERR_Login_OverDate(50014),
        ERR_HttpServer(500),
        ERR_UnKnow(-100);
        public final int code;

        ResultCode(int value) {
            this.code = value;
        }

        /**
         * Scans the constants in order and returns defaultVal when none has the given numeric
         * code.
         */
        public static ResultCode fromCode(int code, ResultCode defaultVal) {
            for (ResultCode code2 : ResultCode.values()) {
                if (code2.code == code)
                    return code2;
            }
            return defaultVal;
        }
    }
}
