/*
 * Binds each live item row: a full bind wires share, like, comment and room taps, starts the video
 * player and schedules the like and comment badges, while a payload bind only refreshes badge
 * numbers and prepares the player again for the payload item. Badges are built inside a one-time
 * global layout listener, attached to the like or comment view, and stored in rowBadges keyed by
 * that view. Later like successes, payload updates and recycling all look up the badge of the row
 * they touch there. Recycling releases the row's player, cancels the adapter-wide pending
 * requests, and detaches and forgets both badges.
 */
package app.feed.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import callback.Callback2;
import app.live.holder.LiveVerticalViewHolder;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import like.LikeRequest;
import model.video.LiveInfo;
import model.video.ScreenDirection;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.xutils.common.Callback;

/**
 * Binds live items with a player, like, comment and share actions. The like and comment badges are
 * also tracked per view, so each like, update or recycle uses the badge attached to that row.
 */
public class LiveVerticalAdapter extends BaseListAdapter<LiveInfo> {

    /**
     * Held by the adapter rather than by a row, so recycling any row cancels and clears whichever
     * request is held here.
     */
    private Callback.Cancelable pendingRequest;
    private Callback.Cancelable pendingAltRequest;
    /**
     * Always points at the badge made by the most recent layout pass, whichever row that was;
     * per-row lookups go through rowBadges instead.
     */
    private BadgeDrawable likeBadge;
    private BadgeDrawable commentBadge;
    /**
     * Weak keys let an entry disappear once its view is no longer referenced, and onViewRecycled
     * also removes entries directly.
     */
    private final Map<View, BadgeDrawable> rowBadges = new WeakHashMap<>();

    /**
     * Waits for the comment view's next layout pass, so the badge is attached only after that view
     * has been laid out.
     */
    private void bindCommentBadge(LiveVerticalViewHolder holder, int count) {
        holder.commentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("UnsafeOptInUsageError")
            @Override
            public void onGlobalLayout() {
                commentBadge = BadgeDrawable.create(context);
                commentBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                commentBadge.setBackgroundColor(context.getResources().getColor(R.color.listitem_red));
                commentBadge.setBadgeTextColor(context.getResources().getColor(R.color.white));
                commentBadge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                commentBadge.setMaxCharacterCount(4);
                commentBadge.setVerticalOffset(ImageUtils.dpToPx(context, 8));
                // The horizontal shift grows with the number's width: a count of 1500 gives 20dp,
                // 150 gives 16dp, and 42 gives 8dp.
                if (count > 999) {
                    commentBadge.setHorizontalOffset(ImageUtils.dpToPx(context, 20));
                } else if (count > 99) {
                    commentBadge.setHorizontalOffset(ImageUtils.dpToPx(context, 16));
                } else {
                    commentBadge.setHorizontalOffset(ImageUtils.dpToPx(context, 8));
                }
                commentBadge.setNumber(count);
                // A zero count still creates, attaches and stores the badge, only hidden, so later
                // updates can find it in rowBadges.
                commentBadge.setVisible(count > 0);
                BadgeUtils.attachBadgeDrawable(commentBadge, holder.commentView, null);
                // Registering the badge under its view is what lets the like callback, the payload
                // bind and onViewRecycled reach this exact badge.
                rowBadges.put(holder.commentView, commentBadge);
                // Removing itself makes this a one-time setup; without it every later layout pass
                // would create and attach another badge.
                holder.commentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    /**
     * Same deferred setup as bindCommentBadge, applied to the like view; the caller passes the
     * item's rank as the count.
     */
    private void bindLikeBadge(LiveVerticalViewHolder holder, int count) {
        holder.likeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("UnsafeOptInUsageError")
            @Override
            public void onGlobalLayout() {
                likeBadge = BadgeDrawable.create(context);
                likeBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                likeBadge.setBackgroundColor(context.getResources().getColor(R.color.listitem_red));
                likeBadge.setBadgeTextColor(context.getResources().getColor(R.color.white));
                likeBadge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                likeBadge.setMaxCharacterCount(4);
                likeBadge.setVerticalOffset(ImageUtils.dpToPx(context, 8));
                if (count > 999) {
                    likeBadge.setHorizontalOffset(ImageUtils.dpToPx(context, 20));
                } else if (count > 99) {
                    likeBadge.setHorizontalOffset(ImageUtils.dpToPx(context, 16));
                } else {
                    likeBadge.setHorizontalOffset(ImageUtils.dpToPx(context, 8));
                }
                likeBadge.setNumber(count);
                likeBadge.setVisible(count > 0);
                BadgeUtils.attachBadgeDrawable(likeBadge, holder.likeView, null);
                rowBadges.put(holder.likeView, likeBadge);
                holder.likeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        LiveInfo live = data.get(position);
        // A null item leaves the row showing whatever it was last bound to.
        if (null != live) {
            LiveVerticalViewHolder liveHolder = (LiveVerticalViewHolder) holder;
            liveHolder.shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentRouter.shareItem(live, null);
                }
            });
            liveHolder.likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until the request answers, so repeated taps cannot send
                    // several likes; every branch below turns it back on.
                    liveHolder.likeView.setClickable(false);
                    if (AppContext.getInstance().isLoggedIn()) {
                        new LikeRequest(live.getId(), LikeRequest.LikeModel.post).like(new Callback2<String>() {
                            @Override
                            public void onSuccess(boolean isChanged, String data) {
                                // The badge is looked up when the callback runs, so a row whose
                                // badge is not created yet keeps its count, and the count grows by
                                // one locally rather than from the response data.
                                BadgeDrawable rowLikeBadge = rowBadges.get(liveHolder.likeView);
                                if (null != rowLikeBadge) {
                                    rowLikeBadge.setNumber(rowLikeBadge.getNumber() + 1);
                                }
                                liveHolder.likeView.setClickable(true);
                            }

                            @Override
                            public void onError(String error) {
                                IntentRouter.toast(context, error);
                                liveHolder.likeView.setClickable(true);
                            }

                        });
                    } else {
                        // A logged-out user gets a toast and the login prompt; the cast requires
                        // the adapter's context to be a BaseActivity.
                        IntentRouter.toast(AppContext.getInstance(), "请登录");
                        IntentRouter.showLoginRequired(context, ((BaseActivity) context).getSupportFragmentManager());
                        liveHolder.likeView.setClickable(true);
                    }
                }
            });
            // A non-blank source is set up with the app's request headers and the item title, then
            // started at once; a blank source leaves the player as it was.
            if (!StringDateUtils.isBlankOrNull(live.getVideoSource())) {
                liveHolder.videoPlayer.getStartButton().setVisibility(View.VISIBLE);
                liveHolder.videoPlayer.setUp(live.getVideoSource(), false, null, AppContext.getInstance().getRequestHeaders(), live.getTitle());
                liveHolder.videoPlayer.startPlayLogic();
            } else if (!StringDateUtils.isBlankOrNull(live.getVideoSource())) {
                liveHolder.videoPlayer.playUrl(live.getVideoSource(), 0, null);
            }
            // Both badges appear only after the next layout pass, not during this call.
            bindLikeBadge(liveHolder, live.getRank());
            bindCommentBadge(liveHolder, live.getCommentCount());
            liveHolder.commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Comment and room taps open the same comment screen, with room id 0.
                    openLiveRoom(live.getId(), 0);
                }
            });
            liveHolder.roomView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLiveRoom(live.getId(), 0);
                }
            });
        }
    }

    /**
     * Opens the comment post screen for a logged-in user, otherwise shows a toast and the login
     * prompt; both casts require the context to be an AppCompatActivity.
     */
    private void openLiveRoom(int id, int roomId) {
        if (AppContext.getInstance().isLoggedIn()) {
            IntentRouter.showCommentPost(context, ((AppCompatActivity) context).getSupportFragmentManager(), id, roomId);
        } else {
            IntentRouter.toast(AppContext.getInstance(), "请登录重试.");
            IntentRouter.showLoginRequired(context, ((AppCompatActivity) context).getSupportFragmentManager());
        }

    }

    @Override
    public long getItemId(int position) {
        // A non-positive id falls back to the position: an item with id 0 at position 3 reports 3.
        int id = data.get(position).getId();
        if (id <= 0) {
            id = position;
        }
        return id;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Without payloads the base class does the normal full bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Only the first payload is read, and it must be a LiveInfo; a payload for a different
            // item id is ignored.
            LiveInfo item = (LiveInfo) payloads.get(0);
            if (item.getId() == data.get(position).getId()) {
                LiveVerticalViewHolder liveHolder = (LiveVerticalViewHolder) holder;
                // A row whose badge is not in rowBadges yet is skipped, and its later layout pass
                // uses the counts captured at full bind time.
                BadgeDrawable rowLikeBadge = rowBadges.get(liveHolder.likeView);
                if (null != rowLikeBadge) {
                    rowLikeBadge.setNumber(item.getRank());
                }
                BadgeDrawable rowCommentBadge = rowBadges.get(liveHolder.commentView);
                if (null != rowCommentBadge) {
                    rowCommentBadge.setNumber(item.getCommentCount());
                }
                // setShowType is a static call, so choosing 4 for vertical videos or the default
                // otherwise applies to players beyond this row.
                if (item.getVideoDetail().getScreenDirection() == ScreenDirection.Vertical) {
                    GSYVideoType.setShowType(4);
                } else {
                    GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
                }
                // setUpLazy prepares the new source, and playback starts 400 ms later through the
                // player view's message queue.
                liveHolder.videoPlayer.setUpLazy(item.getVideoSource(), false, null, AppContext.getInstance().getRequestHeaders(), item.getTitle());
                liveHolder.videoPlayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        liveHolder.videoPlayer.startPlayLogic();
                    }
                }, 400);
            }
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_live_vertical_play_item, parent, false);
        return new LiveVerticalViewHolder(view);
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof LiveVerticalViewHolder) {
            LiveVerticalViewHolder viewHolder = ((LiveVerticalViewHolder) holder);
            // A row with a player releases only its own; otherwise every player managed by
            // GSYVideoManager is released.
            if (null != viewHolder.videoPlayer) {
                viewHolder.videoPlayer.release();
            } else {
                com.shuyu.gsyvideoplayer.GSYVideoManager.releaseAllVideos();
            }

            if (null != pendingRequest) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
            if (null != pendingAltRequest) {
                pendingAltRequest.cancel();
                pendingAltRequest = null;
            }
            // Taking the entry out of the map before detaching leaves no entry pointing at a badge
            // that is no longer on the view.
            BadgeDrawable rowLikeBadge = rowBadges.remove(viewHolder.likeView);
            if (null != rowLikeBadge) {
                BadgeUtils.detachBadgeDrawable(rowLikeBadge, viewHolder.likeView);
            }
            BadgeDrawable rowCommentBadge = rowBadges.remove(viewHolder.commentView);
            if (null != rowCommentBadge) {
                BadgeUtils.detachBadgeDrawable(rowCommentBadge, viewHolder.commentView);
            }
        }
    }
}
