/*
 * Extends the two-image holder with a third image, so one holder covers images one through three.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage3Holder extends NewsImage2Holder {
    public ImageView image3; //第三张图

    public NewsImage3Holder(View itemView) {
        super(itemView);
        image3  = itemView.findViewById(R.id.im_image3);
    }

}
