/*
 * Pairs a top MyTopTabLayout with a ViewPager2 whose pages come from a PagerViewModel. onCreate
 * chooses arguments or saved state, restores the index fields, picks a fragment manager and builds
 * a SavedStateViewModelFactory. onViewCreated gets the view model, observes its pager-data and
 * tab-data LiveData, then asks it to load. Each pager-data emission rebuilds the tab bar mode, a
 * TabData, the adapter, the page callback and the TabLayoutMediator, then applyTabData schedules a
 * scroll to the default or current page. resetState clears the indices and unbinds listeners, and
 * runs on destroy and when null data arrives.
 */
package cn.melrenia.qjm.ui.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import adapter.TabPagerAdapter;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.compotent.MyTopTabLayout;
import cn.melrenia.qjm.ui.Main;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.tencent.bugly.crashreport.CrashReport;

import data.TabData;

import org.xutils.common.util.LogUtil;

import viewmodel.PagerViewModel;

/**
 * 基于Tabbar+ViewPager+Tabbar类的Fragment基类
 */
public abstract class BaseViewPagerFragment extends BaseFragment {

    /**
     * Read from the arguments or restored from saved state, saved again in onSaveInstanceState,
     * and reset to 0 by resetState.
     */
    protected int  parentTabIndex=0;
    /**
     * Follows the selected page through the page callback; it is the page applyTabData returns to
     * after the first display.
     */
    protected int currentTabIndex=0; //默认第一项
    /**
     * Set from each pager-data emission's default index and adjusted by tab-data emissions; it is
     * the page scrolled to on the first display.
     */
    protected int defaultSelectIndex=0; // 默认选中项
    /**
     * True after a fresh onCreate or resetState, and false after a restore or once applyTabData
     * has run with data. It decides between defaultSelectIndex and currentTabIndex.
     */
    private boolean isFirstShow;

    // ViewPager控件
    public ViewPager2 viewPager;

    protected PagerViewModel pagerViewModel; // ViewPager的数据加载类
    protected SavedStateViewModelFactory viewModelFactory; //SavedStateViewModelFactory，用于保存和读取视图状态，相当于状态包裹类
    /**
     * Cleared by resetState, and clear() empties that same Bundle object.
     */
    private Bundle initialArguments; // 存储传递进来的参数
    protected MyTopTabLayout topTabLayout; // 顶部的ViewPagerTab 控件（通过Material Design实现）
    /**
     * The child manager when nested in a parent fragment, otherwise the parent manager; it stays
     * null if onCreate found no arguments.
     */
    protected FragmentManager fragmentManager; // 根据当前所获得的Context ,获取不同的fragment管理器

    protected TabData tabData;
    protected TabPagerAdapter pagerAdapter; //  ViewPager的适配器
    protected ViewPager2.OnPageChangeCallback  pageChangeCallback; // ViewPager2的页面改变监听对象
    private TabLayoutMediator tabLayoutMediator; //Tab和viewpager的绑定，做响应

    /**
     * When true, a bar with one tab or none is hidden.
     */
    private boolean showTabBarWhenFew = true; // 为true时，项数不超过1则隐藏Tab

    // 初始化TabBar
    protected void createTabData() {
        // Runs on every pager-data emission before setupAdapter reads titles and arguments from
        // it.
        tabData = new TabData();
    }

    protected  void bindTabLayout(@IdRes int id){
        // Relies on rootView, so it works only after the layout has been inflated.
        topTabLayout = rootView.findViewById(id);
    }

    protected  void bindViews(){
        // Default ids of fragment_viewpager_base; subclasses with other layouts can override
        // bindViews.
        bindViewPager(R.id.vpager);
        bindTabLayout(R.id.tabBarLayout);
    }

    protected void bindViewPager(@IdRes int id){
        viewPager = rootView.findViewById(id);
    }

    // 根据ViewPager设置TabBar
    public void applyTabData(TabData data) {
        // With no data the adapter is cleared and isFirstShow is left untouched, so the next real
        // data is still treated as a first display.
        if(data==null || data.getCount()==0){
            if (pagerAdapter != null)
                pagerAdapter.clearData();//或者Tab的数量配置为0时，重置
            return;
        }
        if (shouldSelectDefaultTab(data) && viewPager != null) {
            if (defaultSelectIndex >= 0
            ) {
                LogUtil.e("\u6b63\u5728\u5207\u6362Tab\u5230\u914d\u7f6e\u6587\u4ef6\u7684\u9ed8\u8ba4\u9009\u4e2d\u9879:"+defaultSelectIndex+",\u662f\u5426\u7b2c\u4e00\u6b21\u663e\u793a:"+isFirstShow);
                // Example: a fresh show with defaultSelectIndex 2 scrolls to page 2; a later
                // emission after the user moved to page 1 returns to page 1.
                int index = isFirstShow ? defaultSelectIndex : currentTabIndex;
                // Posting waits until the adapter set in this pass has been applied, so the
                // requested page is in range.
                viewPager.post(()->scrollToPage(index));
            }
        }
        // A hidden bar has no visible text that could wrap, so its mode is left as configureTabBar
        // set it.
        if (topTabLayout.getVisibility() == View.VISIBLE) {//根据文字是否折行调整Tab模式
            adjustTabMode();
        }
        // Cleared here so later passes are not treated as restores.
        isRestored = false;
        isFirstShow = false;

    }

    /**
     * 根据文字是否折行来动态的设置Tab的mode
     */
    protected void adjustTabMode() {
        try {

            // Assumes the first child is the tab strip and each tab view holds its title TextView
            // at index 1. Any other structure throws and is logged by the outer catch.
            LinearLayout topTabLayoutView = (LinearLayout)  topTabLayout.getChildAt(0);
            for (int i = 0; i < topTabLayoutView.getChildCount(); i++) {
                // Once the bar is scrollable the remaining tabs need no check, but listeners
                // already added still run once.
                if( topTabLayout.getTabMode()== MyTopTabLayout.MODE_SCROLLABLE)
                    break;
                LinearLayout tablayout = (LinearLayout) topTabLayoutView.getChildAt(i);
                TextView titleTextview = (TextView) tablayout.getChildAt(1);
                titleTextview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // Each listener is removed once its text has been laid out.
                            if (titleTextview.getLayout() != null) {
                                // One wrapped title switches the whole bar to scrollable; only
                                // configureTabBar sets it back to fixed on the next emission.
                                if (titleTextview.getLayout().getLineCount() > 1) {  ///判断如果出现折行
                                    // 超过一行，修改模式
                                    topTabLayout.setTabMode(MyTopTabLayout.MODE_SCROLLABLE);
                                }
                                titleTextview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        } catch (Exception e) {
                            LogUtil.e("\u6839\u636e\u6587\u5b57\u662f\u5426\u6298\u884c\u6765\u52a8\u6001\u8bbe\u7f6eTab\u663e\u793a\u6a21\u5f0f\u65f6\u51fa\u9519\u4e86:" + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }


        } catch (Exception e) {
            LogUtil.e("\u6839\u636e\u6587\u5b57\u662f\u5426\u6298\u884c\u6765\u52a8\u6001\u8bbe\u7f6eTab\u663e\u793a\u6a21\u5f0f\u65f6\u51fa\u9519\u4e86:" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * 是否需要切换到默认选中的Tab
     */
    protected abstract boolean shouldSelectDefaultTab(TabData data);


    private void scrollToPage(int page) {
        // true animates the scroll.
        viewPager.setCurrentItem(page, true);
    }

    /**
     * 缺省连接布局文件
     */

    @Override
    protected int getLayoutId() {
        // Provides the vpager and tabBarLayout ids that bindViews looks up.
        return R.layout.fragment_viewpager_base;
    }

    /**
     * 初始化布局控件
     */
    @Override
    protected void initViews(@Nullable final Bundle savedInstanceState) {
        // Runs the id lookups; subclasses can change the ids by overriding bindViews or the bind
        // methods.
        bindViews();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state replaces the arguments when they are missing or empty, or when restoring.
        this.initialArguments = getArguments();
        if(this.initialArguments==null || this.initialArguments.isEmpty() || isRestored)
            this.initialArguments = savedInstanceState;

        if (this.initialArguments != null) {
            this.parentTabIndex =  this.initialArguments.getInt("parentTabIndex",0);
            if(isRestored){ //如果是重进入，就获取保存的值
                // When isRestored, initialArguments already is savedInstanceState and was checked
                // non-null above, so these reads cannot fail.
                currentTabIndex =savedInstanceState.getInt("tabIndex");
                parentTabIndex = savedInstanceState.getInt("parentTabIndex");
                // Restored only on re-entry; a fresh start gets its default from the data's
                // default index instead.
                defaultSelectIndex = this.initialArguments.getInt("defSelectTabIndex",0);
            }
                isFirstShow = !isRestored;
            if(getParentFragment()!=null) fragmentManager = getChildFragmentManager();
            else
                fragmentManager = getParentFragmentManager();
            // Without arguments no factory is built, and onViewCreated falls back to a plain
            // ViewModelProvider.
            viewModelFactory = new SavedStateViewModelFactory(appContext, this, this.initialArguments); //用于获取保存的数据信息
        } else {
            LogUtil.e("\u6ca1\u6709\u83b7\u53d6\u5230\u53c2\u6570");
            IntentRouter.toast(appContext, "\u9519\u8bef\uff1a\u6ca1\u6709\u83b7\u53d6\u5230\u8db3\u591f\u53c2\u6570");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super so that listeners, indices and the adapter are reset once the fragment
        // is gone.
        resetState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (viewPager != null) {
            // Drops the adapter so ViewPager2 no longer holds the page fragments once the view is
            // destroyed.
            viewPager.setAdapter(null); // 清理ViewPager2的Adapter
        }
        // Removes both observers registered with this view's lifecycle owner.
        pagerViewModel.getPagerDataLiveData().removeObservers(getViewLifecycleOwner()); // 移除观察者
        pagerViewModel.getTabDataLiveData().removeObservers(getViewLifecycleOwner());
    }

    /**
     * 保存数据
     *
     * @param outState 被保存的Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those that onCreate reads back on re-entry.
        outState.putInt("tabIndex",currentTabIndex); //保存位置fragment的索引
        outState.putInt("parentTabIndex",parentTabIndex); //保存父tab的索引
        outState.putInt("defSelectTabIndex",defaultSelectIndex); //保存default的位置
        super.onSaveInstanceState(outState);
    }


    private void observeTabData() {
        // 观察TabData的变化，更新UI
        pagerViewModel.getTabDataLiveData().observe(getViewLifecycleOwner(), new Observer<TabData>() {
            @Override
            public void onChanged(TabData data) {
                // Keeps the current page as the default while it is still in range. Example: 3
                // tabs with current item 4 gives 0.
                int currentPosition = viewPager.getCurrentItem();
                // 如果小于最大索引（这个时候给与当前的item），否则指向第一个
                if (currentPosition < data.getCount()) {
                    defaultSelectIndex = currentPosition;
                } else {
                    defaultSelectIndex = 0;
                }
                pagerAdapter.setData(data);
            }
        });
    }

    protected  void observeViewPagerData(){
        // 观察结果
        Observer observer = new Observer<TabData>() {
            @Override
            public void onChanged(@Nullable TabData data) {
                try {
                    if (data != null) {
                        // 更新 UI
                        int count = data.getCount();

                        // The order matters: the default index is set first, then the bar,
                        // TabData, adapter and mediator are rebuilt, and applyTabData reads the
                        // default last.
                        defaultSelectIndex = data.getDefaultIndex();
                        configureTabBar(count);
                        createTabData();
                        setupAdapter(count);
                        setupViewPager(data);
                        // 应用TabData设置 UI
                        applyTabData(data);
                    } else {
                        // Null data clears the indices and listeners, as on destroy.
                        resetState();
                        LogUtil.e("\u65e0\u6cd5ViewPager\u6570\u636e.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("\u5904\u7406ViewPager\u6570\u636e\u65f6\u53d1\u751f\u672a\u77e5\u9519\u8bef:" + e.getMessage());
                    // Any failure while rebuilding is logged and reported instead of crashing the
                    // fragment.
                    CrashReport.postCatchedException(e);
                }
            }
        };

        pagerViewModel.getPagerDataLiveData().observe(getViewLifecycleOwner(), observer);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 初始化ViewModel（需配合ViewModelProvider）
        pagerViewModel =  (viewModelFactory != null ? new ViewModelProvider(this, viewModelFactory) : new ViewModelProvider(this)).get(PagerViewModel.class);

        // Both observers are attached before loading so the first emission reaches them.
        observeViewPagerData();//观察数据变化

        observeTabData();//观察标签数据

        // 加载数据
        loadData2();
    }
    public  void saveTabState(Bundle bundle){
        // Saves each item's state and then the view model's state into the same Bundle.
        for(int i=0;i<tabData.getCount();i++){
            tabData.saveItemState(i,bundle);
        }
        pagerViewModel.saveState(bundle);
    }
    // 设置ViewPager
    protected void setupViewPager(TabData data) {
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        // Unregisters the callback from the previous emission so page changes are not handled
        // twice.
        if(pageChangeCallback!=null)
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Playback stops only when Main's floating video view is GONE; a visible floating
                // window keeps playing across page changes.
                if(getActivity() instanceof Main && ((Main) getActivity()).floatVideoView.getVisibility()==View.GONE){ //如果没有显示浮动的视频窗口，直接停止
                    try {
                        GSYVideoManager.instance().stop();
                        GSYVideoManager.releaseAllVideos();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                currentTabIndex =position;
            }
        };

        viewPager.registerOnPageChangeCallback(pageChangeCallback); // 注册新的监听器


        // Detaches the previous mediator so only the new one updates the tabs.
        if (tabLayoutMediator != null)
            tabLayoutMediator.detach();
        tabLayoutMediator = new TabLayoutMediator(topTabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Titles come from the data of this emission, captured by the strategy.
                tab.setText(data.getTabTitle(position));
            }
        });
        // attach needs the ViewPager2 to have an adapter, which setupAdapter sets before this
        // method runs.
        tabLayoutMediator.attach();


    }

    /**
     * 加载数据
     */
    protected void loadData2() {
        this.pagerViewModel.load();
    }

    /**
     * 配置TabBar
     *
     * @param count 标签数量
     */
    protected void configureTabBar(int count) {
        // 如果只有一项
        topTabLayout.setTabMode(MyTopTabLayout.MODE_FIXED);
        // The bar is set to GONE for few tabs, otherwise back to VISIBLE.
        if (count <= 1 && showTabBarWhenFew)
            topTabLayout.setVisibility(View.GONE);
        else
            topTabLayout.setVisibility(View.VISIBLE);
    }

    protected void setupAdapter(int count) {
        //如果显示所有的窗口
        if(this.appContext.isKeepAllPages()){
            // Keeps every page alive. A count of 0 is rejected by ViewPager2, and the resulting
            // exception is caught by the pager-data observer.
            viewPager.setOffscreenPageLimit(count);
        }
        // Leaves a 10 dp gap between pages while swiping.
        viewPager.setPageTransformer(new MarginPageTransformer(ImageUtils.dpToPx(getContext(),10)));
        // Built from the TabData that createTabData has just replaced.
        pagerAdapter = new TabPagerAdapter(this, tabData.getTabTitles(), tabData.getTabArgs());

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * 重置状态（用于重新加载或销毁时清理）
     */
    public void resetState() {
        // Empties the stored arguments so that stale values are not reused.
        if(initialArguments!=null)
            initialArguments.clear();
        if(tabData!=null)
            tabData.clear();

        parentTabIndex =0;
        defaultSelectIndex = 0;
        currentTabIndex=0;
        // A reset fragment treats its next data as a first display again.
        isFirstShow = true;
        // 取消ViewPager2的监听器
        if (pageChangeCallback != null && viewPager != null) {
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }

        // 重置TabLayoutMediator
        if (tabLayoutMediator != null) {
            tabLayoutMediator.detach(); //断开绑定关系
        }
        // Clears the adapter if one exists; the null data returns early.
        applyTabData(null);
    }
}
