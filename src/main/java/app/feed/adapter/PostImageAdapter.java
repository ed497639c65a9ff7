/*
 * Shows the picked images as a list where each row has a delete button and opens a full-size
 * viewer when tapped, and supports moving items for reordering.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import upload.UploadResult;

import cn.qjm.lpm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;

import viewholder.ImageDeleteHolder;

/**
 *
 * 选中图片适配器
 */
public class PostImageAdapter extends BaseListAdapter<UploadResult> {

    @Override
    public void onBindViewHolder(BaseViewHolder baseholder,int position) {
        super.onBindViewHolder(baseholder, position);
        UploadResult item = data.get(position);
        ImageDeleteHolder imageHolder = (ImageDeleteHolder) baseholder;
        // A row without an image URL only has its image cleared.
        if (item != null && !StringDateUtils.isBlankOrNull(item.getImageUrl())) {

            imageHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's position is read when the tap happens, because earlier removals
                    // or moves shift rows after this bind.
                    data.remove(imageHolder.getPosition());
                    notifyItemRemoved(imageHolder.getPosition());
                }
            });
            imageHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentRouter.openImage(context, "查看大图", item.getImageUrl(), "", "", "");
                }
            });
            imageLoader.load(imageHolder.image, item.getImageUrl());
        }
        else{
            imageLoader.clear(imageHolder.image);
        }

    }

    /**
     * Removes the item and then reinserts it at the target index: moving 0 to 2 in [A, B, C] gives
     * [B, C], then [B, C, A], which matches notifyItemMoved(0, 2).
     */
    public void moveItem(int fromPosition, int toPosition) {
        // 更新数据源
        data.add(toPosition, data.remove(fromPosition));
        // 通知适配器
        notifyItemMoved(fromPosition, toPosition);
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View view = inflater.inflate(R.layout.layout_post_now_info_image_item, parent, false);
        return new ImageDeleteHolder(view);
    }
}
