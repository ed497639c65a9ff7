/*
 * Layout styles for config nodes, each matched by its string value.
 */
package app.model;

import cn.melrenia.qjm.common.StringDateUtils;

public enum LayoutStyle {
    None(""),
    Normal("Normal"),
    Waterfall("waterfall");
    public final String value;
    LayoutStyle(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "WATERFALL" gives Waterfall; blank or unknown names, such as
     * "grid", return defaultVal.
     */
    public static LayoutStyle fromName(String name, LayoutStyle defaultVal) {
        if (StringDateUtils.isBlankOrNull(name))
            return defaultVal;
        for (LayoutStyle item : LayoutStyle.values()) {
            if (item.value.equalsIgnoreCase(name))
                return item;
        }
        return defaultVal;
    }
}
