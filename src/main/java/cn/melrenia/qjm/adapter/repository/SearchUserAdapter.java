/*
 * Binds User search results to rows showing an avatar, the name, fan and works counts, and a
 * follow button whose text and colours come from isFollowed. Tapping follow checks the network,
 * then login, then sends a FollowRequest. FollowCallback writes the returned state into the item
 * list of the holder's bound adapter and rebinds that position so the button repaints.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

import binder.BaseRecyclerAdapter;
import com.bumptech.glide.request.RequestOptions;
import callback.Callback2;
import follow.FollowRequest;
import user.User;
import app.feed.adapter.UserAdapter;
import viewholder.UserHolder;

public class SearchUserAdapter extends BaseRecyclerAdapter<UserHolder, User> {

    /**
     * Avatar width and height in pixels, read once in the constructor.
     */
    private final int avatarSize;

    public SearchUserAdapter(Context context) {
        super(context);
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.search_user_avator_width_height);
    }

    private void onFollowClick(UserHolder holder, User user, View v) {
        // The position is captured at click time and used later by the callback. If the list
        // changes meanwhile, the callback updates whatever item is at that index.
        int position = holder.getAdapterPosition();
        // The network is checked before login, so when offline only the network toast appears and
        // no login prompt.
        if (AppContext.getInstance().isNetworkConnected()) {
            if (AppContext.getInstance().isLoggedIn()) {
                FollowRequest userAttentionRequest = new FollowRequest(user.getId());
                userAttentionRequest.follow(new FollowCallback(this, holder, position));

            } else {
                // The context must be an AppCompatActivity to supply the fragment manager for the
                // login prompt.
                IntentRouter.showLoginRequired(this.context, ((androidx.appcompat.app.AppCompatActivity) this.context).getSupportFragmentManager());
                IntentRouter.toast(AppContext.getInstance(),"请先登录");
            }
        } else {
            IntentRouter.toast(AppContext.getInstance(),"请检查网络连接后重新操作.");
        }
    }

    @Override
    public void bind(UserHolder holder, User dataList) {
        // A picture loads centre-cropped, with a circle placeholder and an account icon on error.
        // A blank picture sets that icon directly.
        if (!StringDateUtils.isBlankOrNull(dataList.getPicture())) {
            String headimg = dataList.getPicture();
            if (!StringDateUtils.isBlankOrNull(headimg)) {
                String cachePath = BaseRecyclerAdapter.urlBuilder.buildUrl(headimg, avatarSize, avatarSize);
                RequestOptions requestOptions = RequestOptions.placeholderOf(R.drawable.defalut_circle_normal)
                        .error(R.drawable.ic_account_circle_33)
                        .centerCrop();
                imageLoader.loadWithOptions(holder.avatar, requestOptions, cachePath);
            }
        } else {
            imageLoader.setPlaceholder(holder.avatar, R.drawable.ic_account_circle_33);
        }
        holder.name.setText(dataList.getTitle());
        holder.fans.setText(dataList.getFansCount() + " 位粉丝");
        holder.works.setText(dataList.getWorksCount() + " 件作品");

        // Followed users get the followed label in news_date_color. Others get the follow label in
        // listitem_red, applied to both the stroke and the text.
        if (dataList.isFollowed()) {
            holder.followButton.setText("已关注");
            holder.followButton.setStrokeColor(ColorStateList.valueOf(context.getResources().getColor(R.color.news_date_color)));
            holder.followButton.setTextColor(ColorStateList.valueOf(context.getResources().getColor(R.color.news_date_color)));
        } else {
            holder.followButton.setText("关注");
            holder.followButton.setStrokeColor(ColorStateList.valueOf(context.getResources().getColor(R.color.listitem_red)));
            holder.followButton.setTextColor(ColorStateList.valueOf(context.getResources().getColor(R.color.listitem_red)));
        }
        // The listener is replaced on every bind so it refers to the current user and holder.
        holder.followButton.setOnClickListener(v -> onFollowClick(holder, dataList, v));
    }

    /**
     * Holds the holder and the position captured when follow was tapped.
     */
    class FollowCallback implements Callback2<Boolean> {

        final SearchUserAdapter adapter;

        final UserHolder holder;

        final int position;

        FollowCallback(SearchUserAdapter adapter, UserHolder holder, int position) {
            this.adapter = adapter;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onSuccess(boolean success, Boolean followed) {

            // getBindingAdapter is null once the holder is no longer bound, and in that case
            // nothing is updated.
            UserAdapter userAdapter = (UserAdapter) holder.getBindingAdapter();
            if (userAdapter != null) {
                ((User) userAdapter.getItems().get(position)).setFollowed(followed);
                holder.getBindingAdapter().notifyItemChanged(position);
            }
        }

        @Override
        public void onError(String msg) {
            // On error only the message is shown, and the follow state stays as it was.
            IntentRouter.toast(AppContext.getInstance(),msg);
        }
    }


}
