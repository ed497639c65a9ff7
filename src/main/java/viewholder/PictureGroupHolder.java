package viewholder;

import android.view.View;
import android.widget.ImageView;

import cn.qjm.lpm.R;

/**
 * Adds the second and third pictures of a three-picture row.
 */
public class PictureGroupHolder extends DefaultHolder {
    public ImageView secondImage;
    public ImageView thirdImage;

    public PictureGroupHolder(View itemView) {
        super(itemView);
        secondImage = itemView.findViewById(R.id.main_news_listitem_image2);
        thirdImage = itemView.findViewById(R.id.main_news_listitem_image3);
    }
}
