/*
 * A detail screen's bottom bar for one Article: it holds write-comment, comment, like, share and a
 * "more" button, and shows number badges on the comment, like and share buttons. onCreate reads
 * the article from the arguments, and initViews then wires every button to it, so the bar only
 * works when that object was supplied. Each badge is built lazily on the first layout pass of its
 * button and detached again in onDestroyView. Liking and deleting go through LikeRequest and
 * PostService callbacks, and a successful delete announces itself with a local broadcast before
 * closing the activity.
 */
package cn.melrenia.qjm.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import app.article.Article;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.post.PostService;
import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ConfirmDialogUtils;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.base.BaseFragment;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import like.LikeRequest;

import callback.Callback2;

import org.xutils.common.util.LogUtil;

/**
 * The three badge fields stay null until the first layout pass of their button, and again after
 * onDestroyView; the update methods test that null to choose between creating and incrementing.
 */
public class NormalDetailFooterFragment extends BaseFragment {

    private TextView writeCommentView;
    private ImageButton commentButton, likeButton, shareButton, moreButton;
    private BadgeDrawable likeBadge, commentBadge, shareBadge;

    /**
     * Set only in onCreate; when it stays null, initViews attaches no click listeners and only
     * logs an error.
     */
    private Article footerContent;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_normal_content_footer;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        writeCommentView = rootView.findViewById(R.id.btn_write_comment);
        commentButton = rootView.findViewById(R.id.btn_comment);
        likeButton = rootView.findViewById(R.id.btn_like);
        shareButton = rootView.findViewById(R.id.btn_share);
        moreButton = rootView.findViewById(R.id.btn_more);
        // Hidden by default and shown below only when the logged-in user id equals
        // footerContent.getVideo().getId(); showMoreMenu uses the same test for the delete item.
        moreButton.setVisibility(View.GONE);

        if (footerContent != null) {
            if (appContext.isLoggedIn() && appContext.getUserId() == footerContent.getVideo().getId()) {
                moreButton.setVisibility(View.VISIBLE);
            }

            // These calls only queue layout listeners, because the buttons have no size yet, so
            // the badges appear after the first layout.
            updateCommentBadge(footerContent.getCommentCount());
            updateLikeBadge(footerContent.getRank());
            updateShareBadge(footerContent.getLikeCount());

            writeCommentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The article id is passed as the first argument and 0 as the second; that
                    // pair is what openWriteComment forwards to IntentRouter.showCommentPost.
                    openWriteComment(footerContent.getId(), 0);
                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentRouter.shareItem(footerContent, null);
                }
            });

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled first so that repeated taps cannot send a second like while one is
                    // in flight; every path below turns it back on, except when the success
                    // handler throws.
                    likeButton.setClickable(false);
                    if (!AppContext.getInstance().isLoggedIn()) {
                        IntentRouter.toast(AppContext.getInstance(), "请登录");
                        // The login prompt here uses the activity's fragment manager, while
                        // openWriteComment uses this fragment's child manager.
                        IntentRouter.showLoginRequired(requireActivity(), requireActivity().getSupportFragmentManager());
                        likeButton.setClickable(true);
                    } else {
                        LikeRequest likeRequest = new LikeRequest(footerContent.getId(), LikeRequest.LikeModel.post);
                        likeRequest.like(new Callback2<String>() {
                            @Override
                            public void onSuccess(boolean isReload, String resultJsonObject) {
                                try {
                                    // The server reply is ignored; the badge simply counts up by
                                    // one, for example from 12 to 13.
                                    likeBadge.setNumber(likeBadge.getNumber() + 1);
                                    likeButton.setClickable(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any exception while updating the badge, including a badge
                                    // that is still null, ends up here as a "like failed" toast.
                                    IntentRouter.toast(appContext, "点赞失败:" + e.getMessage());
                                }
                            }

                            @Override
                            public void onError(String ex) {
                                IntentRouter.toast(appContext, "点赞失败:" + ex);
                                likeButton.setClickable(true);
                            }
                        });
                    }
                }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreMenu(view);
                }
            });
        } else {
            LogUtil.e("没有获取到关联的内容对象，底栏无法操作.");
        }
    }

    /**
     * Both the comment dialog and the login prompt are shown through the child fragment manager,
     * so they are tied to this fragment.
     */
    private void openWriteComment(int commentId, int replyId) {
        if (AppContext.getInstance().isLoggedIn()) {
            IntentRouter.showCommentPost(requireContext(), getChildFragmentManager(), commentId, replyId);
        } else {
            IntentRouter.toast(AppContext.getInstance(), "请登录");
            IntentRouter.showLoginRequired(requireContext(), getChildFragmentManager());
        }
    }

    /**
     * With no badge yet, count sets the first number; once the badge exists, count is ignored and
     * the number goes up by one.
     */
    private void updateCommentBadge(int count) {
        if (commentBadge == null) {
            commentButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("UnsafeOptInUsageError")
                @Override
                public void onGlobalLayout() {

                    // Built inside the layout callback because the badge is placed relative to the
                    // button's laid-out bounds.
                    commentBadge = BadgeDrawable.create(requireContext());
                    commentBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                    commentBadge.setBackgroundColor(requireContext().getResources().getColor(R.color.listitem_red));
                    commentBadge.setBadgeTextColor(requireContext().getResources().getColor(R.color.white));

                    commentBadge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    // With at most 4 characters, Material's badge shows values above 999 as
                    // "999+", so the widest text has four characters.
                    commentBadge.setMaxCharacterCount(4);
                    commentBadge.setVerticalOffset(ImageUtils.dpToPx(requireContext(), 8));
                    // The horizontal offset grows with the digit count so that wider text stays in
                    // the corner, for example 1500 → 20dp, 250 → 16dp, 42 → 8dp.
                    if (count > 999) {
                        commentBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 20));
                    } else if (count > 99) {
                        commentBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 16));
                    } else {
                        commentBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 8));
                    }
                    commentBadge.setNumber(count);
                    // A count of zero or less keeps the badge hidden instead of showing 0.
                    commentBadge.setVisible(count > 0);
                    BadgeUtils.attachBadgeDrawable(commentBadge, commentButton, null);

                    // Removing the listener makes the setup run once; otherwise every later layout
                    // pass would create and attach another badge.
                    commentButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        } else {
            // This branch also makes the comment button clickable again, matching how the like
            // path re-enables its button.
            commentBadge.setNumber(commentBadge.getNumber() + 1);
            commentButton.setClickable(true);
        }
    }

    /**
     * Follows the same create-then-increment scheme as updateCommentBadge; initViews seeds it with
     * footerContent.getRank().
     */
    private void updateLikeBadge(int count) {
        if (likeBadge == null) {
            likeButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("UnsafeOptInUsageError")
                @Override
                public void onGlobalLayout() {

                    likeBadge = BadgeDrawable.create(requireContext());
                    likeBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                    likeBadge.setBackgroundColor(requireContext().getResources().getColor(R.color.listitem_red));
                    likeBadge.setBadgeTextColor(requireContext().getResources().getColor(R.color.white));

                    likeBadge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    likeBadge.setMaxCharacterCount(4);
                    likeBadge.setVerticalOffset(ImageUtils.dpToPx(requireContext(), 8));
                    if (count > 999) {
                        likeBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 20));
                    } else if (count > 99) {
                        likeBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 16));
                    } else {
                        likeBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 8));
                    }
                    likeBadge.setNumber(count);
                    likeBadge.setVisible(count > 0);
                    BadgeUtils.attachBadgeDrawable(likeBadge, likeButton, null);

                    likeButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        } else {
            likeBadge.setNumber(likeBadge.getNumber() + 1);
            likeButton.setClickable(true);
        }
    }

    /**
     * Follows the same scheme again; initViews seeds it with footerContent.getLikeCount().
     */
    private void updateShareBadge(int count) {
        if (shareBadge == null) {
            shareButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("UnsafeOptInUsageError")
                @Override
                public void onGlobalLayout() {

                    shareBadge = BadgeDrawable.create(requireContext());
                    shareBadge.setBadgeGravity(BadgeDrawable.TOP_END);
                    shareBadge.setBackgroundColor(requireContext().getResources().getColor(R.color.listitem_red));
                    shareBadge.setBadgeTextColor(requireContext().getResources().getColor(R.color.white));

                    shareBadge.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    shareBadge.setMaxCharacterCount(4);
                    shareBadge.setVerticalOffset(ImageUtils.dpToPx(requireContext(), 8));
                    if (count > 999) {
                        shareBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 20));
                    } else if (count > 99) {
                        shareBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 16));
                    } else {
                        shareBadge.setHorizontalOffset(ImageUtils.dpToPx(requireContext(), 8));
                    }
                    shareBadge.setNumber(count);
                    shareBadge.setVisible(count > 0);
                    BadgeUtils.attachBadgeDrawable(shareBadge, shareButton, null);

                    shareButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        } else {
            shareBadge.setNumber(shareBadge.getNumber() + 1);
            shareButton.setClickable(true);
        }
    }

    private void showMoreMenu(View view) {
        final PopupMenu popup = new PopupMenu(requireContext(), view);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.normal_footer_more_menu, menu);
        // The delete entry is shown only to the owner, using the same user id test as the
        // visibility of the more button.
        menu.findItem(R.id.mu_del).setVisible(appContext.isLoggedIn() && appContext.getUserId() == footerContent.getVideo().getId());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mu_del) {
                    ConfirmDialogUtils.showConfirmCancelDialog(requireContext(), "删除确认", "你确定要删除该内容吗?",
                            new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog awesomeDialog) {
                            // Both the dialog and the popup are dismissed before the request
                            // starts, so neither stays open while the request runs.
                            awesomeDialog.dismiss();
                            popup.dismiss();
                            PostService postService = new PostService();
                            postService.deletePost(footerContent.getId(), new Callback2<String>() {
                                @Override
                                public void onSuccess(boolean isReload, String resultJsonObject) {
                                    IntentRouter.toast(AppContext.getInstance(), "删除成功");
                                    // Listeners registered for action "now_curd" with category
                                    // "now_delete" receive the removed article id under "post_id";
                                    // the broadcast goes out before the activity finishes.
                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("now_curd").addCategory("now_delete").putExtra("post_id", footerContent.getId()));
                                    requireActivity().finish();
                                }

                                @Override
                                public void onError(String ex) {
                                    IntentRouter.toast(AppContext.getInstance(), "删除失败:" + ex);
                                }
                            });
                        }
                    }, new np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog awesomeDialog) {
                            awesomeDialog.dismiss();
                        }
                    }).show();
                } else {
                    // Entries other than delete just close the popup.
                    popup.dismiss();
                }
                // Returning true marks every click as handled.
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefer the fragment arguments; fall back to the saved state only when there are none.
        Bundle args = getArguments();
        // Saved state is read only when there are no arguments; if neither exists, footerContent
        // stays null.
        if (args == null && savedInstanceState != null) {
            args = savedInstanceState;
        }

        if (args != null) {
            footerContent = (Article) args.getSerializable("footer_content_obj");
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void onDestroyView() {
        // The badges are detached and cleared so that a recreated view goes through the creation
        // path again and attaches fresh badges to its new buttons.
        super.onDestroyView();
        if (likeBadge != null) {
            BadgeUtils.detachBadgeDrawable(likeBadge, likeButton);
            likeBadge = null;
        }
        if (commentBadge != null) {
            BadgeUtils.detachBadgeDrawable(commentBadge, commentButton);
            commentBadge = null;
        }
        if (shareBadge != null) {
            BadgeUtils.detachBadgeDrawable(shareBadge, shareButton);
            shareBadge = null;
        }
    }
}
