/*
 * Shows User items in rows inflated from the search user layout, each filled by a
 * SearchUserAdapter.
 */
package app.feed.adapter;

import android.view.View;
import android.view.ViewGroup;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import viewholder.UserHolder;
import user.User;
import cn.melrenia.qjm.adapter.repository.SearchUserAdapter;

import cn.qjm.lpm.R;

public class UserAdapter extends BaseListAdapter<User> {

    private SearchUserAdapter userBinder;

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        User item = items.get(position);
        if (item != null) {
            // Made on the first non-null bind and then shared; null items get only the base
            // class's bind.
            if (userBinder == null) {
                userBinder = new SearchUserAdapter(context);
            }
            userBinder.bind((UserHolder) holder, item);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                inflater.inflate(R.layout.search_user_list_item, parent, false);
        return new UserHolder(view);
    }
}
