/*
 * Holds the views of one comment or reply row, looked up once in the constructor so that binding
 * code reads the public fields directly. findViewById returns null for any id missing from a row's
 * layout, so those fields must be checked before use.
 */
package commentholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.holder.BaseViewHolder;

import cn.melrenia.qjm.R;

/**
 * Comment or reply row: avatar, user name, content, date and the like button with its count.
 */
public class CommentItemHolder extends BaseViewHolder {
    public ImageView avatar;
    public TextView userName;
    public TextView content;
    public TextView date;
    public View likeButton;
    public TextView likeCount;

    public CommentItemHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.im_avatar);
        userName = itemView.findViewById(R.id.tv_authorname);
        content = itemView.findViewById(R.id.tv_content);
        date = itemView.findViewById(R.id.tv_pubdate);
        likeButton = itemView.findViewById(R.id.btn_like);
        likeCount = itemView.findViewById(R.id.tv_like_count);
    }
}
