/*
 * Models a short-video list entry parsed from a NewsItem JSON plus its vod_id. Play info is
 * attached separately through setVideoPlayInfo, so getVideoPlayInfo is null until that call.
 */
package model.video;

import androidx.annotation.Nullable;

import app.article.ArticleData;
import app.common.extra.ExtraInfo;
import app.exception.ApiException;
import app.news.model.NewsItem;

import java.util.Objects;

import org.json.JSONObject;

public class VodInfo extends NewsItem {
    /**
     * 短视频唯一标识
     */
    private String vodId;

    /**
     * 视频播放信息
     */
    private VideoPlayInfo videoPlayInfo;


    /**
     * 转换为对象
     *
     * @param json json字符串
     */
    public static VodInfo parse(String json) throws ApiException {
        try {
            VodInfo item = NewsItem.parseNewsItem(json, VodInfo.class);
            if (item.getExtra() == null) {
                item.setExtra(new ExtraInfo());
            }
            // Big-picture items are switched to the VOD layout; every other mode is kept as
            // parsed.
            if(item.getMode() == ArticleData.ArticleLayout.TYPE_BIG_PICTURE){
                item.setMode(ArticleData.ArticleLayout.TYPE_VOD);
            }
            JSONObject jsonObject = new JSONObject(json);
            item.vodId = jsonObject.optString("vod_id");
            // The numeric id is the hash of vodId, so the same vodId always gives the same id,
            // though two different vodIds can collide.
            item.id = Objects.hashCode(item.vodId);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public VideoPlayInfo getVideoPlayInfo() {
        return videoPlayInfo;
    }

    public String getVodId() {
        return vodId;
    }

    public void setVideoPlayInfo(VideoPlayInfo videoPlayInfo) {
        this.videoPlayInfo = videoPlayInfo;
    }
}
