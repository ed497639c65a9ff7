/*
 * Ends the chain at nine images: image one is mainImage, and images two to nine come from this
 * holder and its ancestors.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage9Holder extends NewsImage8Holder {
    public ImageView image9;  //第九张图
    public NewsImage9Holder(View itemView) {
        super(itemView);
        image9      = itemView.findViewById(R.id.im_image9);
    }
}
