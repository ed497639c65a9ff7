package nav;

import app.model.BaseModel;

import cn.melrenia.qjm.common.StringDateUtils;

import link.redirect.Redirect;

import org.json.JSONObject;

/**
 * 工具栏左右的导航图标：标题为图标地址，点击打开target
 */
public class NavItem extends BaseModel {
    private Redirect target;

    /**
     * Keys: icon (the title), redirect / redirect_v2 (as in menu nodes). Blank json gives null.
     */
    public static NavItem parse(String json) throws Exception {
        if (StringDateUtils.isBlankOrNull(json)) {
            return null;
        }
        NavItem item = new NavItem();
        item.title = new JSONObject(json).optString("icon");
        item.target = Redirect.parse(0, json, false);
        return item;
    }

    public String getTitle() {
        return title;
    }

    public Redirect getTarget() {
        return target;
    }
}
