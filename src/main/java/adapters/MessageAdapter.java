/*
 * Binds inbox messages into the single-picture news row: a title built from the message, the date,
 * and the related resource's image. A tap routes by the related model. Now items open the native
 * detail screen. Any other model opens the web page built from the related id and model.
 */
package adapters;

import android.view.View;
import android.view.ViewGroup;

import app.article.Article;
import app.article.ArticleData;
import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import message.Message2;
import viewholder.DefaultHolder;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

/**
 * Message inbox rows, shown in the plain news row: the message, the cover of the resource it is
 * about, and the time. A tap opens that resource.
 */
public class MessageAdapter extends BaseListAdapter<Message2> {

    private void onMessageClick(Message2 message, View view) {
        if (message.getRelationModel() == ArticleData.ArticleType.Now) {
            IntentRouter.openNowDetail(view.getContext(), message.getRelationId(), message.getRelationText());
        } else {
            IntentRouter.openWebPage(view.getContext(), Article.buildWebUrl(message.getRelationId(), message.getRelationModel(), null));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Message2 item = items.get(position);
        if (item != null) {
            DefaultHolder info = (DefaultHolder) holder;
            // The title joins the model's label and the message content with one space.
            info.title.setText(item.getModel().modelText + " " + item.getContent3());
            info.date.setText(item.getFormattedTime());
            // A blank image url clears the view, so a recycled row does not keep the previous
            // message's picture.
            if (!StringDateUtils.isBlankOrNull(item.getRelationImage())) {
                imageLoader.load(info.image, item.getRelationImage());
            } else {
                imageLoader.clear(info.image);
            }
            // This listener is set on every bind and replaces the one the base class may have
            // attached.
            info.itemView.setOnClickListener(v -> onMessageClick(item, v));
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.main_listitem_single_picture, parent, false);
        return new DefaultHolder(view);
    }
}
