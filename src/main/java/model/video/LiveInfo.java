/*
 * Models a live-stream entry in the news list. parse builds it from a list-item JSON through
 * NewsItem.parseNewsItem and adds live_time, and setVideoDetail can later attach a loaded
 * VideoDetail. Once a detail is attached, getAuthorId, getVideo and getTitle return the detail's
 * values instead of the list item's own, and getVideoSource is non-null only from then on.
 * followState stays null until setFollowed is called.
 */
package model.video;

import androidx.annotation.Nullable;

import app.common.extra.ExtraInfo;
import app.exception.ApiException;
import app.news.model.NewsItem;
import user.User;

import org.json.JSONObject;

public class LiveInfo extends NewsItem {

    /**
     * 直播视频播放信息
     */
    private VideoDetail videoDetail;
    /**
     * 是否启用
     */
    private Boolean enabledFlag = null;
    /**
     * 是否已关注作者，未查询时为null
     */
    private Boolean followState = null;
    private String liveTime;

    /**
     * 转换为对象
     *
     * @param json json字符串
     */
    public static LiveInfo parse(String json) throws ApiException {
        // Any failure, malformed JSON included, is printed and yields null rather than an
        // exception, so callers must null-check the result.
        try {
            LiveInfo item = NewsItem.parseNewsItem(json, LiveInfo.class);
            // Ensures a non-null extra, so later callers of getExtra need no null check.
            if (item.getExtra() == null) {
                item.setExtra(new ExtraInfo());
            }
            JSONObject jsonObject = new JSONObject(json);
            // optString gives a default instead of throwing when live_time is absent.
            item.liveTime = jsonObject.optString("live_time");
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public VideoDetail getVideoDetail() {
        return videoDetail;
    }

    /**
     * 作者ID取自视频详情(sid)，详情加载前为"0"
     */
    @Override
    public String getAuthorId() {
        return videoDetail != null ? String.valueOf(videoDetail.getSourceId()) : super.getAuthorId();
    }

    /**
     * 作者与标题取自视频详情，详情加载前为列表项自己的
     */
    @Override
    public User getVideo() {
        return videoDetail != null ? videoDetail.getVideo() : super.getVideo();
    }

    @Override
    public String getTitle() {
        return videoDetail != null ? videoDetail.getTitle() : super.getTitle();
    }

    @Nullable
    public Boolean getFollowState() {
        return followState;
    }

    public String getLiveTime() {
        return liveTime;
    }

    public String getVideoSource() {
        if (videoDetail != null) {
            return videoDetail.getVideoSource();
        }
        return null;
    }

    public boolean isFollowed() {
        // A null followState counts as not followed.
        return followState != null && followState.booleanValue();
    }

    public void setVideoDetail(VideoDetail videoDetail) {
        this.videoDetail = videoDetail;
    }

    public void setFollowed(boolean followed) {
        this.followState = followed;
    }

    public LiveInfo(int id, VideoDetail videoDetail, Boolean enabledFlag) {
        this.id = id;
        this.videoDetail = videoDetail;
        this.enabledFlag = enabledFlag;
    }

    public LiveInfo() {
    }
}
