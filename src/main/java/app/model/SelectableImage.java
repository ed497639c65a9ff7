/*
 * Image pair for the normal and selected states with optional colors, built either from a JSON
 * object or from a single URL.
 */
package app.model;

import app.exception.ApiException;

import cn.melrenia.qjm.common.StringDateUtils;

import java.io.IOException;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class SelectableImage extends BaseModel {
  private String normalImage;
  private String selectedImage;

  /**
   * Colors start empty so their getters return an empty string rather than null when nothing is
   * parsed.
   */
  protected String normalColor;
  protected String selectedColor;

  {
    normalColor = "";
    selectedColor = "";
  }

  public SelectableImage(String normalImage, String selectedImage) {
    this.normalImage = normalImage;
    this.selectedImage = selectedImage;
  }

  public SelectableImage() {
  }

  /**
   * Text containing both braces is parsed as JSON with the keys nor, sel, norColor and selColor.
   * Text starting with http in any case becomes both images, and anything else leaves the images
   * null. JSON errors are logged and wrapped in ApiException.
   */
  public static SelectableImage parse(String json) throws IOException, ApiException {
    SelectableImage tagItem = new SelectableImage();
    try {
      if (!StringDateUtils.isBlankOrNull(json)) {
        if (json.contains("{") && json.contains("}")) {
          JSONObject item = new JSONObject(json);
          tagItem.normalImage = item.optString("nor", "");
          tagItem.selectedImage = item.optString("sel", "");
          // optString without a default yields an empty string for a missing color, matching the
          // initial empty value.
          tagItem.normalColor = item.optString("norColor");
          tagItem.selectedColor = item.optString("selColor");
        } else if(json.toLowerCase().startsWith("http")) {
          tagItem.normalImage = json;
          tagItem.selectedImage = json;
        }
      }
    } catch (Exception e) {
      LogUtil.e(e.getMessage());
      e.printStackTrace();
      throw ApiException.wrap(e);
    }
    return tagItem;
  }

  public String getNormalColor() {
    return normalColor;
  }

  public String getNormalImage() {
    return normalImage;
  }

  public String getSelectedColor() {
    return selectedColor;
  }
}
