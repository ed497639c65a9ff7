/*
 * Wraps the server reply to one file upload. parse keeps the local path, copies the status from
 * the reply and, on success, reads the uploaded address. getImageUrl can then show the remote file
 * once it exists and the local one until then.
 */
package upload;

import app.model.ApiResult;
import app.model.ErrorResult;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;

/**
 * 一个附件：本地文件路径，上传后的访问地址及上传状态
 */
public class UploadResult extends ApiResult {
    private int id;
    private String path;
    private String url;

    /**
     * Keys: code, message, data.url. Never throws: unreadable text gives ERR_Base with the error.
     *
     * @param path 上传的本地文件
     */
    public static UploadResult parse(String path, String json) {
        UploadResult result = new UploadResult();
        result.path = path;
        // Status comes from the shared error parser. url is read only when that status counts as
        // success, so a failed upload keeps url null.
        ApiResult status = ErrorResult.fromJson(json);
        result.code = status.getCode();
        result.message = status.getMessage();
        if (result.isSuccess()) {
            try {
                JSONObject data = new JSONObject(json).optJSONObject("data");
                if (data != null) {
                    // optString yields an empty string when data has no url key. getImageUrl
                    // treats that like null and falls back to path.
                    result.url = data.optString("url");
                }
            } catch (Exception e) {
                result.setError(ResultCode.ERR_Base, "错误：" + e.getMessage());
            }
        }
        return result;
    }

    public ApiResult setError(ResultCode code, String message) {
        this.code = code;
        this.message = message;
        return this;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setImageUrl(String url) {
        this.url = url;
    }

    /**
     * The uploaded address, or the local file while it is not uploaded yet.
     */
    public String getImageUrl() {
        return StringDateUtils.isBlankOrNull(url) ? path : url;
    }
}
