/*
 * Adds a sixth image and inherits images one through five from the holders it extends.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage6Holder extends NewsImage5Holder {
    public ImageView image6;  //第六张图
    public NewsImage6Holder(View itemView) {
        super(itemView);
        image6      = itemView.findViewById(R.id.im_image6);
    }
}
