/*
 * Builds a bottom tab bar from a TabViewModel that is created with a SavedStateViewModelFactory
 * seeded with the intent extras. onCreate creates the view model and then subscribes to two
 * LiveData sources: tab data, which creates the tab views, and the selected-tab change, which
 * pushes new content into the currently selected tab. Subclasses feed menu config nodes through
 * setMenuItems and forward actions through dispatchAction, and both of these need the view model
 * that onCreate sets.
 */
package cn.melrenia.qjm.ui.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import app.model.ConfigNode;

import org.xutils.common.util.LogUtil;

import link.redirect.Redirect;

import tab.TabChange;
import tab.TabData;

import viewmodel.TabViewModel;

/**
 * 默认的TabActivity，包含基本的动作逻辑
 */
public abstract class DefaultTabActivity extends BaseTabActivity {
    /**
     * Null until onCreate runs, so setMenuItems and dispatchAction must not be called before that.
     */
    protected TabViewModel viewModel;

    /**
     * 监听Tab的更改
     */
    private void observeSelectedTab() {
        // 页面更新时
        viewModel.getSelectedTab().observe(this, new Observer<TabChange>() {
            @Override
            public void onChanged(TabChange tab) {
                // The content is applied to the tab at the layout's current selection, not to an
                // index carried in the change.
                int index = bottomTabLayout.getSelectedTabPosition();
                bottomTabLayout.updateTabContent(index, tab.getContent());
            }
        });
    }

    /**
     * 事件处理
     */
    public void dispatchAction(int action, Bundle bundle) {
        viewModel.handleAction(action, bundle);
    }

    /**
     * 设置菜单，并将其构建到table中
     *
     * @param items      要设置的菜单项目
     */
    protected void setMenuItems(List<ConfigNode<?>> items) {
        // A null list is logged and dropped; an empty list is still passed on to the view model.
        if (items == null) {
            LogUtil.e("没有任何菜单数据，无法构建界面");
            return;
        }
        viewModel.setMenuItems(items);
    }

    protected void observeTabs() {
        Observer<TabData> observer = new Observer<TabData>() {
            @Override
            public void onChanged(@Nullable TabData data) {
                try {
                    if (data != null) {
                        // With zero or one tab the bar is hidden, but the loop below still creates
                        // those tabs.
                        if (data.getTabCount() <= 1) {
                            bottomTabLayout.setVisibility(View.GONE);
                        } else {
                            bottomTabLayout.setVisibility(View.VISIBLE);
                        }

                        lastTabIndex = data.getSelectedIndex();

                        // Each tab is added with selection off, so this loop never fires a tab
                        // selection itself.
                        for (int i = 0; i < data.getTabCount(); i++) {
                            // 布局
                            View tabIndicator = createTabView(data.getTitleAt(i), data.getIconAt(i));

                            // 以跳转目标的类名作为Tab的Tag
                            Redirect redirect = data.getRedirectAt(i);
                            // The redirect target's class name becomes the tab tag, so two tabs
                            // that lead to the same class share a tag.
                            String tag = redirect.getClassName();

                            TabLayout.Tab tabItem = bottomTabLayout.createTab(tag, data.getArgumentsAt(i), data.getRedirectAt(i), tabIndicator);
                            if (tabItem != null) {
                                bottomTabLayout.addTab(tabItem, false);
                            } else {
                                LogUtil.e("无法创建该底栏tab：" + data.getNameAt(i));
                            }
                        }
                    } else {
                        LogUtil.e("无法处理底栏数据.");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.e("处理底栏数据时发生未知错误:" + ex.getMessage());
                    // 底栏项目生成异常
                    CrashReport.postCatchedException(ex);
                }
            }
        };
        viewModel.getTabData().observe(this, observer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent extras become the default arguments of the view model's saved state.
        SavedStateViewModelFactory factory = new SavedStateViewModelFactory(appContext, this, getIntent().getExtras());

        viewModel = new ViewModelProvider(this, factory
        ).get(TabViewModel.class);

        // 菜单构建监听
        observeTabs();

        // Tab选择改变事件
        observeSelectedTab();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 销除监听
        viewModel.getTabData().removeObservers(this);
    }
}
