/*
 * Shows a list of User items, each inflated from one fixed layout into an AuthorHolder and filled
 * by a RecommendAuthorAdapter; FeedAdapter places it inside its horizontal recommended-authors
 * row.
 */
package app.feed.adapter;

import android.view.ViewGroup;

import user.User;
import app.base.adapter.BaseListAdapter;
import viewholder.AuthorHolder;
import app.base.holder.BaseViewHolder;
import cn.melrenia.qjm.adapter.repository.RecommendAuthorAdapter;

import cn.qjm.lpm.R;
import android.view.View;

public class AuthorAdapter extends BaseListAdapter<User> {

    private RecommendAuthorAdapter authorBinder;

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        User item = items.get(position);
        if (item != null) {
            // One binder is made on the first non-null bind and then shared by every later cell of
            // this adapter.
            if (authorBinder == null)
                authorBinder = new RecommendAuthorAdapter(context);
            authorBinder.bind((AuthorHolder) holder, item);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                inflater.inflate(R.layout.main_list_recommend_authors_item, parent, false);
        return new AuthorHolder(view);
    }
}
