/*
 * Column span of a grid cell, read from a JSON extra string.
 */
package app.xsq.model;

import app.common.extra.ExtraInfo;

import org.json.JSONObject;

/**
 * 县市区格子占的列数
 */
public class XsqSpanInfo extends ExtraInfo {
    private int span = 1;

    /**
     * Key: span (default 1).
     */
    public static XsqSpanInfo parse(String json) throws Exception {
        XsqSpanInfo info = new XsqSpanInfo();
        // A missing or non-numeric span gives 1, and malformed JSON throws from the JSONObject
        // constructor.
        info.span = new JSONObject(json).optInt("span", 1);
        return info;
    }

    public int getSpan() {
        return span;
    }
}
