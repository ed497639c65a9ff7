/*
 * Maps the screenDirection string from video JSON to a constant. fromValue compares
 * case-insensitively, so "LANDSCAPE" gives Landscape, and blank or unrecognised input returns the
 * caller's default.
 */
package model.video;

import cn.melrenia.qjm.common.StringDateUtils;

import java.io.Serializable;

public enum ScreenDirection implements Serializable {
    None(""),
    Vertical("vertical"),
    Landscape("landscape");
    public final String value;

    ScreenDirection(String value) {
        this.value = value;
    }

    public static ScreenDirection fromValue(String value, ScreenDirection defValue) {
        if (StringDateUtils.isBlankOrNull(value)) {
            return defValue;
        }
        for (ScreenDirection direction : ScreenDirection.values()) {
            if (direction.value.equalsIgnoreCase(value)) {
                return direction;
            }
        }
        return defValue;
    }

}
