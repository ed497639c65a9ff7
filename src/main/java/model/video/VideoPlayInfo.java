/*
 * Parses a play-info response into the video id and the URL and resolution of its first play
 * entry. Unlike the other parsers here, it reports failures by throwing ApiException: a server
 * error, a missing VideoId or any parse failure. Only blank input returns null.
 */
package model.video;

import androidx.annotation.Nullable;

import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ErrorResult;
import app.model.BaseModel;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class VideoPlayInfo extends BaseModel {

    /**
     * 视频id
     */
    private String videoId;
    /**
     * 视频播放地址
     */
    private String playUrl;
    /**
     * 播放分辨率：宽
     */
    private int width;
    /**
     * 播放分辨率：高
     */
    private int height;

    /**
     * 转换为对象
     */
    @Nullable
    public static VideoPlayInfo parse(String json) throws ApiException {

        try {
            if (StringDateUtils.isBlankOrNull(json)) {
                return null;
            }

            ApiResult result = ErrorResult.fromJson(json);
            if (!result.isSuccess()) {
                LogUtil.e("服务器端接口返回错误,code:" + result.getCode().code + ",message: " + result.getMessage());
                throw ApiException.wrap(new RuntimeException(result.getMessage()));
            }

            VideoPlayInfo info = new VideoPlayInfo();

            // A missing data, VideoBase, PlayInfoList or PlayInfo node makes optJSONObject or
            // optJSONArray return null. Dereferencing that null throws into the catch, which
            // rethrows it wrapped with the original message.
            JSONObject data = new JSONObject(json).optJSONObject("data");

            // 视频id
            info.videoId = data.optJSONObject("VideoBase").optString("VideoId");
            if (StringDateUtils.isBlankOrNull(info.videoId)) {
                throw ApiException.wrap(new RuntimeException("接口异常，为获取到视频id"));
            }
            // 取第一个视频
            JSONArray playInfoes = data.optJSONObject("PlayInfoList").optJSONArray("PlayInfo");
            // An empty PlayInfo array leaves playUrl null and width and height 0, but the info is
            // still returned.
            if (playInfoes.length() > 0) {
                JSONObject playInfo = playInfoes.getJSONObject(0);
                info.playUrl = playInfo.optString("PlayURL");
                //视频宽
                info.width = playInfo.optInt("Width");
                //视频高
                info.height = playInfo.optInt("Height");
            }

            return info;
        } catch (Exception e) {
            e.printStackTrace();
            throw ApiException.wrap(new RuntimeException("解析列表页节点出错了:" + e.getMessage()));
        }
    }

    /**
     * 返回播放地址
     */
    public String getPlayUrl() {
        return playUrl;
    }

    public String getVideoId() {
        // Never returns null, so callers can compare ids without a null check.
        return videoId != null ? videoId : "";
    }
}
