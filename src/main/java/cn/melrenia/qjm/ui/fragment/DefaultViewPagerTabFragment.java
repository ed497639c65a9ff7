/*
 * Selects a default tab by rebuilding the pager with that tab only when its id differs from the
 * current tabData. With the same id it leaves the pager untouched and returns false.
 */
package cn.melrenia.qjm.ui.fragment;

import cn.melrenia.qjm.ui.base.BaseViewPagerFragment;

import data.TabData;

import org.xutils.common.util.LogUtil;

public class DefaultViewPagerTabFragment extends BaseViewPagerFragment {
    @Override
    protected boolean shouldSelectDefaultTab(TabData defaultTab) {
        if(tabData.getId()==defaultTab.getId()){
            LogUtil.e("当前UI已经构建过了，直接返回.");
            return false;
        }
        pagerAdapter.setupTabs(defaultTab);
        return true;
    }
}
