/*
 * Load states of content, each tied to a lowercase text value used for lookup.
 */
package app.model;

import cn.melrenia.qjm.common.StringDateUtils;

import java.io.Serializable;

/**
 * 内容加载的状态
 */
public enum LoadState implements Serializable {
  None(""), //没有
  Normal("normal"), //正常
  Error("error"), //错误
  OutDate("outdate"); //过期

  public String text;
  public final String value;

  LoadState(String value) {
    this.value = value;
  }

  /**
   * Matches value ignoring case, so "ERROR" gives Error; blank or unmatched text returns def.
   */
  public static LoadState fromValue(String text, LoadState def) {
    if (StringDateUtils.isBlankOrNull(text)) {
      return def;
    } else {
      for (LoadState state : values()) {
        if (state.value.equalsIgnoreCase(text)) {
          return state;
        }
      }
    }
    return  def;
  }
}
