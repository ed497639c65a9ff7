/*
 * Finds the tile container, icon and text views once, at creation. Since the icon is optional,
 * image is null when the layout lacks its id.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

/**
 * Region grid tile: optional icon and text on a styled background.
 */
public class GridTextHolder extends BaseViewHolder {
    public View layout;
    public ImageView image;
    public TextView text;

    public GridTextHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.xsq_item_layout);
        image = itemView.findViewById(R.id.xsq_item_image);
        text = itemView.findViewById(R.id.xsq_item_text);
    }
}
