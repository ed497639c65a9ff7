/*
 * Tag with text, a short form, normal and selected values, a background color, a border and a
 * display flag, parsed from JSON or from plain text into any TagItem subclass.
 */
package app.model;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class TagItem extends BaseModel {
    protected String normal;
    protected String selected;
    protected String text;
    protected String shortText;
    protected String backgroundColor;
    protected BorderStyle border;
    /**
     * Display defaults to true and the background to white until parse or a subclass changes them.
     */
    protected boolean display;
    {
        display = true;
        backgroundColor = "#FFFFFF";
    }

    /**
     * Creates the instance through clazz.newInstance, so the subclass needs an accessible
     * no-argument constructor; any failure, JSON errors included, is logged and rethrown wrapped
     * in ApiException. Blank input returns the bare instance with its defaults, and text without
     * both braces becomes both the text and the short text.
     */
    public static<T extends TagItem> T parse(Class<T> clazz, String json) throws ApiException {
        T tagItem = null;
        try {
            tagItem = clazz.newInstance();
            if (!StringDateUtils.isBlankOrNull(json)) {
                if (json.contains("{") && json.contains("}")) {
                    JSONObject item = new JSONObject(json);
                    tagItem.text = item.optString("text", "");
                    // short falls back to text, so {"text":"News"} gives News for both.
                    tagItem.shortText = item.optString("short", tagItem.text);
                    tagItem.display = item.optBoolean("display", true);
                    tagItem.normal = item.optString("nor");
                    tagItem.selected = item.optString("sel");
                    // A missing or blank border string makes BorderStyle.parse return null, so
                    // border can be null.
                    tagItem.border = BorderStyle.parse(item.optString("border", ""));
                    tagItem.backgroundColor = item.optString("bgcolor", "#FFFFFF");
                } else {
                    tagItem.text = json;
                    tagItem.shortText = json;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            e.printStackTrace();
            throw ApiException.wrap(e);
        }
        return tagItem;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public BorderStyle getBorder() {
        return border;
    }

    public String getText() {
        return text;
    }

    public String getNormal() {
        return normal;
    }

    public String getSelected() {
        return selected;
    }

    public String getShortText() {
        // Falls back to text when shortText is blank or null.
        return StringDateUtils.isBlankOrNull(shortText) ? text : shortText;
    }

    public boolean isDisplay() {
        return display;
    }

    /**
     * Sets both fields so getShortText never returns a stale short form.
     */
    public void setText(String text) {
        this.text = text;
        this.shortText = text;
    }
}
