/*
 * TabLayout that stores, for each tab, the class its content uses and a Bundle of arguments. Tabs
 * whose class is not a Fragment also get a Redirect that opens on touch. All three maps share one
 * key: the tab tag that addFragmentTab builds from tagPrefix and the Redirect's hashCode. The same
 * tag finds the tab's fragment in the activity's support FragmentManager. Callers build tabs with
 * createTab or addFragmentTab and must add them themselves; removeAllTabs clears the maps before
 * the tabs go.
 */
package cn.melrenia.qjm.compotent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseViewPagerFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

import org.xutils.common.util.LogUtil;

import link.redirect.Redirect;

public class MyBottomTabLayout extends TabLayout {
    private final Map<String, Class<?>> fragmentClasses = new HashMap<>();
    private final Map<String, Bundle> fragmentArgs = new HashMap<>();
    private final Map<String, Redirect> tabPages = new HashMap<>();
    private String tagPrefix = "android:switcher:";

    public MyBottomTabLayout(@NonNull Context context) {
        this(context, null);
    }

    public MyBottomTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyBottomTabLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fragmentClasses.clear();
        fragmentArgs.clear();
        tabPages.clear();
        // When the view is built from layout attributes its id is already set here, so a layout id
        // of 100 gives tags starting with "android:switcher:100:".
        tagPrefix = tagPrefix + getId() + ":";
        setSaveEnabled(true);
    }

    private void removeTabContent(TabLayout.Tab tab)
            throws IndexOutOfBoundsException {

        if (tab != null) {
            removeTab((String) tab.getTag());
        }
    }

    @Nullable
    private TabLayout.Tab getCurrentTab() {
        int position = getSelectedTabPosition();
        if (position < 0) return null;
        return getTabAt(position);
    }

    private void removeTab(String tabTag)
            throws IndexOutOfBoundsException {

        // A tab with no tag has nothing stored under it; this exception ends the loop in
        // removeAllTabs.
        if (tabTag == null) {
            throw new IndexOutOfBoundsException();
        } else {
            //对应的tag移除
            fragmentClasses.remove(tabTag);
            fragmentArgs.remove(tabTag);
            // The placeholder test must run before tabPages loses the tag, because it reads that
            // map. Fragment tabs keep their fragment and only have its state reset, which needs
            // the context to be an AppCompatActivity.
            if (!isPlaceholderTab(tabTag)) {
                Fragment fragment = ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag(tabTag);
                if (fragment != null && fragment instanceof BaseViewPagerFragment) {
                    ((BaseViewPagerFragment) fragment).resetState();
                }
            } else {
                tabPages.remove(tabTag);
            }
        }
    }

    /**
     * 移除所有
     */
    @Override
    public void removeAllTabs() {
        // Every tab's stored state is cleared while its tag is still readable, before super.removeAllTabs()
        // runs. The first failure ends the loop and is only logged.
        clearOnTabSelectedListeners();
        try {
            for (int index = 0; index < getTabCount(); ++index) {
                removeTabContent(getTabAt(index));
            }
        } catch (Exception e) {
            LogUtil.e("移除整个界面内fragment及子fragment时出错.");
            e.printStackTrace();
        }
        super.removeAllTabs();
    }


    // 非fragment的tab,按下时直接跳转到对应页面
    public void bindTabTouch(final TabLayout.Tab tab, final Redirect moduel) {
        if (tab == null || tab.getTag() == null || moduel == null) return;
        // Putting the Redirect in tabPages is what makes the tab a placeholder for
        // isPlaceholderTab, and this happens even if no listener can be attached below.
        tabPages.put((String) tab.getTag(), moduel);
        final View tabView = tab.getCustomView();
        if (tabView != null) {
            ViewParent tabViewParent = tabView.getParent();
            if (tabViewParent != null) {
                final View parent = (View) tabViewParent;
                parent.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Consuming the down event opens the page through IntentRouter, with the
                        // tab's stored arguments as extras. The tab view never sees that event, so
                        // a touch does not select the tab; later events go to the view's own
                        // handling.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Intent intent = new Intent();
                            intent.putExtras(fragmentArgs.get(tab.getTag()));
                            IntentRouter.openAction(getContext(), tabPages.get(tab.getTag()), intent);
                            return true;
                        } else {
                            return parent.onTouchEvent(event);
                        }
                    }
                });
            }
        }
    }

    public void updateTabContent(int position, Bundle newArgs) {
        // Only positions past the end throw; a negative position gets no tab from getTabAt and is
        // only logged.
        if (position >= getTabCount()) throw new IndexOutOfBoundsException();
        TabLayout.Tab tab = getTabAt(position);
        if (tab != null) {
            String tabTag = (String) tab.getTag();
            // Both kinds of tab merge newArgs into their stored arguments, and fragment tabs also
            // pass newArgs to saveTabState. For example, stored {a:1} and newArgs {a:2, b:3} leave
            // {a:2, b:3}. A fragment tag with no stored Bundle is skipped.
            if (isPlaceholderTab(tabTag)) {
                Bundle args = fragmentArgs.get(tabTag);
                args.putAll(newArgs);
            } else if (fragmentArgs.containsKey(tabTag)) {
                Bundle args = fragmentArgs.get(tabTag);
                args.putAll(newArgs);
                Fragment tabFragment = getTabFragment(position);
                if (tabFragment instanceof BaseViewPagerFragment) {
                    ((BaseViewPagerFragment) tabFragment).saveTabState(newArgs);
                }
            }
        } else {
            LogUtil.e("无法找到对应的tab");
        }
    }

    public TabLayout.Tab addFragmentTab(Class<?> fragmentClass, Bundle bundle, Redirect moduel, View customTabView) {
        // Redirects with equal hashCode share a tag, so adding one again first clears the stored
        // state of the earlier entry.
        String tabTag = tagPrefix + moduel.hashCode();
        if (fragmentClasses.containsKey(tabTag)) {
            removeTab(tabTag);
        }
        TabLayout.Tab tab = super.newTab();
        tab.setTag(tabTag);
        tab.setCustomView(customTabView);
        fragmentClasses.put(tabTag, fragmentClass);
        // Cloning keeps later edits to the caller's Bundle out of the stored arguments. A
        // non-Fragment class binds the Redirect and makes the tab a placeholder.
        fragmentArgs.put(tabTag, (Bundle) bundle.clone());
        if (!Fragment.class.isAssignableFrom(fragmentClass)) {
            bindTabTouch(tab, moduel);
        }
        // The tab is returned unattached and appears only once the caller adds it.
        return tab;
    }

    public TabLayout.Tab createTab(String moudelPageClassName, Bundle args, Redirect moduel, View customTabView) {
        try {
            // An unknown class name is logged and gives null instead of a tab.
            Class<?> moudelPageClass = Class.forName(moudelPageClassName);
            return addFragmentTab(moudelPageClass, args, moduel, customTabView);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.e("创建底部栏tab时出错了:" + e.getMessage());
        }
        return null;
    }

    @Nullable
    public Fragment getTabFragment(int index) {
        if (index >= getTabCount()) throw new IndexOutOfBoundsException();
        TabLayout.Tab tab = getTabAt(index);
        if (tab != null) {
            String tabTag = (String) tab.getTag();
            if (!isPlaceholderTab(tabTag))
                return ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag(tabTag);
        }
        return null;
    }

    public boolean isPlaceholderTab(String tabTag) {
        // A tag is a placeholder when it is blank, including the text "null", or when bindTabTouch
        // registered a Redirect for it.
        return StringDateUtils.isBlankOrNull(tabTag) || tabPages.containsKey(tabTag);

    }

    public Bundle getCurrentTabFragmentClassArg() {
        TabLayout.Tab tab = getCurrentTab();
        if (tab == null) return null;
        // Returns the stored Bundle itself, so changes the caller makes show up in later tab opens
        // and updates.
        return fragmentArgs.get(tab.getTag());
    }

    public Class<?> getCurrentTabFragmentClassName() {
        TabLayout.Tab tab = getCurrentTab();
        if (tab == null) return null;
        return fragmentClasses.get(tab.getTag());
    }

}
