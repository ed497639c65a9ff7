/*
 * Binds recommended User entries to AuthorHolder cells. Each cell shows a square avatar from the
 * user's picture, or a default drawable when there is none, and the name, which is made invisible
 * when blank. Tapping the avatar opens the user through IntentRouter.openItem.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;
import android.view.View;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

import user.User;
import binder.BaseRecyclerAdapter;
import com.bumptech.glide.request.RequestOptions;
import androidx.appcompat.content.res.AppCompatResources;
import viewholder.AuthorHolder;

public class RecommendAuthorAdapter extends BaseRecyclerAdapter<AuthorHolder, User> {

    /**
     * Avatar width and height in pixels, read once in the constructor.
     */
    private final int avatarSize;


    public RecommendAuthorAdapter(Context context) {
        super(context);
        this.avatarSize = this.context.getResources().getDimensionPixelSize(R.dimen.main_list_recommend_author_avator_size);
    }

    private void bindAuthorClick(View avator, User author) {
        avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentRouter.openItem(avator.getContext(), author);
            }
        });
    }

    @Override
    public void bind(AuthorHolder holder, User dataList) {
        // A null user leaves the cell unchanged.
        if (dataList == null) {
            return;
        }
        String headimg = dataList.getPicture();
        // Loads with a circle placeholder, falls back to the default avatar on error and
        // centre-crops.
        if (!StringDateUtils.isBlankOrNull(headimg)) {

            String cachePath = BaseRecyclerAdapter.urlBuilder.buildUrl(headimg, avatarSize, avatarSize);
            RequestOptions requestOptions = RequestOptions.placeholderOf(R.drawable.defalut_circle_normal)
                    .error(R.drawable.default_avator)
                    .centerCrop();

            imageLoader.loadWithOptions(holder.avatar, requestOptions, cachePath);

        } else {
            // Clears the view's image load first, then sets the default avatar drawable.
            imageLoader.clear(holder.avatar);
            holder.avatar.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.default_avator));
        }

        if (!StringDateUtils.isBlankOrNull(dataList.getTitle())) {
            holder.name.setText(dataList.getTitle());
            holder.name.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the name's space, so cells stay the same height.
            holder.name.setVisibility(View.INVISIBLE);
        }

        // The listener is set on every bind so it captures the current author.
        bindAuthorClick(holder.avatar, dataList);
    }
}
