/*
 * Parses the home page's floating icon settings from a json object: whether the icon shows, its
 * url, whether login is needed, and the redirect to follow on tap. Malformed json throws from the
 * JSONObject constructor.
 */
package app.config;

import app.model.BaseModel;

import cn.melrenia.qjm.common.StringDateUtils;

import link.redirect.Redirect;

import org.json.JSONObject;

/**
 * 首页浮动图标：图标地址、点击的跳转、是否需要登录
 */
public class FloatConfig extends BaseModel {
    private boolean enabled;
    private String iconUrl;
    private boolean loginRequired;
    private Redirect action;

    /**
     * Keys: enabled, icon, need_login, redirect / redirect_v2 (as in menu nodes). Blank json
     * gives null.
     */
    public static FloatConfig parse(String json) throws Exception {
        if (StringDateUtils.isBlankOrNull(json)) {
            return null;
        }
        JSONObject object = new JSONObject(json);
        FloatConfig config = new FloatConfig();
        config.enabled = object.optBoolean("enabled");
        config.iconUrl = object.optString("icon");
        config.loginRequired = object.optBoolean("need_login");
        // The redirect is parsed from the whole json string, not from a nested object, so its keys
        // sit beside enabled and icon.
        config.action = Redirect.parse(0, json, false);
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean needsLogin() {
        return loginRequired;
    }

    public Redirect getAction() {
        return action;
    }
}
