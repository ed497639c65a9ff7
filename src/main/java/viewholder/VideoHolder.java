package viewholder;

import android.view.View;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.gsyvideoplayer.CustomCoverVideoPlayer;
import cn.melrenia.qjm.database.executer.MediaPlayUrlExecutor;
import cn.melrenia.qjm.database.table.MediaPlayUrl;
import cn.talrolor.ui.api.ContentApi;

import callback.Callback2;
import model.video.VideoPlayInfo;
import model.video.VodInfo;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

import cn.qjm.lpm.R;

/**
 * Video row. The play URL is looked up in the local cache first (cancelable1); on a miss it is
 * requested from the server (cancelable2) and then cached. Both are cancelled when the row is
 * recycled.
 */
public class VideoHolder extends DefaultHolder {
    public CustomCoverVideoPlayer player;

    private Callback.Cancelable cancelable1;
    private Callback.Cancelable cancelable2;

    public VideoHolder(View itemView) {
        super(itemView);
        player = itemView.findViewById(R.id.main_news_listitem_video);
    }

    public Callback.Cancelable getCancelable1() {
        return cancelable1;
    }

    public Callback.Cancelable getCancelable2() {
        return cancelable2;
    }

    /**
     * The result is applied only while the holder still shows the item at position.
     */
    public void bindVideo(String vodId, int position, VodInfo vod) {
        VideoPlayInfo playInfo = vod.getVideoPlayInfo();
        if (playInfo != null && !StringDateUtils.isBlankOrNull(playInfo.getPlayUrl())) {
            setUpPlayer(playInfo.getPlayUrl(), vod);
            return;
        }
        // The cached URL is keyed by vid and the item's update time, so an edited video is fetched
        // again.
        long updateTime = 0;
        try {
            updateTime = Long.parseLong(vod.getColumnId());
        } catch (NumberFormatException ignored) {
        }
        final long cacheUpdateTime = updateTime;
        cancelable1 = MediaPlayUrlExecutor.getInstance().queryPlayUrl(cached -> {
            if (getAdapterPosition() != position)
                return;
            if (cached != null && !StringDateUtils.isBlankOrNull(cached.getPlayUrl())) {
                setUpPlayer(cached.getPlayUrl(), vod);
                return;
            }
            cancelable2 = new ContentApi().loadVodPlayInfo(vodId, new Callback2<VideoPlayInfo>() {
                @Override
                public void onSuccess(boolean fromCache, VideoPlayInfo info) {
                    if (info == null || StringDateUtils.isBlankOrNull(info.getPlayUrl()))
                        return;
                    vod.setVideoPlayInfo(info);
                    MediaPlayUrl playUrl = new MediaPlayUrl();
                    playUrl.setVid(vodId);
                    playUrl.setUpdateTime(cacheUpdateTime);
                    playUrl.setPlayUrl(info.getPlayUrl());
                    // Unix seconds, as the 7-day purge of the cache expects.
                    playUrl.setCacheTime(System.currentTimeMillis() / 1000);
                    MediaPlayUrlExecutor.getInstance().savePlayUrls(playUrl);
                    if (getAdapterPosition() == position)
                        setUpPlayer(info.getPlayUrl(), vod);
                }

                @Override
                public void onError(String msg) {
                    LogUtil.e("获取视频播放地址出错:" + msg);
                }
            });
        }, vodId, cacheUpdateTime);
    }

    private void setUpPlayer(String url, VodInfo vod) {
        player.setUp(url, true, null, AppContext.getInstance().getRequestHeaders(), vod.getTitle());
    }
}
