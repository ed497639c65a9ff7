/*
 * Binds GameItem entries to GameHolder rows: a square cover image, the title and content text, and
 * a click handler. Tapping a row opens the game's link and title in the in-app browser, but items
 * marked as needing login first require a logged-in user.
 */
package cn.melrenia.qjm.adapter.repository;

import android.content.Context;
import android.view.View;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseActivity;

import binder.BaseRecyclerAdapter;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import game.GameItem;
import viewholder.GameHolder;

public class GameListAdapter extends BaseRecyclerAdapter<GameHolder, GameItem> {

    /**
     * Width and height in pixels for the Glide override, read once from a dimension in the
     * constructor.
     */
    private final int picSize;


    public GameListAdapter(Context context) {
        super(context);
        picSize = context.getResources().getDimensionPixelSize(R.dimen.game_list_pic_width_height);
    }

    /**
     * For login-only games with no logged-in user, it shows a toast and a login prompt and opens
     * nothing. The context is cast to BaseActivity for the prompt, so the adapter must be built
     * with one.
     */
    private void onClickItem(GameItem game, View view) {
        if (game.isLoginRequired()) {
            if (!AppContext.getInstance().isLoggedIn()) {
                IntentRouter.toast(AppContext.getInstance(),"请登录");
                IntentRouter.showLoginRequired(this.context, ((BaseActivity) this.context).getSupportFragmentManager());
                return;
            }
        }
        IntentRouter.openBrowserWithMenu(this.context, game.getLinkUrl(), game.getTitle(), false);
    }

    @Override
    public void bind(GameHolder holder, GameItem dataList) {
        // A picture is loaded with a placeholder and an error drawable, resized to picSize square
        // and centre-cropped. A blank picture sets the placeholder directly, so a recycled row
        // does not keep the previous game's image.
        if (!StringDateUtils.isBlankOrNull(dataList.getPicture())) {
            String logo = dataList.getPicture();
            if (!StringDateUtils.isBlankOrNull(logo)) {

                BaseRequestOptions requestOptionsx = RequestOptions.placeholderOf(R.drawable.default_placeholder_pic).error(R.drawable.error);
                RequestOptions requestOptions = ((RequestOptions) requestOptionsx.override(picSize, picSize)).centerCrop();

                imageLoader.loadWithOptions(holder.image, requestOptions, logo);
            }
        } else {
            imageLoader.setPlaceholder(holder.image, R.drawable.default_placeholder_pic);
        }
        holder.title.setText(dataList.getTitle());
        holder.description.setText(dataList.getContent());
        // The listener is replaced on every bind so it always refers to the item now shown.
        holder.layout.setOnClickListener(view -> onClickItem(dataList, view));

    }
}
