/*
 * Term taxonomy kind read from the strings "category", "topic" and "tag".
 */
package app.term;

import cn.melrenia.qjm.common.StringDateUtils;

import java.io.Serializable;

public enum TaxonomyType implements Serializable {
    Category("category"),
    Topic("topic"),
    Tag("tag");

    public final String value;

    private TaxonomyType(String val) {
        this.value = val;
    }

    /**
     * Case-insensitive match, so "Tag" gives Tag; blank, null or unmatched input returns defVal.
     */
    public static TaxonomyType parse(String val, TaxonomyType defVal) {
        if (StringDateUtils.isBlankOrNull(val))
            return defVal;
        for (TaxonomyType item : TaxonomyType.values()) {
            if (item.value.equalsIgnoreCase(val)) {
                return item;
            }
        }
        return defVal;
    }
}
