/*
 * News feed list fragment that, when videoEnabled is set, auto-plays the inline video of a list
 * item. onCreateView adds a global layout listener that asks the ListPresenter to re-evaluate
 * playback, and binds the video view id with a callback that decides whether to start or resume
 * the player. The lifecycle overrides forward pause and resume to GSYVideoManager and release all
 * videos on destroy. onDestroyView also removes the layout listener. When videoEnabled is false,
 * none of this video setup or teardown runs.
 */
package cn.melrenia.qjm.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.news.model.NewsItem;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.compotent.gsyvideoplayer.CustomCoverVideoPlayer;
import cn.melrenia.qjm.ui.Main;
import cn.melrenia.qjm.ui.fragment.base.BaseListFragment;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

import autoplay.ListPresenter;

import app.feed.adapter.FeedAdapter;

import app.net.UrlBuilder;

import cn.talrolor.ui.api.ContentApi;

public class IndexFragment extends BaseListFragment<NewsItem> {
    private ListPresenter presenter = new ListPresenter();
    /**
     * The listener is kept in a field so onDestroyView can remove the same instance that was
     * added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    protected FeedAdapter<NewsItem> createAdapter() {
        return new FeedAdapter<>();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (videoEnabled) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Each layout pass re-runs the presenter's playback check, so content changes
                    // can start or stop a video.
                    presenter.refreshPlayback();
                }
            };
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            presenter.bindVideoItems(recyclerView, R.id.main_news_listitem_video, true, configurator -> {
                // The callback finds the player under x and acts only when the player's play
                // position equals y.
                configurator.addCallback((x, y) -> {
                    // Each guard returns before touching the player: auto-play is off, Main's
                    // floating video is visible, the list is refreshing, or the list is not idle
                    // (scroll state 0).
                    if (!appContext.isAutoPlayVideo()) {
                        return null;
                    }
                    if (getActivity() instanceof Main) {
                        View float1 = ((Main) getActivity()).floatVideoView;
                        if (float1 != null && float1.getVisibility() == View.VISIBLE) {
                            return null;
                        }
                    }
                    if (refreshLayout.isRefreshing() || recyclerView.getScrollState() != 0) {
                        return null;
                    }
                    CustomCoverVideoPlayer videoPlayer = (CustomCoverVideoPlayer) x.findViewById(R.id.main_news_listitem_video);
                    // Matching the play position skips a recycled view that is now bound to a
                    // different item.
                    if (videoPlayer != null && y == videoPlayer.getPlayPosition()) {
                        int currentState = videoPlayer.getCurrentState();
                        // State 5 resumes, state 0 starts from scratch, state -1 schedules a
                        // second attempt, and any other state is left alone.
                        if (currentState == 5) {
                            videoPlayer.onVideoResume(true);
                        } else if (currentState == 0) {
                            videoPlayer.startPlayLogic();
                        } else if (currentState == -1) {
                            // Retry shortly afterwards once the player has settled
                            videoPlayer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The player is looked up and its position rechecked, because
                                    // within the 100 ms the view may have been rebound. The retry
                                    // then starts from state 0, or calls startAfterPrepared from
                                    // state 1.
                                    CustomCoverVideoPlayer videoPlayer = (CustomCoverVideoPlayer) x.findViewById(R.id.main_news_listitem_video);
                                    if (videoPlayer != null && y == videoPlayer.getPlayPosition()) {
                                        if (videoPlayer.getCurrentState() == 0) {
                                            videoPlayer.startPlayLogic();
                                        } else if (videoPlayer.getCurrentState() == 1) {
                                            videoPlayer.startAfterPrepared();
                                        }
                                    }
                                }
                            }, 100L);
                        }
                    }
                    return null;
                });
                return null;
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoEnabled) {
            // Both onDestroyView and onDestroy release all players.
            GSYVideoManager.releaseAllVideos();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoEnabled) {
            GSYVideoManager.releaseAllVideos();
            // The listener is removed here because it refers to this view's recyclerView.
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoEnabled) {
            GSYVideoManager.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoEnabled) {
            GSYVideoManager.onResume();
        }
    }

    @Override
    protected UrlBuilder createApi() {
        return new ContentApi();
    }
}
