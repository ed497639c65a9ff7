/*
 * Adds a fourth image on top of the three-image holder; each step of this chain adds one view.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage4Holder extends NewsImage3Holder {
    public ImageView image4;  //第四张图
    public NewsImage4Holder(View itemView) {
        super(itemView);
        image4      = itemView.findViewById(R.id.im_image4);
    }
}
