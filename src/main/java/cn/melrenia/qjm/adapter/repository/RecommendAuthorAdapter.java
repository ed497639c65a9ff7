package cn.melrenia.qjm.adapter.repository;

import android.content.Context;
import android.view.View;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StrUtil;

import authors.User;
import binder.BaseRecyclerAdapter;
import viewholder.AuthorHolder;

/**
 * Binds recommended authors. Only the avatar responds to taps.
 */
public class RecommendAuthorAdapter extends BaseRecyclerAdapter<AuthorHolder, User> {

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
        // A null entry is skipped and the holder keeps its previous content.
        if (dataList == null) {
            return;
        }
        String headimg = dataList.getPicture();
        if (!StrUtil.isBlankOrNull(headimg)) {

            String cachePath = BaseRecyclerAdapter.urlBuilder.buildUrl(headimg, avatarSize, avatarSize);
            // The placeholder shown while loading and the drawable shown on error are different.
            k5.i_2 requestOptions = k5.i_2.v0(R.drawable.defalut_circle_normal)
                    .h(R.drawable.default_avator)
                    .c();

            imageLoader.loadWithOptions(holder.avatar, requestOptions, cachePath);

        } else {
            // With no picture, any pending load is cleared before the default avatar is set
            // directly, so a late load cannot overwrite it.
            imageLoader.clear(holder.avatar);
            holder.avatar.setImageDrawable(c.a_2.b(context, R.drawable.default_avator));
        }

        if (!StrUtil.isBlankOrNull(dataList.getTitle())) {
            holder.name.setText(dataList.getTitle());
        } else {
            // INVISIBLE keeps the name's space in the layout, so rows stay aligned.
            holder.name.setVisibility(View.INVISIBLE);
        }

        bindAuthorClick(holder.avatar, dataList);
    }
}
