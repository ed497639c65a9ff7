/*
 * Finds the five views of a user search row once, at creation: avatar, nickname, fan count, work
 * count and the MaterialButton that toggles following. Binders set their contents; this holder
 * only keeps the references.
 */
package viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.qjm.lpm.R;

import com.google.android.material.button.MaterialButton;

/**
 * User search result: avatar, name, fan and work counts, and the follow button.
 */
public class UserHolder extends BaseViewHolder {
    public ImageView avatar;
    public TextView name;
    public TextView fans;
    public TextView works;
    public MaterialButton followButton;

    public UserHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.im_avatar);
        name = itemView.findViewById(R.id.tv_nickname);
        fans = itemView.findViewById(R.id.fans_count);
        works = itemView.findViewById(R.id.works_count);
        followButton = itemView.findViewById(R.id.toggle_follow);
    }
}
