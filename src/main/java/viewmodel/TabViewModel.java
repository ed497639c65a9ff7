/*
 * Holds the bottom-tab menu and a stream of tab change requests. The menu is set once and then
 * kept, and every handleAction call posts a new TabChange.
 */
package viewmodel;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.ConfigNode;

import java.util.List;

import tab.TabChange;
import tab.TabData;

/**
 * 底部Tab的数据：菜单项构成的Tab，以及当前Tab内容的改变
 */
public class TabViewModel extends ViewModel {
    private final MutableLiveData<TabData> tabData = new MutableLiveData<>();
    private final MutableLiveData<TabChange> selectedTab = new MutableLiveData<>();

    public LiveData<TabData> getTabData() {
        return tabData;
    }

    public LiveData<TabChange> getSelectedTab() {
        return selectedTab;
    }

    /**
     * The first menu stays over a recreate: the restored tab pages keep the tags of its redirects.
     */
    public void setMenuItems(List<ConfigNode<?>> items) {
        // Later calls, even with different items, leave the first TabData in place.
        if (tabData.getValue() == null) {
            tabData.setValue(new TabData(items));
        }
    }

    public void handleAction(int action, Bundle bundle) {
        // Each call posts its own TabChange, so observers get one per action even when the same
        // action repeats.
        selectedTab.setValue(new TabChange(action, bundle));
    }
}
