/*
 * Plugs the game list into the shared list fragment by supplying GameViewModel as the view model
 * type, a GameAdapter for the rows and a ContentApi as the request builder, while keeping the
 * parent's layout unchanged.
 */
package cn.melrenia.qjm.ui.fragment.game;

import cn.talrolor.ui.api.ContentApi;
import cn.melrenia.qjm.ui.fragment.base.BaseListFragment;

import adapter.GameAdapter;

import game.GameItem;

import app.net.UrlBuilder;

import app.base.adapter.BaseListAdapter;

import viewmodel.GameViewModel;

public class GameListFragment extends BaseListFragment<GameItem> {
    @Override
    protected Class getViewModelClass() {
        return GameViewModel.class;
    }

    @Override
    protected BaseListAdapter createAdapter() {
        return new GameAdapter();
    }

    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    protected UrlBuilder createApi() {
        return new ContentApi();
    }
}
