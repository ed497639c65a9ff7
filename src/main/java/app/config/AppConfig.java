package app.config;

import app.model.BaseModel;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

import theme.ColorSettings;

/**
 * 首页配置中的全局配置(appConfig)
 */
public class AppConfig extends BaseModel {
    private FloatConfig floatConfig;
    private ColorSettings theme;

    /**
     * Keys: float (see FloatConfig), theme (see ColorSettings). Blank or bad json gives a config
     * without a float icon or theme; never null.
     */
    public static AppConfig fromJson(String json) {
        AppConfig config = new AppConfig();
        if (!StringDateUtils.isBlankOrNull(json)) {
            try {
                JSONObject object = new JSONObject(json);
                config.floatConfig = FloatConfig.parse(object.optString("float"));
                config.theme = ColorSettings.parse(object.optString("theme"));
            } catch (Exception e) {
                LogUtil.e("解析全局配置出错：" + e.getMessage());
            }
        }
        return config;
    }

    public FloatConfig getFloatConfig() {
        return floatConfig;
    }

    public ColorSettings getTheme() {
        return theme;
    }
}
