/*
 * Holds the new-version details returned by the version-check call. parse first checks the
 * response envelope through ErrorResult and throws with the server's message when it is not a
 * success. It then reads the fields from the data object. The getters only expose what parse
 * stored. AutoUpdateRule carries the separate conditions for updating at startup.
 */
package api;

import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ErrorResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测接口返回的新版本信息
 */
public class UpdateInfo {
    private int versionCode;
    private String versionName;
    private String description;
    private String downloadUrl;
    private String sha1;
    private int minSdkVersion;
    private int minVersionCode;
    private boolean browserDownload;
    private boolean continueDownload;
    private boolean logoutRequired;
    private boolean marketUpdate;
    private boolean skipConfirm;
    private AutoUpdateRule autoUpdateRule;

    /**
     * 解析{code, message, data:{...}}，code不为成功时抛出ApiException
     */
    public static UpdateInfo parse(String json) throws ApiException {
        ApiResult result = ErrorResult.fromJson(json);
        if (!result.isSuccess()) {
            throw ApiException.fromMessage(result.getMessage());
        }
        try {
            // The json is parsed a second time to reach the data object. A missing data object
            // throws JSONException, which is wrapped below.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            UpdateInfo info = new UpdateInfo();
            // version_code and download_url are required, because getInt and getString throw when
            // the key is missing and that becomes an ApiException. Every other key falls back to
            // an empty string, 0 or false.
            info.versionCode = data.getInt("version_code");
            info.versionName = data.optString("version_name");
            info.description = data.optString("description");
            info.downloadUrl = data.getString("download_url");
            info.sha1 = data.optString("sha1");
            info.minSdkVersion = data.optInt("min_sdk_version");
            info.minVersionCode = data.optInt("min_version_code");
            info.browserDownload = data.optBoolean("browser_download");
            info.continueDownload = data.optBoolean("continue_download");
            info.logoutRequired = data.optBoolean("logout_required");
            info.marketUpdate = data.optBoolean("market_update");
            info.skipConfirm = data.optBoolean("skip_confirm");
            // 没有自动升级规则时不自动升级
            JSONObject rule = data.optJSONObject("auto_update_rule");
            // An empty object leaves every rule field at its default, so isEnabled returns false.
            info.autoUpdateRule = new AutoUpdateRule(rule != null ? rule : new JSONObject());
            return info;
        } catch (JSONException e) {
            // wrap keeps the JSON error as the cause and reuses its message.
            throw ApiException.wrap(e);
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSha1() {
        return sha1;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public boolean isBrowserDownload() {
        return browserDownload;
    }

    public boolean isContinueDownload() {
        return continueDownload;
    }

    public boolean isLogoutRequired() {
        return logoutRequired;
    }

    public boolean isMarketUpdate() {
        return marketUpdate;
    }

    public boolean isSkipConfirm() {
        return skipConfirm;
    }

    public AutoUpdateRule getAutoUpdateRule() {
        return autoUpdateRule;
    }

    /**
     * 启动时自动升级的条件
     */
    public static class AutoUpdateRule {
        private final boolean enabled;
        private final int minVersionCode;
        private final int minSdkVersion;

        /**
         * Missing keys give false and 0.
         */
        AutoUpdateRule(JSONObject json) {
            enabled = json.optBoolean("enabled");
            minVersionCode = json.optInt("min_version_code");
            minSdkVersion = json.optInt("min_sdk_version");
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getMinVersionCode() {
            return minVersionCode;
        }

        public int getMinSdkVersion() {
            return minSdkVersion;
        }
    }
}
