/*
 * Two-state recommendation flag read from the strings "open" and "close".
 */
package app.term;

import cn.melrenia.qjm.common.StringDateUtils;

import java.io.Serializable;

public enum RecommendState implements Serializable {
    Open("open"),
    Close("close");

    public final String value;

    private RecommendState(String val) {
        this.value = val;
    }

    /**
     * Matches ignoring case, so "OPEN" gives Open; blank, null or unknown text such as "maybe"
     * returns defVal.
     */
    public static RecommendState parse(String val, RecommendState defVal) {
        if (StringDateUtils.isBlankOrNull(val))
            return defVal;
        for (RecommendState item : RecommendState.values()) {
            if (item.value.equalsIgnoreCase(val)) {
                return item;
            }
        }
        return defVal;
    }
}
