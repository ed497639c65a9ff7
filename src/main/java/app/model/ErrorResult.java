/*
 * Concrete result holding a code and message, built directly or from a JSON object with code and
 * message keys.
 */
package app.model;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class ErrorResult extends ApiResult {

    public ErrorResult(ResultCode code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * A missing code maps to SUCCESS and an unknown one to ERR_UnKnow; malformed JSON gives
     * ERR_Base with the exception message instead of throwing.
     */
    public static ApiResult fromJson(String json) {
        ApiResult result = new ErrorResult();
        try {
            JSONObject tag = new JSONObject(json);
            result.code = ResultCode.fromCode(tag.optInt("code"), ResultCode.ERR_UnKnow);
            result.setMessage(tag.optString("message"));
        } catch (Exception ex) {
            LogUtil.e("解析json错误：" + ex.getMessage());
            ex.printStackTrace();
            result = ApiResult.create(ResultCode.ERR_Base, "错误：" + ex.getMessage());
        }
        return result;
    }

    public ErrorResult() {
        this.code = ResultCode.SUCCESS;
        this.message = "";
    }
}
