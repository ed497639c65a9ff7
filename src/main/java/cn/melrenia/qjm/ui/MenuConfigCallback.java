/*
 * Receives the home config fetched while the loading dialog is shown. If a main menu is present,
 * it installs the main and left menus into Main, dismisses the dialog, builds the content and
 * selects the initial tab. Otherwise it dismisses the dialog and shows a network error dialog.
 */
package cn.melrenia.qjm.ui;

import android.content.DialogInterface;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ConfirmDialogUtils;

import app.model.HomeConfig;

import callback.Callback2;

import org.xutils.common.util.LogUtil;

class MenuConfigCallback implements Callback2<HomeConfig> {
    final ShowListener showListener;
    final DialogInterface dialog;

    MenuConfigCallback(ShowListener showListener, DialogInterface dialog) {
        this.showListener = showListener;
        this.dialog = dialog;
    }

    @Override
    public void onSuccess(boolean cache, HomeConfig result) {
        // Without a main menu the error path dismisses the dialog and shows the error dialog.
        if (result != null && result.getMainMenu() != null) {
            showListener.main.menuData = result.getMainMenu();
            // The left menu may be null; setupDrawerMenu then skips the drawer.
            showListener.main.drawerMenuData = result.getLeftMenu();
            dialog.dismiss();
            showListener.main.setupContent(showListener.bundle);
            showListener.main.selectInitialTab();
        } else {
            onError("home config has no main menu");
        }
    }

    /**
     * Also reached from onSuccess when the result has no main menu. ex only goes to the log; the
     * user sees fixed text with the app name.
     */
    @Override
    public void onError(String ex) {
        dialog.dismiss();
        ConfirmDialogUtils.createDialog(showListener.main, 3)
                .setTitleText("网络不稳定")
                .setContentText("连接服务器失败." +
                        "\n请检查网络是否通畅,并重启App." +
                        "\n如果还是出现该提示，请到各手机市场搜索" +
                        showListener.main.getString(R.string.app_name) + "重新安装")
                .show();
        LogUtil.e("获取栏目菜单配置出错：" + ex);
    }
}
