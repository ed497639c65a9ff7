/*
 * Finds the row container, icon, title and description views once, at creation. findViewById
 * returns null for an id absent from the inflated layout, so such a field stays null.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

/**
 * Game row: icon, title and description; the whole row is clickable.
 */
public class GameHolder extends BaseViewHolder {
    public View layout;
    public ImageView image;
    public TextView title;
    public TextView description;

    public GameHolder(View itemView) {
        super(itemView);
        layout = itemView.findViewById(R.id.game_item_layout);
        image = itemView.findViewById(R.id.game_item_image);
        title = itemView.findViewById(R.id.game_item_title);
        description = itemView.findViewById(R.id.game_item_desc);
    }
}
