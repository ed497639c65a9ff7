/*
 * Adds a seventh image and inherits images one through six from the holders it extends.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

public class NewsImage7Holder extends NewsImage6Holder {
    public ImageView image7;  //第七张图
    public NewsImage7Holder(View itemView) {
        super(itemView);
        image7      = itemView.findViewById(R.id.im_image7);
    }
}
