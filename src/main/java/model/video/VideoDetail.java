/*
 * Extends ArticleDetail with a video source, a screen direction and a live time, read from the
 * response's data object after ArticleDetail.parseDetail has filled the common fields.
 */
package model.video;

import androidx.annotation.Nullable;

import app.news.model.ArticleDetail;

import org.json.JSONObject;

public class VideoDetail extends ArticleDetail {

    /**
     * 视频文档地址
     */
    private String videoSource;

    /**
     * 屏幕方向
     */
    private ScreenDirection screenDirection = ScreenDirection.None;
    private String liveTime;

    /**
     * 转换为对象
     */
    @Nullable
    public static VideoDetail parse(String json) {
        try {
            VideoDetail item = ArticleDetail.parseDetail(json, VideoDetail.class);
            // If data is absent, optJSONObject gives null, the next line throws, and the catch
            // makes parse return null.
            JSONObject dataJson = new JSONObject(json).optJSONObject("data");
            item.videoSource = dataJson.optString("videoSource");
            // Blank or unknown directions fall back to None, the same as the field's initial
            // value.
            item.screenDirection = ScreenDirection.fromValue(dataJson.optString("screenDirection"), ScreenDirection.None);
            item.liveTime = dataJson.optString("live_time");
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getVideoSource() {
        return videoSource;
    }

    public ScreenDirection getScreenDirection() {
        return screenDirection;
    }


}
