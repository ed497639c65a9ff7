/*
 * Maps a layout name from the server to a style.
 */
package special;

import cn.melrenia.qjm.common.StringDateUtils;

/**
 * 专题布局样式
 */
public enum LayoutStyle {
    Normal("Normal"),
    Waterfall("waterfall");

    public final String value;
    LayoutStyle(String value) {
        this.value = value;
    }


    /**
     * Matching ignores case, so "Waterfall" or "WATERFALL" both give Waterfall; blank or unknown
     * names give def.
     */
    public static LayoutStyle fromValue(String value, LayoutStyle def) {
        if (StringDateUtils.isBlankOrNull(value)) return def;

        for(LayoutStyle style : LayoutStyle.values()) {
            if (style.value.equalsIgnoreCase(value)) {
                return style;
            }
        }
        return def;
    }
}
