/*
 * Each fetch loads one page of messages from url through the ListApi in params, passing page, page
 * size and force, and hands the list to the callback.
 */
package viewmodel;

import androidx.lifecycle.SavedStateHandle;

import app.base.AsyncLoader;
import app.base.SimpleLoader;
import app.exception.ApiException;

import cn.talrolor.ui.api.ListApi;

import message.MessageList;

/**
 * 加载消息列表
 */
public class MessageViewModel extends SimpleLoader<ListApi, MessageList> {

    public MessageViewModel(SavedStateHandle handle) {
        super(handle);
    }

    @Override
    protected void fetch(boolean force, AsyncLoader<ListApi, MessageList>.ResultCallback callback) throws ApiException {
        callback.onLoaded(params.loadPage(page, pageSize, url, force));
    }
}
