/*
 * Adds the special card's views to the title, picture and date found by DefaultHolder: the title
 * block container, plus the picture and title of each of the two referenced items. All lookups run
 * once in the constructor, and an absent id leaves its field null.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qjm.lpm.R;

/**
 * Special card: a banner (image) or the title block, then up to two referenced items.
 */
public class SpecialHolder extends DefaultHolder {
    public View titleLayout;
    public ImageView firstImage;
    public TextView firstTitle;
    public ImageView secondImage;
    public TextView secondTitle;

    public SpecialHolder(View itemView) {
        super(itemView);
        titleLayout = itemView.findViewById(R.id.special_title_layout);
        firstImage = itemView.findViewById(R.id.special_first_image);
        firstTitle = itemView.findViewById(R.id.special_first_title);
        secondImage = itemView.findViewById(R.id.special_second_image);
        secondTitle = itemView.findViewById(R.id.special_second_title);
    }
}
