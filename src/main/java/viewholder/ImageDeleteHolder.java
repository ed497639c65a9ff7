/*
 * Holds the image and delete button of an image item. Both are looked up once from the item view,
 * so binding code can use them directly.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

public class ImageDeleteHolder extends BaseViewHolder {
    /**
     * 图片
     */
    public ImageView image;
    /**
     * 删除按钮
     */
    public ImageView deleteButton;

    public ImageDeleteHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.im_image);
        deleteButton = itemView.findViewById(R.id.btn_del);
    }
}
