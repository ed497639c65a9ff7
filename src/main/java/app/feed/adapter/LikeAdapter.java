/*
 * Lists LikeItem entries as tappable user names: binding writes the liker's name and sets a click
 * that opens that user's home page URL through IntentRouter.openWebPage.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import user.User;
import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import like.LikeItem;
import viewholder.LikeHolder;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.common.IntentRouter;

public class LikeAdapter extends BaseListAdapter<LikeItem> {

    private void onLikeClick(LikeItem item, View view) {
        // The URL is built from the user's id, so getUser() must be non-null; binding sets this
        // click only when it is.
        String url = User.getHomePageUrl(item.getUser().getId());
        IntentRouter.openWebPage(context, url);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        LikeItem item = items.get(position);
        if (item != null) {
            LikeHolder info = (LikeHolder) holder;
            // Holders are reused, so a like with no user clears both the text and any click
            // listener left by an earlier item.
            if (item.getUser() != null) {
                String name = item.getUser().getName();
                // A null name shows two spaces in place of the name.
                info.likeText.setText(name == null ? "  " : name);
                info.likeText.setOnClickListener(v -> onLikeClick(item, v));
            } else {
                info.likeText.setText(null);
                info.likeText.setOnClickListener(null);
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                inflater.inflate(R.layout.layout_now_info_like_list_item, parent, false);
        LikeHolder holder = new LikeHolder(view);
        return holder;
    }
}
