/*
 * Plays a vertical swipe pager of live items whose ids arrive as a comma list. Each LiveInfo
 * starts without detail; selecting a page asks the RequestViewModel for its detail, and one
 * observer parses each JSON reply, attaches it only to the current page when the ids match, then
 * shows the author, view count and follow state. Follow state is cached on each item, fetched
 * through loadTask and changed through followTask; both are cancelled on page change, follow click
 * and destroy. The shared video manager follows the activity's pause, resume and destroy.
 */
package cn.melrenia.qjm.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import app.feed.adapter.LiveVerticalAdapter;
import app.article.Article;
import callback.Callback2;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseActivity;

import com.google.android.material.button.MaterialButton;
import com.lxj.xpopup.core.BasePopupView;

import app.news.model.NewsItem;

import com.lxj.xpopup.XPopup;

import net.rentarex.RequestViewModel;

import follow.FollowStatusRequest;
import follow.FollowRequest;

import model.video.LiveInfo;
import model.video.VideoDetail;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

/**
 * 视频播放
 * <p>
 *
 */
public class LiveVideoPlayActivity extends BaseActivity {

    private MaterialButton followButton;
    private TextView authorView;
    private TextView hitCountView;
    private ImageView avatarView;
    private ViewPager2 viewPager;
    private LiveVerticalAdapter pagerAdapter;
    private RequestViewModel viewModel;
    private Observer<String> liveDataObserver;
    /**
     * Items in pager order, so a pager position indexes this list; each item caches its own detail
     * and follow state.
     */
    private List<LiveInfo> postList;
    private BasePopupView loadingPopup;
    /**
     * 加载任务
     */
    private Callback.Cancelable loadTask;
    /**
     * 关注任务
     */
    private Callback.Cancelable followTask;

    /**
     * Nulls each task after cancelling it, so calling again does nothing.
     */
    private void cancelTasks() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
        }
        if (this.followTask != null) {
            this.followTask.cancel();
            this.followTask = null;
        }
    }

    private void showAuthor(String avatarUrl, String authorName) {
        // The avatar is loaded as a square of live_play_avatar_size pixels.
        int size = getResources().getDimensionPixelSize(R.dimen.live_play_avatar_size);
        new ImageLoader(this).load(avatarView, avatarUrl, size, size);
        authorView.setText(authorName);
    }

    private void showHitCount(int hitCount) {
        // E.g. 120 shows as "120 观看"; callers pass the detail's praise count.
        hitCountView.setText(hitCount + " 观看");
    }


    private void setupPager() {
        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video of whichever page is showing when the avatar is tapped.
                Article linkPost = postList.get(viewPager.getCurrentItem());
                IntentRouter.openItem(v.getContext(), linkPost.getVideo());
            }
        });

        this.pagerAdapter = new LiveVerticalAdapter();
        pagerAdapter.setAnimationEnable(true);
        viewPager.setAdapter(this.pagerAdapter);

        // postList must already be built, as it becomes the adapter's data.
        this.pagerAdapter.setList(postList);
    }

    private void bindViews() {
        this.viewPager = (ViewPager2) this.findViewById(R.id.viewpager);
        avatarView = this.findViewById(R.id.im_avatar);
        authorView = this.findViewById(R.id.im_authorname);
        hitCountView = this.findViewById(R.id.im_hitcount);
        followButton = this.findViewById(R.id.toggle_follow);
        // Stays unclickable until updateFollowState shows a known state.
        followButton.setClickable(false);

        this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Detail is requested only for pages that lack it; the reply arrives through the
                // observer set up in loadPostInfo.
                if (postList.get(position).getVideoDetail() == null) {
                    viewModel.load(postList.get(position).getId());
                }
                super.onPageSelected(position);

                // Pending requests from the previous page are cancelled before this page's state
                // is shown, since both request callbacks write to the follow button.
                cancelTasks();
                // A page loaded before shows its author, views and cached follow state again.
                VideoDetail detail = postList.get(position).getVideoDetail();
                if (detail != null) {
                    showAuthor(detail.getVideo().getPicture(), detail.getVideo().getName());
                    showHitCount(detail.getPraiseCount());
                    loadFollowState(position);
                }
            }
        });

        this.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the request runs; the login branch, success and
                // error each re-enable it.
                followButton.setClickable(false);
                cancelTasks();
                // A user id of 0 or less means not logged in: show a login prompt instead of
                // sending a request.
                if (AppContext.getInstance().getUserId() <= 0) {
                    followButton.setClickable(true);
                    IntentRouter.toast(appContext, "您还未登录，请登录后重试.");
                    IntentRouter.showLoginRequired(LiveVideoPlayActivity.this, getSupportFragmentManager());
                    return;
                }
                NewsItem item = postList.get(viewPager.getCurrentItem());
                // The author id must parse as an int, or NumberFormatException is thrown. The
                // result is stored on whichever page is current when it arrives; a page change
                // cancels this task.
                followTask = new FollowRequest(Integer.parseInt(item.getAuthorId())).execute(new Callback2<Boolean>() {
                    @Override
                    public void onSuccess(boolean success, Boolean result) {
                        updateFollowState(result != null && result);
                        postList.get(viewPager.getCurrentItem()).setFollowed(result != null && result);
                        followButton.setClickable(true);
                    }

                    @Override
                    public void onError(String error) {
                        IntentRouter.toast(appContext, error);
                        followButton.setClickable(true);
                    }
                });
            }
        });
    }


    /**
     * Dismisses and destroys the popup, then drops it so a second call does nothing.
     */
    private void dismissLoading() {
        if (this.loadingPopup != null) {
            this.loadingPopup.dismiss();
            this.loadingPopup.destroy();
            this.loadingPopup = null;
        }
    }

    private void loadPostInfo() {
        // One observer serves every page. A reply for an id other than the current page's, e.g.
        // after a quick swipe, is dropped; that item keeps no detail, so returning to it requests
        // it again.
        this.liveDataObserver = new Observer<String>() {
            @Override
            public void onChanged(String strJson) {
                try {
                    VideoDetail detail = VideoDetail.parse(strJson);
                    if (detail != null) {
                        LiveInfo target = postList.get(viewPager.getCurrentItem());
                        if (target.getId() == detail.getId()) {
                            target.setVideoDetail(detail);
                            pagerAdapter.setData(viewPager.getCurrentItem(), target);
                            showAuthor(detail.getVideo().getPicture(), detail.getVideo().getName());
                            showHitCount(detail.getPraiseCount());
                            loadFollowState(viewPager.getCurrentItem());
                        }
                    } else {
                        IntentRouter.toast(appContext, "没有获取到相关信息，无法播放.");
                    }
                } finally {
                    // Runs through finally even when parsing throws, so every reply hides the
                    // loading popup.
                    dismissLoading();
                }
            }
        };
        // Clears any earlier popup first; the new one cannot be dismissed with the back key.
        dismissLoading();
        this.loadingPopup = new XPopup.Builder(this)
                .dismissOnBackPressed(false).asLoading("正在加载...");
        this.loadingPopup.show();
        // Observing with the activity as owner stops delivery once it is destroyed.
        viewModel.getLiveData().observe(this, this.liveDataObserver);
    }

    /**
     * Following paints stroke and text listitem_red with "已关注"; not following uses listitem_white
     * with "关注". Either way the button becomes clickable again.
     */
    private void updateFollowState(boolean following) {
        this.followButton.setClickable(true);
        ColorStateList colorList = ColorStateList.valueOf(getResources().getColor(following ? R.color.listitem_red : R.color.listitem_white));
        this.followButton.setStrokeColor(colorList);
        this.followButton.setTextColor(colorList);
        this.followButton.setText(following ? "已关注" : "关注");
    }

    /**
     * targetId is a position in postList. Logged-out users and items with a cached state skip the
     * network; a logged-out user sees the item's stored flag, false unless set. On error the
     * button shows not followed but nothing is cached, so the next visit retries.
     */
    protected void loadFollowState(int targetId) {
        int uId = AppContext.getInstance().getUserId();
        final LiveInfo liveInfo = postList.get(targetId);
        if (uId <= 0 || liveInfo.getFollowState() != null) {
            updateFollowState(liveInfo.isFollowed());
            return;
        }
        this.loadTask = new FollowStatusRequest(Integer.parseInt(liveInfo.getAuthorId())).execute(new Callback2<Boolean>() {
            @Override
            public void onSuccess(boolean success, Boolean result) {
                updateFollowState(result != null && result);
                // Caches on the item captured when the request was made, not on the current page.
                liveInfo.setFollowed(result != null && result);
            }

            @Override
            public void onError(String error) {
                LogUtil.e("info:" + error);
                IntentRouter.toast(appContext, "获取关注状态出错:" + error);
                updateFollowState(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no intent extras, saved state supplies post_id instead.
        if (extras != null || savedInstanceState != null) {
            if (extras == null) {
                extras = savedInstanceState;
            }
        }
        if (extras != null) {
            bindViews();
            // Objects.toString accepts any stored type, e.g. an Integer 12 becomes "12"; an absent
            // key gives null, leading to the invalid-parameter toast.
            String postIdStr = java.util.Objects.toString(extras.get("post_id"), null);
            if (!StringUtils.isEmpty(postIdStr)) {
                // "post_id" is a comma list, e.g. "12,34" gives two items with ids 12 and 34, no
                // detail and no follow state yet. A trailing comma ("12,") is dropped by split. An
                // empty entry ("12,,34") or a space throws NumberFormatException.
                if (postIdStr.contains(",")) {
                    String[] ids = postIdStr.split(",");
                    postList = new ArrayList<>(ids.length);
                    for (String id : ids) {
                        int _id = Integer.parseInt(id);
                        LiveInfo p = new LiveInfo(_id, null, false);
                        postList.add(p);
                    }
                } else {
                    int id = Integer.parseInt(postIdStr);
                    postList = new ArrayList<>(1);
                    LiveInfo p = new LiveInfo(id, null, false);
                    postList.add(p);
                }
                // viewModel must exist before loadPostInfo observes it, and setupPager runs last
                // because pages can only be selected once the adapter has items, and
                // onPageSelected needs both viewModel and postList.
                viewModel = new ViewModelProvider(this).get(RequestViewModel.class);
                loadPostInfo();
                setupPager();
            } else {
                IntentRouter.toast(appContext, "无效的参数.");
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_live_vertical_play;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();

        // viewModel is null when the activity started without extras or without post_id, since
        // nothing was set up then.
        if (this.viewModel != null) {
            this.viewModel.getLiveData().removeObserver(this.liveDataObserver);
        }
        com.shuyu.gsyvideoplayer.GSYVideoManager.releaseAllVideos();
        cancelTasks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes playback through the shared video manager together with the activity.
        com.shuyu.gsyvideoplayer.GSYVideoManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.shuyu.gsyvideoplayer.GSYVideoManager.onResume();
    }
}
