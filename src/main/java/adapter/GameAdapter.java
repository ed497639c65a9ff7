/*
 * Shows GameItem rows in the game_list_item layout. On each bind, the base class first tags the
 * row with its item and attaches the click listener. The row then goes to a single
 * GameListAdapter, which is reused for every row.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;

import app.base.adapter.BaseListAdapter;
import app.base.holder.BaseViewHolder;
import cn.melrenia.qjm.adapter.repository.GameListAdapter;
import game.GameItem;
import viewholder.GameHolder;

import cn.melrenia.qjm.R;

/**
 * Game list; each row is bound by GameListAdapter, created on first bind.
 */
public class GameAdapter extends BaseListAdapter<GameItem> {
    private GameListAdapter gameBinder;

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        GameItem item = items.get(position);
        if (item != null) {
            // The binder needs the context, which the base class sets only once the adapter is
            // attached to a RecyclerView, so the binder is created on first bind.
            if (gameBinder == null)
                gameBinder = new GameListAdapter(context);
            gameBinder.bind((GameHolder) holder, item);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.game_list_item, parent, false);
        return new GameHolder(view);
    }
}
