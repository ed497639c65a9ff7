/*
 * Shows the detail screen for one post. onCreate reads the post id from the arguments. initViews
 * looks up the views, wires the follow and back buttons, observes the RequestViewModel's JSON data
 * and only then asks the view model to load that id. When JSON arrives, the observer parses it
 * into the shared detail field, attaches the child fragments, binds the header, tags and banner,
 * and queries whether the user follows the author. Most handlers check detail first, so they do
 * nothing until parsing has set it. A one-shot layout listener then gives the nested scroll view
 * its total content height.
 */
package cn.melrenia.qjm.ui.fragment.now;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

import app.banner.AutoScrollBanner;
import app.model2.PostModel;
import app.term.Term;

import error.ApiException;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.BundleUtils;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.compotent.recyclerViewLibrary.NestedRecyclerViewScrollView;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.footer.BallPulseFooter;
import cn.melrenia.qjm.ui.base.BaseFragment;
import cn.melrenia.qjm.ui.fragment.widget.AuthorContentListWidgetFragment;
import cn.melrenia.qjm.ui.fragment.widget.BannerWidgetFragment;
import cn.melrenia.qjm.ui.fragment.widget.CommentListFragment;
import cn.melrenia.qjm.ui.fragment.widget.TagContentListWidgetFragment;

import com.google.android.material.button.MaterialButton;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.util.SmartGlideImageLoader;

import message.MessageUtils;

import user.User;
import callback.Callback2;

import follow.FollowStatusRequest;
import follow.ToggleFollowRequest;

import java.util.ArrayList;
import java.util.List;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

import net.rentarex.RequestViewModel;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;

import login.LoginResult;

public class NowInfoDetailFragment2 extends BaseFragment  {
    /**
     * Post to show, read from the "post_id" argument in onCreate and passed to viewModel.load at
     * the end of initViews.
     */
    private int postId;
    private int pageSize;
    private int pageStartIndex;
    /**
     * Parsed post, null until the data observer parses one successfully. The follow button, the
     * load-more listener and onInfoChanged check it before use.
     */
    private PostModel detail = null;
    private RequestViewModel viewModel;
    /**
     * Handles of in-flight follow requests, kept so cancelRequests can cancel them on a new click
     * or when the view is destroyed.
     */
    private Callback.Cancelable followRequest;
    private Callback.Cancelable followStatusRequest;
    @Override
    protected boolean needsListObserver() {
        return true;
    }

    public NowInfoDetailFragment2() {
        // Defaults. onCreate may replace pageStartIndex from the bundle, again falling back to 1.
        pageStartIndex = 1;
        pageSize = 20;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_now_info_detail_2;
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        MutableCreationExtras extras = new MutableCreationExtras();
        // Requires arguments to be set. The fragment's own bundle is changed, with "showTopic"
        // forced to false, and becomes the default args for view models created through this
        // fragment.
        Bundle arguments = getArguments();
        arguments.putBoolean("showTopic", false);
        extras.set(SavedStateHandleSupport.DEFAULT_ARGS_KEY, arguments);
        return extras;
    }


    private ImageView avatarView;
    private TextView authorNameView;
    private TextView hitCountView;
    private TextView pubDateView;
    private TextView contentView;
    private NestedRecyclerViewScrollView scrollView;
    private Group authorInfoGroup;
    private Group recommendGroup;
    private SmoothRefreshLayout refreshLayout;
    private BannerWidgetFragment bannerFragment;
    private MaterialButton followButton;
    private BasePopupView imageViewerPopup;
    private BasePopupView loadingPopup;

    /**
     * Must run only after detail is set, since it reads the author id and tags. The banner
     * fragment is kept so that bindBanner and the scroll listener can reach it.
     */
    private void addChildFragments() {
        showDetailPopup();
        FragmentManager fragmentManager = getChildFragmentManager();
        bannerFragment = BaseFragment.attachFragment(requireContext(), fragmentManager, BannerWidgetFragment.class, "tag_banner_frm", R.id.bannerCv, null, false);
        BaseFragment.attachFragment(requireContext(), fragmentManager, CommentListFragment.class, "tag_comment_frm", R.id.commentCv, BundleUtils.withInt("targetId", postId), false);

        BaseFragment.attachFragment(requireContext(), fragmentManager, AuthorContentListWidgetFragment.class, "tag_author_content_frm", R.id.authorContentCv, BundleUtils.withInt("author_id", detail.getAuthorId()), false);

        // Each tag id is followed by a comma, so tags 3 and 7 give "3,7," and no tags give an
        // empty string.
        List<Term> tagTerms = detail.getTags();
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index< tagTerms.size(); index++) {
            builder.append(tagTerms.get(index).getId());
            builder.append(",");
        }
        BaseFragment.attachFragment(requireContext(), fragmentManager, TagContentListWidgetFragment.class, "tag_tag_content_frm", R.id.tagContentCv, BundleUtils.withString("tag_ids", builder.toString()), false);
    }

    private void showDetailPopup() {
        if (detail != null) {
            IntentRouter.showFooter(requireContext(), getChildFragmentManager(), detail, null);
        }
    }

    /**
     * Resets both handles to null, so a second call finds nothing and does nothing.
     */
    private void cancelRequests() {
        if (followStatusRequest != null) {
            followStatusRequest.cancel();
            followStatusRequest = null;
        }
        if (followRequest != null) {
            followRequest.cancel();
            followRequest = null;
        }
    }

    /**
     * The avatar is loaded square, at the live_play_avatar_size dimension. Both views open the
     * author's home page, and the listener reads detail at click time.
     */
    private void bindAuthor(String avatar, String userName) {
        int avatarSize =  getResources().getDimensionPixelSize(R.dimen.live_play_avatar_size);
        new ImageLoader(requireContext()).load(avatarView, avatar, avatarSize, avatarSize);
        authorNameView.setText(userName);
        if (detail != null) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentRouter.openWebPage(requireContext(), User.homePageUrl(detail.getAuthorId()));
                }
            };
            avatarView.setOnClickListener(clickListener);
            authorNameView.setOnClickListener(clickListener);
        }
    }

    /**
     * Puts the text, then a blank line only when the text isn't blank, then one clickable "#name"
     * label per tag, each followed by four spaces.
     */
    private void bindTags(String content, List<Term> terms) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!StringDateUtils.isBlankOrNull(content)) {
            builder.append(content).append("\n").append("\n");
        }
        for (Term term : terms) {
            builder.append(Term.buildLabel("#" + term.getName(), requireContext().getColor(R.color.colorAccent), 0.95f, new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setUnderlineText(false);
                }
                @Override
                public void onClick(@NonNull View widget) {
                    // Looks the id up by a case-insensitive name match, where the first match
                    // wins. The tapped term always matches itself, but an earlier tag whose name
                    // differs only in case takes precedence.
                    int tagId = 0;
                    for(Term t: terms) {
                        if (t.getName().equalsIgnoreCase(term.getName())) {
                            tagId = t.getId();
                            break;
                        }
                    }
                    IntentRouter.openTag(requireActivity(), tagId, term.getName());
                }
            }));
            builder.append("    ");
        }
        // Taps reach the ClickableSpans because initViews sets LinkMovementMethod on this view.
        contentView.setText(builder);
    }

    private void bindPubDate(String pubdate) {
        pubDateView.setText(StringDateUtils.formatRelativeTime(pubdate));
    }

    private void bindHitCount(int hitCount) {
        hitCountView.setText("观看:" + hitCount + "次");
    }


    /**
     * Copies the URLs into a List<Object> for the image viewer, while the banner gets the original
     * list. Each banner view's tag holds its position, which opens the viewer at that image.
     */
    private void bindBanner() {
        final List<Object> imageUrls = new ArrayList<>(detail.getImages().size());
        for (String url : detail.getImages()) {
            imageUrls.add(url);
        }
        bannerFragment.showImages(detail.getImages(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int)v.getTag();
                imageViewerPopup = new XPopup.Builder(getContext())
                        .asImageViewer((ImageView)v, index, imageUrls, new OnSrcViewUpdateListener() {
                            @Override
                            public void onSrcViewUpdate(ImageViewerPopupView popupView, int position) {
                                // Whatever page the viewer shows, the tapped banner view stays its
                                // source view.
                                popupView.updateSrcView((ImageView)v);
                            }
                        }, new SmartGlideImageLoader(true, R.drawable.error))
                        .K();
            }
        }, true);

    }

    /**
     * Re-enables the button after the click handler or initViews disabled it. The stroke and text
     * turn listitem_red when followed and colorAccent otherwise.
     */
    private void updateFollowButton(boolean isFollow) {
        followButton.setClickable(true);
        ColorStateList tint = ColorStateList.valueOf(getResources().getColor(isFollow ? R.color.listitem_red : R.color.colorAccent));
        followButton.setStrokeColor(tint);
        followButton.setTextColor(tint);
        followButton.setText(isFollow ? "已关注" : "关注");
    }

    /**
     * Kept in a field so onDestroyView can remove it from the view model's data.
     */
    private Observer<String> detailObserver;
    private void requestDetail() {
        detailObserver = new Observer<String>(){
            @Override
            public void onChanged(String json) {
                try {
                    // If parsing gives null, the observer stops here and binds no views.
                    detail = PostModel.fromJson(json);
                    if (detail == null) {
                        if (loadingPopup != null) {
                            loadingPopup.r();
                        }
                        return;
                    }
                    // Order matters: addChildFragments creates bannerFragment, which bindBanner
                    // uses.
                    addChildFragments();
                    bindHitCount(detail.getHitCount());
                    bindPubDate(detail.getPubDate());
                    bindAuthor(detail.getAuthor().getAvatar(), detail.getAuthor().getName());
                    bindTags(StringDateUtils.isBlankOrNull(detail.getContent()) ? detail.getTitle() : detail.getContent(), detail.getTags());
                    bindBanner();
                    requestFollowStatus(detail.getAuthorId());
                    if (loadingPopup != null) {
                        loadingPopup.r();
                    }

                    // Measures the sections after the next layout pass, once the child fragments
                    // and text have sizes.
                    NowInfoDetailFragment2.this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new globalLayoutListener());

                } catch (ApiException e) {
                    if (loadingPopup != null) {
                        loadingPopup.r();
                    }
                    MessageUtils.show(requireActivity(), "发生错误:" + e.getLocalizedMessage());
                    e.printStackTrace();
                    MessageUtils.show(requireActivity(), "获取信息出错:" + e.getMessage());
                }
            }
        };
        viewModel.getData().observe(getViewLifecycleOwner(), detailObserver);
    }

    /**
     * All three flags are set together, so false turns off both manual and automatic load-more.
     */
    private void setLoadMoreEnabled(boolean value) {
        refreshLayout.setDisableLoadMore(!value);
        refreshLayout.setDisablePerformLoadMore(!value);
        refreshLayout.setEnableAutoLoadMore(value);
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        // The view model is created before requestDetail observes it. The load itself starts only
        // at the end of this method, after every view has been found.
        viewModel = new ViewModelProvider(this).get(RequestViewModel.class);
        requestDetail();

        View backBtn = rootView.findViewById(R.id.head_back);
        avatarView = rootView.findViewById(R.id.im_avatar);
        authorNameView = rootView.findViewById(R.id.tv_authorname);
        hitCountView = rootView.findViewById(R.id.tv_hitcount);
        pubDateView = rootView.findViewById(R.id.tv_pubdate);
        contentView = rootView.findViewById(R.id.tv_content);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        followButton = rootView.findViewById(R.id.toggle_follow);
        // The button stays unclickable until updateFollowButton runs with a known follow state.
        followButton.setClickable(false);

        scrollView = rootView.findViewById(R.id.scroller);
        authorInfoGroup = rootView.findViewById(R.id.gp_authorInfo);
        recommendGroup  = rootView.findViewById(R.id.gp_recommend);

        refreshLayout = rootView.findViewById(R.id.lvRefLayer);
        refreshLayout.setFooterView(new BallPulseFooter(requireContext(), false));
        // Load-more and pull-to-refresh both start disabled.
        setLoadMoreEnabled(false);
        refreshLayout.setEnableAutoRefresh(false);
        refreshLayout.setDisablePerformRefresh(true);
        refreshLayout.setDisableWhenAnotherDirectionMove(true);
        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefreshing() {
            }

            @Override
            public void onLoadingMore() {
                // Reacts only when a post is loaded and has tags.
                if (detail != null && !StringDateUtils.isEmpty(detail.getTags())) {
                    refreshLayout.E0();
                }
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detail == null) {
                    return;
                }
                // Disabled while a toggle runs, and every path below enables it again: the login
                // check, onError, and onResult through updateFollowButton.
                followButton.setClickable(false);
                cancelRequests();
                // A user id of zero or below counts as logged out.
                if (AppContext.getInstance().getUserId() <= 0) {
                    followButton.setClickable(true);
                    IntentRouter.toast(appContext, "您还未登录，请登录后重试.");
                    IntentRouter.showLoginRequired(requireActivity(), requireActivity().getSupportFragmentManager());
                    return;
                }
                followRequest = new ToggleFollowRequest(detail.getAuthorId()).execute(new Callback2<Boolean>() {
                    @Override
                    public void onError(String message) {
                        IntentRouter.toast(appContext, message);
                        followButton.setClickable(true);
                    }

                    @Override
                    public void onResult(boolean success, Boolean isFollow) {
                        // A null result counts as not followed.
                        updateFollowButton(isFollow != null && isFollow);
                        followButton.setClickable(true);
                    }
                });
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });

        // Discards a popup left from an earlier view creation before building a new one.
        if (loadingPopup != null) {
            loadingPopup.r();
            loadingPopup.p();
            loadingPopup = null;
        }
        loadingPopup = new XPopup.Builder(getContext()).e(false).c("正在加载中");
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Stops a multi-image banner's auto scroll when StorageUtils.isViewVisible with a
                // threshold of 60 reports its pager as not visible, and restarts it once visible
                // again if it was stopped.
                if (bannerFragment != null && bannerFragment.getBanner() != null) {
                    AutoScrollBanner banner = bannerFragment.getBanner();
                    if (banner != null && !banner.isSingleImage()) {
                        int percent = 60;
                        if (!StorageUtils.isViewVisible(banner.getViewPager(), percent)) {
                            banner.stopAutoScroll();
                        } else if (banner.isStopped()){
                            banner.startAutoScroll();
                        }
                    }
                }
            }
        });
        loadingPopup.K();
        // Starts the load, whose JSON result reaches detailObserver.
        viewModel.load(postId);
    }

    /**
     * Logged-out users get the unfollowed state with no request. Otherwise the result drives the
     * button, and an error shows a toast and falls back to unfollowed.
     */
    protected void requestFollowStatus(int userId) {
        if (AppContext.getInstance().getUserId() <= 0) {
            updateFollowButton(false);
        } else {
            followStatusRequest = new FollowStatusRequest(userId).execute(new Callback2<Boolean>() {
                @Override
                public void onResult(boolean success, Boolean isFollow) {
                    updateFollowButton(isFollow != null && isFollow);
                }

                @Override
                public void onError(String message) {
                    IntentRouter.toast(appContext, "获取关注状态出错:" + message);
                    updateFollowButton(false);
                }
            });
        }
    }

    @Override
    protected void onInfoChanged(LoginResult newLoginInfo) {
        if (detail != null) {
            requestFollowStatus(detail.getAuthorId());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority, so savedInstanceState is read only when there are none.
        Bundle bundle = this.getArguments() != null ? this.getArguments() : savedInstanceState;
        if (bundle != null) {
            postId = bundle.getInt("post_id");
            pageStartIndex = bundle.getInt("pageStartIndex", 1);
        }
        // An id of zero or below only produces a toast, and the load still runs with that id.
        if (postId <= 0) {
            IntentRouter.toast(requireContext(), "没有获取到正确参数");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels follow requests and detaches the observer, so that no callback binds into a view
        // that has been destroyed.
        cancelRequests();
        if (viewModel != null) {
            viewModel.getData().removeObserver(detailObserver);
        }
        if (imageViewerPopup != null) {
            imageViewerPopup.r();
            imageViewerPopup.p();
        }
    }


    /**
     * Sums the measured heights of the banner, content, dot, comment label, three dividers and
     * three list containers, then passes the total to the scroll view. For example, a banner of
     * 600, content of 300 and 900 for the rest give 1800.
     */
    class globalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            int bannerHeight = rootView.findViewById(R.id.bannerCv).getHeight();
            int commentHeight = rootView.findViewById(R.id.commentCv).getHeight();
            int authorHeight = rootView.findViewById(R.id.authorContentCv).getHeight();
            int tagHeight = rootView.findViewById(R.id.tagContentCv).getHeight();

            LogUtil.e("屏幕高度:" + StorageUtils.getScreenHeight() +
                    ",总高度:" + rootView.getHeight()+ ",幻灯片高度:" + bannerHeight + ",正文高度:" + contentView.getHeight() +
                    ",author:" + authorHeight + ",comment:" + commentHeight);

            int dot = rootView.findViewById(R.id.index_dot).getHeight();
            int commenttitle = rootView.findViewById(R.id.tv_comment_label).getHeight();
            int div = rootView.findViewById(R.id.div).getHeight();
            int div2 = rootView.findViewById(R.id.div2).getHeight();
            int div3 = rootView.findViewById(R.id.div3).getHeight();

            // Total height of all sections inside the nested scroll view
            int nsvHeight = bannerHeight + contentView.getHeight() + dot + commenttitle + div + commentHeight + div2 + authorHeight + tagHeight + div3;

            LogUtil.e("rootHeight:" + rootView.getHeight() + ", nsvHeight:" + nsvHeight +
                    "header:" + rootView.findViewById(R.id.header).getHeight()+
                    ",footer:" + rootView.findViewById(R.id.footer).getHeight());
            scrollView.setCustomScrollHeight(nsvHeight);
            // Removes itself so later layout passes don't recompute the height.
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };
}
