/*
 * Starts the home-config request only after the loading dialog is shown. It passes itself and the
 * dialog to MenuConfigCallback, which uses them to update Main and dismiss the dialog.
 */
package cn.melrenia.qjm.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import cn.melrenia.qjm.AppContext;

import config.ConfigRequest;

class ShowListener implements DialogInterface.OnShowListener {
    final Bundle bundle;
    final Main main;

    ShowListener(Main main, Bundle bundle) {
        this.main = main;
        this.bundle = bundle;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ConfigRequest loader = new ConfigRequest(AppContext.getInstance(), "lp", false);
        loader.load(new MenuConfigCallback(this, dialog), 0);
    }
}
