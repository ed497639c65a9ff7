package nav;

import app.model.BaseModel;

import link.redirect.Redirect;

/**
 * 工具栏左右的导航图标：标题为图标地址，点击打开target
 */
public class NavItem extends BaseModel {
    private Redirect target;

    public String getTitle() {
        return title;
    }

    public Redirect getTarget() {
        return target;
    }
}
