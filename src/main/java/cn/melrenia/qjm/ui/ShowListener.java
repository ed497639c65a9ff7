package cn.melrenia.qjm.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import request.MenuConfigLoader;

/**
 * Starts the menu config request once the loading dialog is visible, so the callback can dismiss
 * it.
 */
class ShowListener implements DialogInterface.OnShowListener {
    final Bundle bundle;
    final Main main;

    ShowListener(Main main, Bundle bundle) {
        this.main = main;
        this.bundle = bundle;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        MenuConfigLoader loader = new MenuConfigLoader(main.appContext, "lp", false);
        loader.load(new MenuConfigCallback(this, dialog), 0);
    }
}
