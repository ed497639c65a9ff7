/*
 * Loads the game list from url through the ContentApi in params, passing force on so a forced
 * refresh reaches the API; there is no paging.
 */
package viewmodel;

import androidx.lifecycle.SavedStateHandle;

import app.base.AsyncLoader;
import app.base.SimpleLoader;
import app.exception.ApiException;

import cn.talrolor.ui.api.ContentApi;

import game.GameList;

/**
 * 加载游戏列表
 */
public class GameViewModel extends SimpleLoader<ContentApi, GameList> {

    public GameViewModel(SavedStateHandle handle) {
        super(handle);
    }

    @Override
    protected void fetch(boolean force, AsyncLoader<ContentApi, GameList>.ResultCallback callback) throws ApiException {
        callback.onLoaded(params.loadGameList(url, force));
    }
}
