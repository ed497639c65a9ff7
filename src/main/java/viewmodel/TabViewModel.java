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
    private MutableLiveData<TabData> tabData = new MutableLiveData<>();
    private final MutableLiveData<TabChange> selectedTab = new MutableLiveData<>();

    /**
     * A screen that observes anew (Main after a recreate) gets only the menu that it sets itself,
     * not the one its predecessor built its tabs from: the observer adds tabs and removes none.
     */
    public LiveData<TabData> getTabData() {
        if (!tabData.hasObservers()) {
            tabData = new MutableLiveData<>();
        }
        return tabData;
    }

    public LiveData<TabChange> getSelectedTab() {
        return selectedTab;
    }

    public void setMenuItems(List<ConfigNode<?>> items) {
        tabData.setValue(new TabData(items));
    }

    public void handleAction(int action, Bundle bundle) {
        selectedTab.setValue(new TabChange(action, bundle));
    }
}
