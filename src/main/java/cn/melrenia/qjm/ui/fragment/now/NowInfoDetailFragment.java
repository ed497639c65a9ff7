/*
 * Shows the detail screen for one post. It reads a post id from its arguments and asks a request
 * view model for the post. When the JSON arrives, it parses it into a PostModel that drives every
 * other section. Parsing fills the header, tagged content, image banner, likes and follow button,
 * then starts loads for same-source posts, tag-based recommendations and the comment list, whose
 * results return through three more LiveData observers. Observers are registered in initViews
 * before the single detail load is issued, and the parsed info field is the shared state that
 * click handlers, the load-more callback and login changes read.
 */
package cn.melrenia.qjm.ui.fragment.now;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.adapter.comment.CommentAdapter;
import cn.melrenia.qjm.arch.viewmodule.DetailViewModel;
import cn.melrenia.qjm.arch.viewmodule.news.NewsViewModel;
import cn.melrenia.qjm.common.ImageLoader;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StorageUtils;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.smoothRefreshLayout.footer.BallPulseFooter;
import cn.melrenia.qjm.ui.base.BaseFragment;

import com.google.android.material.button.MaterialButton;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.ImageViewerPopupView;
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener;
import com.lxj.xpopup.util.SmartGlideImageLoader;

import user.User;

import app.feed.adapter.FeedAdapter;
import app.feed.adapter.LikeAdapter;

import app.article.ArticleCell;
import app.article.ArticleWrapper;

import app.banner.AutoScrollBanner;

import callback.Callback2;

import app.recycler.GroupDividerDecoration;

import login.LoginResult;

import follow.FollowRequest;
import follow.FollowStatusRequest;

import java.util.ArrayList;
import java.util.List;

import like.LikeItem;

import me.dkzwm.widget.srl.SmoothRefreshLayout;

import message.MessageUtils;

import app.news.model.CommentListResponse;

import org.xutils.common.Callback;

import app.model2.PostModel;

import net.rentarex.RequestViewModel;

import app.term.Term;

public class NowInfoDetailFragment extends BaseFragment {

    private ViewSwitcher viewSwitcher;
    private RecyclerView commentRecycler;
    private RecyclerView authorInfoRecycler;
    private RecyclerView recommendRecycler;
    private RecyclerView likeRecycler;
    private Group authorInfoGroup;
    private Group recommendGroup;
    private SmoothRefreshLayout refreshLayout;
    private FeedAdapter authorAdapter;
    private FeedAdapter recommendAdapter;
    private CommentAdapter commentAdapter;
    private LikeAdapter likeAdapter;
    private BasePopupView loadingPopup;
    /**
     * Null until the first detail JSON parses; the follow click, the load-more callback and login
     * changes all check it before use.
     */
    private PostModel info = null;


    /**
     * One-based page of tag recommendations; it may start from pageStartIndex in the arguments and
     * is advanced only by the listResult observer after a non-empty page.
     */
    private int recommendPage = 1;
    private int recommendPageSize = 20;
    /**
     * commentPage is sent with each comment fetch and stamped on the trailing ArticleCell; nothing
     * in this class moves it off 1.
     */
    private int commentPage = 1;
    private int commentPageSize = 20;

    private ImageView avatarView;
    private TextView authorNameView;
    private TextView hitCountView;
    private TextView pubDateView;
    private TextView contentView;
    /**
     * detailCall holds the follow-status lookup and followCall the follow toggle, so
     * cancelRequests can drop either one while it is still pending.
     */
    private Callback.Cancelable detailCall;
    private Callback.Cancelable followCall;
    private Observer<String> detailObserver;
    private Observer<ArticleWrapper> authorObserver;
    private Observer<ArticleWrapper> recommendObserver;
    private Observer<CommentListResponse> commentObserver;
    private RequestViewModel nowViewModel;

    private NewsViewModel newsViewModel;
    private DetailViewModel commentViewModel;
    private MaterialButton followButton;

    private AutoScrollBanner imageBanner;
    private BasePopupView imagePopup;

    /**
     * Read from the post_id argument in onCreate, sent to nowViewModel.load at the end of
     * initViews, and stamped on the trailing comment cell.
     */
    private int postId;


    private NestedScrollView scroller;

    /**
     * Runs only once a post has parsed, handing the post, a null extra and the child fragment
     * manager to the router.
     */
    private void showDetailDialog() {
        if (info != null) {
            IntentRouter.showFooter(requireContext(),getChildFragmentManager(),info,null);

        }
    }

    /**
     * Cancels and forgets both pending requests; called before each follow toggle and from
     * onDestroyView.
     */
    private void cancelRequests() {
        if (detailCall != null) {
            detailCall.cancel();
            detailCall = null;
        }
        if (followCall != null) {
            followCall.cancel();
            followCall = null;
        }
    }

    private void bindAuthor(String avatarUrl, String authorName) {
        // The same pixel size is used for width and height, so the avatar is requested as a
        // square.
        int avatar = getResources().getDimensionPixelSize(R.dimen.live_play_avatar_size);
        new ImageLoader(requireContext()).load(
                avatarView,
                avatarUrl,
                avatar,
                avatar
        );

        authorNameView.setText(authorName);
        // Both the avatar and the name open the home page URL built from the post's source id; the
        // listener reads info at click time, so it follows the latest parsed post.
        if (info != null) {
            View.OnClickListener startAuthorPage = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = User.getHomePageUrl(info.getSourceId());
                    IntentRouter.openWebPage(requireContext(), url);
                }
            };
            avatarView.setOnClickListener(startAuthorPage);
            authorNameView.setOnClickListener(startAuthorPage);
        }
    }


    private void bindContent(String content, List<Term> terms) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Blank or null content adds nothing, so the text starts straight with the tags; otherwise
        // two line breaks separate the body from the tag row.
        if (!StringDateUtils.isBlankOrNull(content)) {
            builder.append(Html.fromHtml(content)).append("\n").append("\n");
        }
        // Each tag becomes a clickable #name label in the accent colour at 0.95 scale, followed by
        // four spaces; tags a and b end the text with "#a    #b    ".
        for (Term term : terms) {
            builder.append(Term.buildLabel("#" + term.getName(),
                    requireContext().getColor(R.color.colorAccent),
                    0.95f,
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // The clicked term is itself in terms, so the loop always matches; it
                            // yields the id of the first term whose name equals this one ignoring
                            // case, which is an earlier term if two names differ only by case.
                            int tag = 0;
                            for (Term t : terms) {
                                if (t.getName().equalsIgnoreCase(term.getName())) {
                                    tag = t.getId();
                                    break;
                                }
                            }
                            IntentRouter.openTag(requireActivity(), tag, term.getName());
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            // Removes the default link underline so tags show as plain coloured
                            // labels.
                            ds.setUnderlineText(false);
                        }
                    }))
                    .append("    ");
        }
        // These spans react to taps only because initViews gives contentView a LinkMovementMethod.
        contentView.setText(builder);
    }

    private void bindPubDate(String pubDate) {
        pubDateView.setText(StringDateUtils.formatRelativeTime(pubDate));
    }

    private void bindHitCount(int count) {
        // For a count of 12 the text reads 观看:12次.
        hitCountView.setText("观看" + ":" + count + "次");
    }


    /**
     * Asks newsViewModel for up to limit posts of the given source, passing this post's id;
     * detailObserver calls it with a limit of 5.
     */
    private void loadRecommend(int sourceId, int id, int limit) {
        //同一作者推荐
        newsViewModel.loadPostsBySid(sourceId, null, null, id, limit, 1, true);
    }

    private void bindImages() {
        // Copies the URLs into a List<Object> for the image viewer, which the click listener
        // captures; the banner itself is given the original list.
        List<Object> imageList = new ArrayList<>(info.getNames().size());
        for (String url : info.getNames()) {
            imageList.add(url);
        }
        imageBanner.setImages(info.getNames(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped page's tag is cast to Integer and used as the viewer's start index.
                int clickIndex = (Integer) view.getTag();
                imagePopup = new XPopup.Builder(getContext())
                        .asImageViewer((ImageView) view, clickIndex,
                                imageList,
                                new OnSrcViewUpdateListener() {
                                    @Override
                                    public void onSrcViewUpdate(ImageViewerPopupView popupView, int position) {
                                        // Whatever page the viewer moves to, its source view stays
                                        // the one that was tapped.
                                        popupView.updateSrcView((ImageView) view);
                                    }
                                },
                                new SmartGlideImageLoader(true, R.drawable.error)
                        )
                        .show();
            }
        });

        // Auto-scroll starts right after binding; the scroll listener set in initViews then pauses
        // and resumes it.
        imageBanner.startAutoScroll();

    }

    private void loadComments() {
        // The cache key always ends in _1 whatever commentPage is; for post 42 it is
        // comment_list_42_1, with 20 comments per page requested.
        commentViewModel.fetchDetailTask(info.getId(), "comment_list_" + info.getId() + "_" + 1, commentPage, commentPageSize, true);
    }

    private void updateFollowState(boolean followed) {
        // Re-enables the button that initViews and the follow click disable; followed draws stroke
        // and text in listitem_red, not followed in colorAccent.
        followButton.setClickable(true);
        ColorStateList stateList = ColorStateList.valueOf(getResources().getColor(
                followed
                        ? R.color.listitem_red
                        : R.color.colorAccent
        ));
        followButton.setStrokeColor(stateList);
        followButton.setTextColor(stateList);

        followButton.setText(
                followed ? "已关注" : "关注"
        );
    }

    private void bindLikes(List<LikeItem> likes) {
        likeAdapter.setItems(likes);
    }

    private void loadAuthorRecommend(List<Term> terms) {
        // Tag ids become strings, so ids 3 and 8 give {"3", "8"}, then page recommendPage of
        // recommendPageSize posts is requested for them; an empty tag list sends an empty array.
        String[] sids = new String[terms.size()];
        for (int i = 0; i < sids.length; i++) {
            sids[i] = String.valueOf(terms.get(i).getId());
        }
        newsViewModel.loadTagPosts(true, recommendPage, recommendPageSize, 0, sids);
    }

    private void observeAuthor() {
        authorObserver = new Observer<ArticleWrapper>() {
            @Override
            public void onChanged(ArticleWrapper items) {
                try {
                    // Missing or empty data hides the whole author group; otherwise the adapter's
                    // items are replaced, not appended.
                    if (items == null || items.size2() == 0) {
                        authorInfoGroup.setVisibility(View.GONE);
                    } else {
                        authorInfoGroup.setVisibility(View.VISIBLE);
                        authorAdapter.setItems(items.getItems());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MessageUtils.showError(requireActivity(), "获取作者相关信息出错:" + ex.getMessage());
                }
            }
        };
        // Observing with the view lifecycle owner ties delivery to the current view rather than to
        // the fragment.
        newsViewModel.getLiveData().observe(getViewLifecycleOwner(), authorObserver);
    }


    private void observeComments() {
        commentObserver = new Observer<CommentListResponse>() {
            @Override
            public void onChanged(CommentListResponse commentListResponse) {

                try {
                    // An empty result calls showCommentsState(0), which flips the switcher; a
                    // non-empty count passed there changes nothing.
                    if (commentListResponse == null || commentListResponse.size2() == 0) {
                        showCommentsState(0);
                    } else {
                        showCommentsState(commentListResponse.size2());
                        // A trailing ArticleCell carrying the page and post id follows the
                        // comments, so the raw list mixes comment items with one cell.
                        ArticleCell cell = new ArticleCell();
                        cell.setPage(commentPage);
                        cell.setAssociationId(postId);
                        List items = new ArrayList(commentListResponse.getItems());
                        items.add(cell);
                        commentAdapter.setItems(items);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MessageUtils.showError(requireActivity(), "获取评论信息出错:" + ex.getMessage());
                }
            }
        };
        commentViewModel.getDetailResult().observe(getViewLifecycleOwner(), commentObserver);
    }

    private void observeDetail() {
        detailObserver = new Observer<String>() {
            @Override
            public void onChanged(String obj) {

                try {

                    // The detail arrives as a raw JSON string; a null parse result skips all the
                    // binding below.
                    info = PostModel.fromJson(obj);
                    if (info != null) {
                        showDetailDialog();
                        bindHitCount(info.getPraiseCount());
                        bindPubDate(info.getAuthorId());
                        bindAuthor(info.getVideo().getPicture(), info.getVideo().getName());
                        // content2 is used whenever it is non-blank, with content as the fallback.
                        String content = StringDateUtils.isBlankOrNull(info.getContent2()) ? info.getContent() : info.getContent2();
                        bindContent(content, info.getTags());
                        // The popup is dismissed once the header and text are bound, before
                        // images, likes and the follow-up requests run.
                        if (loadingPopup != null) {
                            loadingPopup.dismiss();
                        }
                        bindImages();
                        // These follow-up loads all need the parsed post's source id, id or tags,
                        // so they start only here after info is set.
                        refreshFollowState(info.getSourceId());
                        bindLikes(info.getLikes());
                        loadRecommend(info.getSourceId(), info.getId(), 5);
                        loadAuthorRecommend(info.getTags());
                        loadComments();
                    }
                } catch (Exception ex) {
                    // Any exception while binding also dismisses the popup and reports the error
                    // to the user.
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                    }

                    MessageUtils.showError(requireActivity(), "发生错误:" + ex.getLocalizedMessage());
                    ex.printStackTrace();
                    MessageUtils.showError(requireActivity(), "获取信息出错:" + ex.getMessage());
                }
            }
        };
        nowViewModel.getLiveData().observe(getViewLifecycleOwner(), detailObserver);
    }


    private void observeRecommend() {
        recommendObserver = new Observer<ArticleWrapper>() {
            @Override
            public void onChanged(ArticleWrapper items) {
                try {
                    // An empty page turns load-more off, and hides the section only when nothing was
                    // loaded before. A non-empty page appends and advances recommendPage, so a
                    // repeat load asks for the next page.
                    if (items == null || items.size2() == 0) {
                        if (recommendAdapter.getItemCount() == 0) {
                            recommendGroup.setVisibility(View.GONE);
                        }
                        setLoadMoreEnabled(false);
                    } else {
                        setLoadMoreEnabled(true);
                        recommendGroup.setVisibility(View.VISIBLE);
                        recommendAdapter.appendItems(items
                                .getItems());
                        recommendPage++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MessageUtils.showError(requireActivity(), "获取推荐信息出错:" + ex.getMessage());
                }
            }
        };
        newsViewModel.listResult.observe(getViewLifecycleOwner(), recommendObserver);
    }

    private void setLoadMoreEnabled(boolean enabled) {
        // The three flags move together: enabled turns load-more and auto load-more on, and
        // disabled turns both off along with performing a load-more.
        refreshLayout.setDisableLoadMore(!enabled);
        refreshLayout.setDisablePerformLoadMore(!enabled);
        refreshLayout.setEnableAutoLoadMore(enabled);
    }


    private void showCommentsState(int commentSize) {
        // Only a count of zero or less acts, and each such call advances the switcher by one
        // child.
        if (commentSize <= 0) {
            viewSwitcher.showNext();
        }
    }

    @Override
    protected boolean needsListObserver() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_now_info_detail;
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Default args for the view models' SavedStateHandle come from the fragment's arguments
        // with showTopic forced to false; with no arguments, a new bundle holds just that flag.
        MutableCreationExtras extras = new MutableCreationExtras();
        Bundle bd = super.getArguments();
        if (bd == null) {
            bd = new Bundle();
        }
        // When arguments exist this writes into that same bundle, so the fragment's own arguments
        // also carry showTopic false afterwards.
        bd.putBoolean("showTopic", false);
        extras.set(SavedStateHandleSupport.DEFAULT_ARGS_KEY, bd);
        return extras;
    }


    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        // The three view models are scoped to this fragment and must exist before the observe
        // calls that follow.
        nowViewModel = new ViewModelProvider(this).get(RequestViewModel.class);
        newsViewModel = new ViewModelProvider(this).get(NewsViewModel.class);
        commentViewModel = new ViewModelProvider(this).get(DetailViewModel.class);
        // Every observer is registered before nowViewModel.load at the end of this method, so the
        // detail result has a receiver.
        observeDetail();

        observeAuthor();
        observeRecommend();
        observeComments();

        ViewPager2 viewPager = rootView.findViewById(R.id.vp_image);
        LinearLayout indexDotsContainer = rootView.findViewById(R.id.index_dot);
        imageBanner = new AutoScrollBanner(requireContext(), indexDotsContainer, viewPager);

        View backView = rootView.findViewById(R.id.head_back);
        avatarView = rootView.findViewById(R.id.im_avatar);
        authorNameView = rootView.findViewById(R.id.tv_authorname);
        hitCountView = rootView.findViewById(R.id.tv_hitcount);
        pubDateView = rootView.findViewById(R.id.tv_pubdate);
        contentView = rootView.findViewById(R.id.tv_content);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        followButton = rootView.findViewById(R.id.toggle_follow);
        // Stays unclickable until updateFollowState runs after a status lookup or a toggle.
        followButton.setClickable(false);
        viewSwitcher = rootView.findViewById(R.id.vs);

        commentRecycler = rootView.findViewById(R.id.rv_comment);
        commentAdapter = new CommentAdapter();
        commentRecycler.setAdapter(commentAdapter);
        commentRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));


        authorInfoRecycler = rootView.findViewById(R.id.rv_author_info);
        authorAdapter = new FeedAdapter<>();
        authorInfoRecycler.setAdapter(authorAdapter);
        authorInfoRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));

        recommendRecycler = rootView.findViewById(R.id.rv_recommend);
        recommendRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recommendRecycler.addItemDecoration(new GroupDividerDecoration(requireContext()));
        recommendAdapter = new FeedAdapter<>();
        recommendRecycler.setAdapter(recommendAdapter);

        likeRecycler = rootView.findViewById(R.id.rv_like);
        // Likes are laid out six per row.
        likeRecycler.setLayoutManager(new GridLayoutManager(requireContext(), 6));
        likeAdapter = new LikeAdapter();
        likeRecycler.setAdapter(likeAdapter);


        authorInfoGroup = rootView.findViewById(R.id.gp_authorInfo);
        recommendGroup = rootView.findViewById(R.id.gp_recommend);
        refreshLayout = rootView.findViewById(R.id.lvRefLayer);
        refreshLayout.setFooterView(new BallPulseFooter(requireContext(), false));
        // Load-more starts off and is switched on by the recommend observer after a non-empty
        // page.
        setLoadMoreEnabled(false);
        // Pull-to-refresh is turned off, so the layout serves only for loading more.
        refreshLayout.setEnableAutoRefresh(false);
        refreshLayout.setDisablePerformRefresh(true);
        refreshLayout.setDisableWhenAnotherDirectionMove(true);

        refreshLayout.setOnRefreshListener(new SmoothRefreshLayout.OnRefreshListener() { //加载更多回调
            @Override
            public void onLoadingMore() {
                // Each load-more asks for page recommendPage of tag posts; refreshComplete is
                // called straight away, without waiting for the result.
                if (info != null && !StringDateUtils.isEmpty(info.getTags())) {
                    loadAuthorRecommend(info.getTags());
                }
                refreshLayout.refreshComplete();
            }

            @Override
            public void onRefreshing() {
            }
        });
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info == null) {
                    return;
                }
                // Disabling first blocks repeated taps, and each path below that sends or skips
                // the request turns it back on.
                followButton.setClickable(false);
                // Drops a pending status lookup or an earlier toggle before this toggle request
                // starts.
                cancelRequests();

                // A user id of zero or less counts as logged out: a toast and the login prompt are
                // shown instead of sending the request.
                if (AppContext.getInstance().getUserId() <= 0) {
                    followButton.setClickable(true);
                    IntentRouter.toast(appContext, "您还未登录，请登录后重试.");
                    IntentRouter.showLoginRequired(requireActivity(), requireActivity().getSupportFragmentManager());
                    return;
                }
                followCall = new FollowRequest(info.getSourceId()).execute(
                        new Callback2<Boolean>() {
                            @Override
                            public void onSuccess(boolean stateChange, Boolean state) {
                                // A null state counts as not followed.
                                updateFollowState(state != null && state);
                                followButton.setClickable(true);
                            }


                            @Override
                            public void onError(String message) {
                                IntentRouter.toast(appContext, message);
                                followButton.setClickable(true);
                            }
                        });
            }
        });


        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().finish();
            }
        });


        // Destroys any popup left from an earlier view, then shows a fresh loading popup that a
        // touch outside cannot close; detailObserver dismisses it.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup.destroy();
            loadingPopup = null;
        }
        loadingPopup = new XPopup.Builder(getContext())
                .dismissOnTouchOutside(false)
                .asLoading("正在加载中");
        loadingPopup.show();
        scroller = rootView.findViewById(R.id.scroller);

        scroller.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Single-image banners are left alone; otherwise auto-scroll stops when
                // StorageUtils.isViewVisible with 60 reports the pager not visible, and restarts
                // when it is visible again and stopped.
                if (imageBanner != null && !imageBanner.isSingleImage()) {
                    if (!StorageUtils.isViewVisible(imageBanner.getViewPager(), 60)) {
                        imageBanner.stopAutoScroll();
                    } else {
                        if (imageBanner.isStopped()) {
                            imageBanner.startAutoScroll();
                        }
                    }
                }
            }

        });

        // Starts the detail request for postId last, once every view and observer is in place.
        nowViewModel.load(postId);
    }


    @Override
    protected void onInfoChanged(LoginResult e) {
        // A login change re-queries follow state for the shown post's source; before a post
        // parses, nothing happens.
        if (info != null) {
            refreshFollowState(info.getSourceId());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        // Arguments take priority, and the saved-state bundle is read only when no arguments were
        // set.
        if (bd == null && savedInstanceState != null) {
            bd = savedInstanceState;
        }
        if (bd != null) {
            postId = bd.getInt("post_id");
            // pageStartIndex defaults to 1 when absent.
            recommendPage = bd.getInt("pageStartIndex", 1);
        }
        // A missing or non-positive id only shows a toast here.
        if (postId <= 0) {
            IntentRouter.toast(requireContext(), "没有获取到正确参数");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending follow requests are cancelled and every observer registered in initViews is
        // removed along with the view.
        cancelRequests();
        if (nowViewModel != null) {
            nowViewModel.getLiveData().removeObserver(detailObserver);
        }
        if (newsViewModel != null) {
            newsViewModel.getLiveData().removeObserver(authorObserver);
            newsViewModel.listResult.removeObserver(recommendObserver);
        }
        if (commentViewModel != null) {
            commentViewModel.getDetailResult().removeObserver(commentObserver);
        }
        // Releases the banner built in initViews and tears down any open image viewer.
        imageBanner.release();
        if (imagePopup != null) {
            imagePopup.dismiss();
            imagePopup.destroy();
        }
    }

    protected void refreshFollowState(int sourceId) {
        // Logged-out users get the unfollowed look without a request; otherwise the lookup is kept
        // in detailCall so cancelRequests can drop it, and an error shows a toast and falls back
        // to unfollowed.
        if (AppContext.getInstance().getUserId() <= 0) {
            updateFollowState(false);
        } else {
            detailCall = new FollowStatusRequest(sourceId).execute(
                    new Callback2<Boolean>() {
                        @Override
                        public void onSuccess(boolean stateChange, Boolean state) {
                            updateFollowState(state != null && state);
                        }


                        @Override
                        public void onError(String message) {
                            IntentRouter.toast(appContext, "获取关注状态出错:" + message);
                            updateFollowState(false);
                        }
                    });
        }
    }
}
