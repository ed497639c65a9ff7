/*
 * Adds a second image view to NewsViewHolder, whose mainImage already holds im_image1, for items
 * with two pictures.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage2Holder extends NewsViewHolder {
    public ImageView image2;  //第二张图
    public NewsImage2Holder(View itemView) {
        super(itemView);
        image2      = itemView.findViewById(R.id.im_image2);
    }

}
