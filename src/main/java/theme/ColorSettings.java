package theme;

import app.image.ImageSpec;
import app.listitem.ListItemStyle;
import app.model.BaseModel;

import nav.NavItem;

/**
 * 服务端下发的界面主题。无参构造的实例为关闭状态。
 */
public class ColorSettings extends BaseModel {
    public enum Theme {
        DARK, LIGHT
    }

    public enum BackgroundType {
        COLOR, IMAGE
    }

    public enum PositionType {
        NONE, CROP_TOP, CROP_BOTTOM, FITXY
    }

    private boolean enabled;
    private boolean grayMode;
    private boolean statusBarShown;
    private boolean navigationBarShown;
    private Theme theme = Theme.LIGHT;
    private BackgroundType backgroundType = BackgroundType.COLOR;
    private ImageSpec backgroundStyle;
    private PositionType positionType = PositionType.NONE;
    private NavItem leftIcon;
    private NavItem rightIcon;
    private ListItemStyle listItemStyle;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isGrayMode() {
        return grayMode;
    }

    public boolean isStatusBarShown() {
        return statusBarShown;
    }

    public boolean isNavigationBarShown() {
        return navigationBarShown;
    }

    public Theme getTheme() {
        return theme;
    }

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public ImageSpec getBackgroundStyle() {
        return backgroundStyle;
    }

    public PositionType getPositionType() {
        return positionType;
    }

    public void setPositionType(PositionType positionType) {
        this.positionType = positionType;
    }

    public NavItem getLeftIcon() {
        return leftIcon;
    }

    public NavItem getRightIcon() {
        return rightIcon;
    }

    public ListItemStyle getListItemStyle() {
        return listItemStyle;
    }
}
