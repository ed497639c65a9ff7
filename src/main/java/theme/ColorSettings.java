/*
 * Holds a server-sent UI theme parsed from one JSON object. It covers display flags, enum choices
 * for theme, background type and image position, a background image spec, two toolbar icons and a
 * list item style. parse fills each field from the JSON, while an instance built with no arguments
 * stays disabled with the LIGHT, COLOR and NONE defaults. Only positionType can be changed after
 * parsing.
 */
package theme;

import app.image.ImageSpec;
import app.listitem.ListItemStyle;
import app.model.BaseModel;

import cn.melrenia.qjm.common.StringDateUtils;

import nav.NavItem;

import org.json.JSONObject;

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
    /**
     * These defaults apply to instances built without parse and match the fallbacks parse uses for
     * missing keys.
     */
    private Theme theme = Theme.LIGHT;
    private BackgroundType backgroundType = BackgroundType.COLOR;
    private ImageSpec backgroundStyle;
    private PositionType positionType = PositionType.NONE;
    private NavItem leftIcon;
    private NavItem rightIcon;
    private ListItemStyle listItemStyle;

    /**
     * Keys as the getters name them: enabled, grayMode, statusBarShown, navigationBarShown, theme
     * (DARK, LIGHT), backgroundType (COLOR, IMAGE), backgroundStyle (ImageSpec), positionType
     * (NONE, CROP_TOP, CROP_BOTTOM, FITXY), leftIcon and rightIcon (NavItem), listItemStyle
     * (ListItemStyle). Blank json gives null; bad json throws.
     */
    public static ColorSettings parse(String json) throws Exception {
        // A blank or null string yields null rather than a disabled instance.
        if (StringDateUtils.isBlankOrNull(json)) {
            return null;
        }
        JSONObject object = new JSONObject(json);
        ColorSettings settings = new ColorSettings();
        // Missing boolean keys read as false.
        settings.enabled = object.optBoolean("enabled");
        settings.grayMode = object.optBoolean("grayMode");
        settings.statusBarShown = object.optBoolean("statusBarShown");
        settings.navigationBarShown = object.optBoolean("navigationBarShown");
        // A missing key falls back to LIGHT, but a present value must match a constant name
        // exactly, case included, or valueOf throws IllegalArgumentException.
        settings.theme = Theme.valueOf(object.optString("theme", Theme.LIGHT.name()));
        settings.backgroundType = BackgroundType.valueOf(object.optString("backgroundType", BackgroundType.COLOR.name()));
        // A missing key passes an empty string on to ImageSpec.parse.
        settings.backgroundStyle = ImageSpec.parse(object.optString("backgroundStyle"));
        settings.positionType = PositionType.valueOf(object.optString("positionType", PositionType.NONE.name()));
        // A missing icon key gives an empty string, which NavItem.parse turns into null, so a side
        // without an icon stays null.
        settings.leftIcon = NavItem.parse(object.optString("leftIcon"));
        settings.rightIcon = NavItem.parse(object.optString("rightIcon"));
        // Checked with has, so an absent style stays null instead of reaching ListItemStyle.parse
        // as an empty string.
        if (object.has("listItemStyle")) {
            settings.listItemStyle = ListItemStyle.parse(object.optString("listItemStyle"));
        }
        return settings;
    }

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
