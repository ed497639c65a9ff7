/*
 * Adds a fifth image and inherits the first four from the holders it extends.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage5Holder extends NewsImage4Holder {
    public ImageView image5;  //第五张图
    public NewsImage5Holder(View itemView) {
        super(itemView);
        image5      = itemView.findViewById(R.id.im_image5);
    }
}
