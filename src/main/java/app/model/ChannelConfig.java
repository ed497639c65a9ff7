/*
 * Channel settings parsed from JSON: whether to show the channel, a remote URI, an assets
 * directory and a position, defaulting to hidden at position 5.
 */
package app.model;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;

/**
 * 渠道配置
 */
public class ChannelConfig extends BaseModel {
  private boolean display;
  private String remoteUri;
  private int position;
  private String assetsDir;

  {
    display = false;
    position = 5;
  }

  public static ChannelConfig parse(String json) {
    ChannelConfig config = new ChannelConfig();

    if (!StringDateUtils.isBlankOrNull(json)) {
      try {
        JSONObject item = new JSONObject(json);
        // display is an int flag, so any nonzero value shows the channel. Parse errors are only
        // printed, so the returned config may be partly filled.
        config.display = item.optInt("display", 0) != 0;
        config.remoteUri = item.optString("remote_channel_uri", "");
        config.assetsDir = item.optString("assets_dir", "");
        config.position = item.optInt("position", config.position);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return config;
  }

  public String getAssetsDir() {
    // Blank directories and ones made only of slashes, like "//", give an empty string. Otherwise
    // a trailing slash is appended to the stored field once, so "img" becomes "img/" and stays
    // that way.
    if (!StringDateUtils.isBlankOrNull(this.assetsDir)) {
      String dir = assetsDir.replaceAll("/", "");
      if (dir.length() == 0) {
        return "";
      }
      dir = this.assetsDir;
      if (dir.charAt(dir.length() - 1) != '/') {
        this.assetsDir += "/";
      }
      return this.assetsDir;
    }
    return "";
  }

  public int getPosition() {
    return position;
  }

  public String getRemoteUri() {
    return remoteUri;
  }

  public boolean isDisplay() {
    return display;
  }
}
