/*
 * Looks up the avatar and author name views of one recommended-author cell once, when the holder
 * is created, so binding needs no further view searches.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

/**
 * Cell of the recommended-author row: avatar and name.
 */
public class AuthorHolder extends BaseViewHolder {
    public ImageView avatar;
    public TextView name;

    public AuthorHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.im_avatar);
        name = itemView.findViewById(R.id.tv_authorname);
    }
}
