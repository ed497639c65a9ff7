/*
 * Adds an eighth image and inherits images one through seven from the holders it extends.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage8Holder extends NewsImage7Holder {
    public ImageView image8;  //第八张图
    public NewsImage8Holder(View itemView) {
        super(itemView);
        image8      = itemView.findViewById(R.id.im_image8);
    }
}
