/*
 * Binds a list of Comment items to three row layouts and uses the layout resource id itself as the
 * view type. getItemViewType picks the load-more layout for ArticleCell entries, the reply layout
 * for replies and the plain comment layout otherwise, and onCreateViewHolder inflates that id and
 * builds the matching holder. Comment rows show an avatar, text, name, like count and relative
 * time, and their like button sends a LikeRequest after a login check. The load-more row starts an
 * xUtils task that fetches the next page, inserts it above that row and advances the page stored
 * on the row's Comment; loadMoreTask keeps the task so onViewRecycled can cancel it.
 */
package cn.melrenia.qjm.adapter.comment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.talrolor.ui.api.CommentApi;
import cn.melrenia.qjm.ui.base.BaseActivity;

import app.article.ArticleCell;
import callback.Callback2;
import commentholder.CommentItemHolder;
import holder.CommentLoadMoreHolder;
import like.LikeRequest;
import app.base.adapter.BaseListAdapter;
import app.news.model.Comment;
import app.news.model.CommentListResponse;
import app.base.holder.BaseViewHolder;

import org.xutils.common.Callback;
import org.xutils.common.task.AbsTask;
import org.xutils.x;

public class CommentAdapter extends BaseListAdapter<Comment> {

    /**
     * Used only by LoadMoreTask.doBackground to fetch further pages of comments.
     */
    CommentApi commentApi = new CommentApi();

    /**
     * Builds sized image URLs for the avatars.
     */
    private ImageUrlBuilder urlHelper = new ImageUrlBuilder();

    /**
     * Holds the most recently started load-more task, so it can be cancelled and cleared in onViewRecycled.
     */
    Callback.Cancelable loadMoreTask;

    /**
     * Asks for a square size-by-size image. The size is the comment or reply avatar dimension
     * chosen in onBindViewHolder.
     */
    private void loadAvatar(ImageView imageView, String avatarUrl, int size) {
        String cachePath = urlHelper.buildUrl(avatarUrl, size, size);
        imageLoader.load(imageView, cachePath);
    }

    /**
     * Converts a date-time string to relative text through StringDateUtils before showing it.
     */
    private void setFormattedText(TextView view, String dateTime) {
        String formatted = StringDateUtils.formatRelativeTime(dateTime);
        view.setText(formatted);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // A null entry leaves the holder as it was, so a recycled row keeps its earlier content.
        final Comment comment = items.get(position);
        int itemViewType = getItemViewType(position);

        if (comment != null) {
            // The load-more row only gets a click listener. The listener captures this row's
            // holder and its Comment, which carries the page counter and association id.
            if (itemViewType == R.layout.layout_comment_list_loadmore) {
                ((CommentLoadMoreHolder) holder).textView.setOnClickListener(new LoadMoreClickListener(this, holder, comment));
            } else {
                final CommentItemHolder viewHolder = (CommentItemHolder) holder;

                // Top-level comments use comment_avatar_size. Reply rows switch to their own
                // dimension just below.
                int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.comment_avatar_size);
                if (itemViewType == R.layout.layout_comment_list_reply_item) {
                    // 被回复的评论item
                    avatarSize = context.getResources().getDimensionPixelSize(R.dimen.reply_comment_avatar_size);
                }

                // Tapping the avatar opens the link URL of the comment's video object in a web
                // page.
                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentRouter.openWebPage(CommentAdapter.this.context, comment.getVideo().getLinkUrl());
                    }
                });

                // 设置评论人头像
                loadAvatar(viewHolder.avatar, comment.getVideo().getPicture(), avatarSize);
                // 评论内容
                viewHolder.content.setText(comment.getContent4());
                // 评论人
                viewHolder.userName.setText(comment.getVideo().getTitle());
                // 点赞数
                viewHolder.likeCount.setText(String.valueOf(comment.getRank()));
                // 评论日期
                setFormattedText(viewHolder.date, comment.getAuthorId());

                viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled before anything else so repeated taps cannot send
                        // several likes at once. Every exit path below makes it clickable again.
                        viewHolder.likeButton.setClickable(false);
                        // When logged out, no request is sent. The context is cast to BaseActivity
                        // to get its fragment manager, so the adapter must be created with a
                        // BaseActivity context.
                        if (!AppContext.getInstance().isLoggedIn()) {
                            IntentRouter.toast(AppContext.getInstance(), "请登录");

                            IntentRouter.showLoginRequired(CommentAdapter.this.context, ((BaseActivity) CommentAdapter.this.context).getSupportFragmentManager());
                            viewHolder.likeButton.setClickable(true);
                            return;

                        }

                        LikeRequest request = new LikeRequest(comment.getId(), LikeRequest.LikeModel.comment);
                        request.like(new Callback2<String>() {

                            @Override
                            public void onSuccess(boolean liked, String msg) {
                                // The count is raised locally instead of reloaded, and
                                // notifyItemChanged rebinds the row to show it. Any exception,
                                // such as a null getBindingAdapter once the holder is detached, is
                                // printed, and finally still re-enables the button.
                                try {
                                    comment.setRank(comment.getRank() + 1);
                                    viewHolder.getBindingAdapter().notifyItemChanged(holder.getAdapterPosition());
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    viewHolder.likeButton.setClickable(true);
                                }

                            }

                            @Override
                            public void onError(String msg) {
                                // Shows the error message and re-enables the button. The rank is
                                // left unchanged.
                                IntentRouter.toast(CommentAdapter.this.context, msg);
                                viewHolder.likeButton.setClickable(true);
                            }
                        });

                    }
                });
            }
        }

    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id, so it is inflated directly.
        View view = inflater.inflate(viewType, parent, false);

        // Every type except load-more, the reply layout included, uses CommentItemHolder. Both
        // comment layouts must therefore contain the views it binds.
        if (viewType != R.layout.layout_comment_list_loadmore) {
            return new CommentItemHolder(view);
        } else {
            return new CommentLoadMoreHolder(view);
        }

    }

    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        super.onViewRecycled(holder);
        // When the load-more row is recycled, any load-more request still running is cancelled,
        // and the field is cleared so it is not cancelled twice.
        if (holder instanceof CommentLoadMoreHolder && loadMoreTask != null) {
            loadMoreTask.cancel();
            loadMoreTask = null;
        }
    }

    /**
     * The ArticleCell check comes first, so a load-more entry is never classed as a reply.
     */
    @Override
    public int getItemViewType(int position) {
        Comment comment = items.get(position);
        if (comment instanceof ArticleCell) {
            return R.layout.layout_comment_list_loadmore;
        }
        if (comment.isReply()) {
            return R.layout.layout_comment_list_reply_item;
        }
        return R.layout.layout_comment_list_item;
    }

    /**
     * Carries the adapter, the load-more holder and its Comment into LoadMoreTask.
     */
    class LoadMoreClickListener implements View.OnClickListener {

        final CommentAdapter adapter;

        final BaseViewHolder holder;

        final Comment comment;

        LoadMoreClickListener(CommentAdapter adapter, BaseViewHolder holder, Comment comment) {
            this.adapter = adapter;
            this.holder = holder;
            this.comment = comment;
        }

        @Override
        public void onClick(View view) {
            // Each click starts a new task and overwrites loadMoreTask. Only the latest task can
            // then be cancelled on recycle.
            adapter.loadMoreTask = x.task().start(new LoadMoreTask(this));
        }

        /**
         * doBackground runs off the main thread, and the other callbacks update the UI. The
         * load-more text is disabled in onStarted and enabled again in onError and onFinished.
         */
        class LoadMoreTask extends AbsTask<CommentListResponse> {

            final LoadMoreClickListener listener;

            LoadMoreTask(LoadMoreClickListener listener) {
                this.listener = listener;
            }

            @Override
            protected void onError(Throwable ex, boolean isCallbackError) {
                IntentRouter.toast(AppContext.getInstance(), "获取更多评论出错:" + ex.getMessage());
                ((CommentLoadMoreHolder) listener.holder).textView.setEnabled(true);
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                ((CommentLoadMoreHolder) listener.holder).textView.setEnabled(true);
            }

            @Override
            protected void onStarted() {
                super.onStarted();
                ((CommentLoadMoreHolder) listener.holder).textView.setEnabled(false);
            }

            @Override
            protected CommentListResponse doBackground() throws Throwable {
                // The next page is the stored page plus one: a row on page 1 requests page 2.
                int newPage = listener.comment.getPage() + 1;
                // The page size is the number of comments per page loaded so far (the load-more
                // row itself not counted): 20 comments on page 1 ask for page 2 of 20.
                CommentListResponse cr = listener.adapter.commentApi.loadComments(listener.comment.getAssociationId(), newPage, (listener.adapter.items.size() - 1) / listener.comment.getPage(), null, true);
                return cr;
            }

            @Override
            protected void onSuccess(CommentListResponse cr) {
                // An empty result only shows a toast. The page is not advanced, so the next click
                // asks for the same page again.
                if (cr.getItemCount() <= 0) {
                    IntentRouter.toast(AppContext.getInstance(), "暂无更多");
                } else {

                    // Inserting at the load-more row's adapter position puts the new comments just
                    // above it. The notify call uses that position and getItemCount, which must
                    // match the size of getItems() for the RecyclerView to stay consistent.
                    listener.adapter.items.addAll(listener.holder.getAdapterPosition(), cr.getItems());
                    listener.adapter.notifyItemRangeInserted(listener.holder.getAdapterPosition(), cr.getItemCount());

                    // The page advances only after a successful insert. It feeds both the next
                    // page number and the page-size division in doBackground.
                    listener.comment.setPage(listener.comment.getPage() + 1);
                }
            }
        }

    }

}
