/*
 * Border settings read from a JSON object: width, corner radius and color, defaulting to width 0
 * and radius "0".
 */
package app.model;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class BorderStyle extends BaseModel {
  private int width;
  private String radius;
  private String color;

  {
    width = 0;
    radius = "0";
  }

  /**
   * Blank input yields null rather than a default border. Malformed JSON is logged and rethrown
   * wrapped in ApiException, and missing keys fall back to width 0, radius "0" and an empty color.
   */
  public static BorderStyle parse(String json) throws ApiException {
    BorderStyle borderStyle = new BorderStyle();
    try {
      if (!StringDateUtils.isBlankOrNull(json)) {
        JSONObject item = new JSONObject(json);
        borderStyle.color = item.optString("color", "");
        borderStyle.width = item.optInt("width", 0);
        borderStyle.radius = item.optString("radius", "0");
      } else {
        borderStyle = null;
      }
    } catch (Exception e) {
      LogUtil.e(e.getMessage());
      e.printStackTrace();
      throw ApiException.wrap(e);
    }
    return borderStyle;
  }

  public String getColor() {
    return color;
  }

  public float getRadius() {
    // The radius is kept as text and parsed on each call, so "4.5" gives 4.5f and a non-numeric
    // value throws NumberFormatException.
    return Float.valueOf(radius);
  }

  public int getWidth() {
    return width;
  }
}
