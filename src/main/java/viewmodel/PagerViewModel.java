/*
 * Builds pager data from the config node stored under "_object" in the saved state and publishes
 * the same TabData to both the pager LiveData and the tab LiveData.
 */
package viewmodel;

import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import app.model.ConfigNode;

import data.TabData;

/**
 * ViewPager的数据：由参数中的配置节点("_object")的子节点构成各页
 */
public class PagerViewModel extends ViewModel {
    private final SavedStateHandle handle;
    private final MutableLiveData<TabData> pagerData = new MutableLiveData<>();
    private final MutableLiveData<TabData> tabData = new MutableLiveData<>();

    public PagerViewModel(SavedStateHandle handle) {
        this.handle = handle;
    }

    public LiveData<TabData> getPagerDataLiveData() {
        return pagerData;
    }

    public LiveData<TabData> getTabDataLiveData() {
        return tabData;
    }

    public void load() {
        ConfigNode<?> node = handle.get("_object");
        // With no node, the pager receives null while tabData keeps its previous value.
        TabData data = node == null ? null : new TabData(node);
        pagerData.setValue(data);
        if (data != null) {
            tabData.setValue(data);
        }
    }

    /**
     * Copies every bundle entry into the handle, so a later load sees an "_object" placed in the
     * bundle.
     */
    public void saveState(Bundle bundle) {
        for (String key : bundle.keySet()) {
            handle.set(key, bundle.get(key));
        }
    }
}
