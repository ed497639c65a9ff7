/*
 * Runs an activity whose content is switched by a bottom tab bar. onCreate chooses the starting
 * index from saved state or the launching Intent's "bottomIndex" extra, builds one Glide request
 * for tab icons, finds the tab layout and installs a single selection listener. It then registers
 * a lifecycle observer that selects the remembered tab whenever the activity is at least STARTED.
 * The listener adds, attaches or shows a fragment keyed by the selected tab's String tag, and
 * hides or detaches the one being left. selectedTabIndex and lastTabIndex are shared by the
 * listener, selectInitialTab and onSaveInstanceState. When the activity is a Main with small video
 * windows enabled, tab changes also send local broadcasts that show or hide a small video window.
 */
package cn.melrenia.qjm.ui.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.compotent.MyBottomTabLayout;
import cn.melrenia.qjm.ui.Main;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.tencent.bugly.crashreport.CrashReport;

import app.model.SelectableImage;
import app.model.TagItem;

import org.xutils.common.util.LogUtil;

/**
 * 底部的tab集合的activity基类
 */
public abstract class BaseTabActivity extends BaseActivity{
    /**
     * Starts at -1, meaning nothing chosen yet. onCreate sets it and so does each non-placeholder
     * selection, and onSaveInstanceState stores it under "bottomIndex".
     */
    protected int selectedTabIndex = -1; //当前选择的索引
    /**
     * The index selectInitialTab aims for. Only the saved-state branch of onCreate and the tab
     * listener change it, so a fresh start targets tab 0 whatever the Intent asked for.
     */
    protected int lastTabIndex=0; //上一次tab的选择

    /**
     * Null until initBottomTab runs and set back to null in onDestroy, which is why the listener
     * and selectInitialTab check it.
     */
    protected MyBottomTabLayout bottomTabLayout; //底部tab

    /**
     * Built once in onCreate and reused by createTabView for every icon. Its listener assumes each
     * target wraps an ImageView, which holds for the into(ImageView) call there.
     */
    private RequestBuilder<BitmapDrawable> glideRequest; // glide图片加载请求(用于加载底部tab的图片)

    /**
     * Kept so that a repeat registration or onDestroy can remove exactly this observer.
     */
    private LifecycleObserver lifecycleObserver;

    /**
     * Obtained only in onCreate when the activity is a Main and smallVideoWindowEnabled is true;
     * otherwise it stays null and no show or hide broadcast is ever sent.
     */
    protected LocalBroadcastManager localBroadcastManager;
    /**
     * Every small-window broadcast uses this action, and one of the two categories below marks it
     * as show or hide.
     */
    protected static String SMALL_VIDEO_WINDOW_ACTION="smallVideoWindow";
    protected static String SMALL_VIDEO_SHOW_CATEGORY="smallVideoWindow_show";
    protected static String SMALL_VIDEO_HIDDEN_CATEGORY="smallVideoWindow_hidden";
    /**
     * Set by subclasses if at all; onDestroy unregisters it only when both it and
     * localBroadcastManager are non-null.
     */
    protected BroadcastReceiver smallVideoReceiver;
    /**
     * Checked in onCreate and again on every tab selection. Turning it off later stops the
     * broadcasts, but turning it on after onCreate sends none because the manager was never
     * obtained.
     */
    protected boolean smallVideoWindowEnabled = true;

    /**
     * 获取tabbar 控件的id
     */
    @IdRes
    protected int getTabLayoutId() {
        // Subclasses may return another id, but initBottomTab casts the view it finds to
        // MyBottomTabLayout.
        return R.id.tabhost;
    }

    /**
     * Selects lastTabIndex unless that tab is already selected, and does nothing when the layout
     * is missing or empty. Example: lastTabIndex 3 with 2 tabs gives target 3; that differs from
     * the selected tab and 2 <= 3, so lastTabIndex becomes 0 and tab 0 is selected. The comparison
     * uses the target from before this reset, so if tab 0 was already selected it is selected
     * again, which only reaches the empty onTabReselected.
     */
    public void selectInitialTab() {
        // 只有当前选中tab与目标tab不同时才切换
        if (bottomTabLayout != null && bottomTabLayout.getTabCount() > 0) {
            // Clamps a negative index to 0 so it can be compared with the selected position.
            int targetTabIndex = Math.max(lastTabIndex, 0);
            if (bottomTabLayout.getSelectedTabPosition() != targetTabIndex) {
                if(bottomTabLayout.getTabCount()<=lastTabIndex){ //如果tab的数量小于等于上一次索引，则切换到第一个tab
                    lastTabIndex=0;
                }
                TabLayout.Tab tab =  bottomTabLayout.getTabAt(Math.max(lastTabIndex, 0));
                if(tab!=null){
                    // This fires the listener's onTabSelected, which shows the fragment and
                    // updates both index fields.
                    tab.select();
                }else{
                    // Logs the case, reports a caught exception and shows a toast for 4000 ms; no
                    // tab gets selected.
                    LogUtil.e("\u5e95\u90e8tab\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6267\u884c\u521d\u59cb\u5316\u64cd\u4f5c");
                    CrashReport.postCatchedException(new RuntimeException("\u5e95\u90e8tab\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6267\u884c\u521d\u59cb\u5316\u64cd\u4f5c"));
                    IntentRouter.toastWithDuration(appContext, "\u53d1\u751f\u672a\u77e5\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u542f\u52a8App,\u5982\u679c\u65e0\u6cd5\u89e3\u51b3\uff0c\u8bf7\u5230\u5546\u5e97\u91cd\u65b0\u5b89\u88c5", 4000);
                }

            }
        }

    }

    /**
     * 注册生命周期观察者
     */
    private void registerLifecycleObserver() {
        // Removes an earlier observer first, so calling this again never leaves two observers
        // selecting tabs.
        if (lifecycleObserver != null) {
            getLifecycle().removeObserver(lifecycleObserver);
            lifecycleObserver = null;
        }
        lifecycleObserver = new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
                // ON_START, ON_RESUME and ON_PAUSE all have a target state of at least STARTED, so
                // this runs several times per visible cycle. Each run after the first returns
                // early because the target tab is already selected.
                if (event.getTargetState().isAtLeast(Lifecycle.State.STARTED)) {
                    selectInitialTab();
                }
            }
        };
        // Added after initBottomTab, so bottomTabLayout already exists when the first qualifying
        // event arrives.
        getLifecycle().addObserver(lifecycleObserver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The only place the broadcast manager is obtained, so the manager's presence later stands
        // for this check having passed.
        if(this instanceof Main && smallVideoWindowEnabled){
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }


        // 优先使用保存的状态
        if (hasSavedState) {
            // Reads back the key written by onSaveInstanceState. lastTabIndex clamps -1 to 0, so
            // if state was saved before any selection the first tab is restored.
            selectedTabIndex = savedInstanceState.getInt("bottomIndex");
            lastTabIndex = Math.max(selectedTabIndex, 0);
        } else {
            // 从Intent获取
            try {
                // Negative extras are clamped to 0 and a missing extra gives 0. Only
                // selectedTabIndex changes here, not lastTabIndex.
                selectedTabIndex = Math.max(getIntent().getIntExtra("bottomIndex", 0), 0);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        if (glideRequest == null) {
            glideRequest = Glide.with(this)
                    .as(BitmapDrawable.class)
                    .error(R.drawable.error)
                    .listener(new RequestListener<BitmapDrawable>() {
                        @Override
                        public boolean onResourceReady(BitmapDrawable resource, Object model, Target<BitmapDrawable> target, DataSource dataSource, boolean isFirstResource) {

                            ((ImageView)((ImageViewTarget)target).getView()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            // Returning false in both callbacks lets Glide still place the
                            // drawable (or the error drawable) into the view; the callbacks only
                            // switch the view's layer type.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<BitmapDrawable> target, boolean isFirstResource) {
                            ((ImageView)((ImageViewTarget)target).getView()).setLayerType(View.LAYER_TYPE_NONE, null);
                            return false;
                        }
                    });
        }

        // The layout and its listener must exist before the observer below can call
        // selectInitialTab.
        initBottomTab();
        registerLifecycleObserver();
    }

    @Override
    protected  void onDestroy(){
        // Teardown removes the observer, unregisters the receiver, then clears the tab listeners.
        // A NullPointerException from a missing layout is swallowed so the rest of onDestroy is
        // not interrupted.
        super.onDestroy();
        if (lifecycleObserver != null) {
            getLifecycle().removeObserver(lifecycleObserver);
        }

        if(this.localBroadcastManager!=null && this.smallVideoReceiver!=null){
            this.localBroadcastManager.unregisterReceiver(smallVideoReceiver);
        }

        try {
            bottomTabLayout.clearOnTabSelectedListeners();
            bottomTabLayout = null;
            glideRequest = null;

        }catch (NullPointerException e){

        }
    }
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Written before super so that the key is part of the Bundle the framework saves; onCreate
        // reads the same key.
        outState.putInt("bottomIndex", selectedTabIndex);
        super.onSaveInstanceState(outState);
    }
    /**
     * 创建底部Tab
     */

    private void initBottomTab() {
        // Throws ClassCastException if the id names another view type; a missing view gives null
        // and fails on the next line.
        bottomTabLayout = (MyBottomTabLayout) findViewById(getTabLayoutId());
        bottomTabLayout.setTabMode(MyBottomTabLayout.MODE_FIXED);
        setupTabListener();
    }


    private void setupTabListener() {
        // Keeps a handle to the activity for the Main check and the class loader inside the
        // anonymous listener.
        final BaseTabActivity that = this;
        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Reports the unexpected null, including whether state was restored, and skips the
                // switch.
                if(bottomTabLayout==null || tab==null){
                    CrashReport.postCatchedException(new RuntimeException("\u6355\u83b7\u5230\u4e0d\u5e94\u8be5\u51fa\u73b0\u7684NullPoint bottombar:" + bottomTabLayout+ " ,tab:"+tab+",isRenter: "+hasSavedState));
                    return;
                }
                // Every selection releases all videos, placeholder tabs included.
                GSYVideoManager.releaseAllVideos();
                if (that instanceof Main && smallVideoWindowEnabled) {
                    // Tab 0 shows the small window and any other tab hides it.
                    if (tab.getPosition() == 0 && localBroadcastManager != null) { //如果是第0个，则显示小窗
                        localBroadcastManager.sendBroadcast(new Intent(SMALL_VIDEO_WINDOW_ACTION).addCategory(SMALL_VIDEO_SHOW_CATEGORY));
                    } else if (localBroadcastManager != null) {//如果是除了第0个，则隐藏
                        localBroadcastManager.sendBroadcast(new Intent(SMALL_VIDEO_WINDOW_ACTION).addCategory(SMALL_VIDEO_HIDDEN_CATEGORY));
                    }
                }
                // A null tag becomes "", which is the key used to look the fragment up and to add
                // it.
                String tag = tab.getTag() == null ? "" : (String) tab.getTag();

                // Placeholder tabs get no fragment and leave both indices pointing at the last
                // real tab.
                if (!bottomTabLayout.isPlaceholderTab((String) tab.getTag())) {
                    FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment == null) {
                        // The class and arguments come from the layout's current tab rather than
                        // from the tab parameter.
                        fragment = fragmentManager.getFragmentFactory().instantiate(that.getClassLoader(), bottomTabLayout.getCurrentTabFragmentClassName().getName());
                        fragment.setArguments(bottomTabLayout.getCurrentTabFragmentClassArg());
                        // Adds the fragment to the getContentViewId container under the tag, so
                        // later selections find it instead of creating another.
                        fragTransaction.add(getContentViewId(), fragment, tag);
                        try {
                            // commit throws IllegalStateException after state has been saved. The
                            // exception is logged and swallowed, so in that case the fragment is
                            // not added.
                            fragTransaction.commit();

                        }catch (IllegalStateException e){
                            e.printStackTrace();
                            LogUtil.e("\u63d0\u4ea4fragment\u4e8b\u52a1\u51fa\u9519\u4e86\uff0c\u662f\u5426\u91cd\u8fdb\u5165?"+hasSavedState+","+e.getMessage());
                        }
                    } else {
                        // Reverses whatever onTabUnselected did: a detached fragment is attached
                        // and a hidden one is shown.
                        if(fragment.isDetached()) fragTransaction.attach(fragment);
                        if(fragment.isHidden()) fragTransaction.show(fragment);
                        try {
                            fragTransaction.commit();
                        }catch (IllegalStateException e){
                            e.printStackTrace();
                            LogUtil.e("\u63d0\u4ea4fragment\u4e8b\u52a1\u51fa\u9519\u4e86\uff0c\u662f\u5426\u91cd\u8fdb\u5165?"+hasSavedState+","+e.getMessage());
                        }
                    }

                    // Updated even if the commit above failed, so a later save records this tab.
                    selectedTabIndex = tab.getPosition();
                    lastTabIndex = selectedTabIndex;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unlike onTabSelected, an empty tag is also rejected here, so an untagged tab's
                // fragment is never hidden or detached.
                if(bottomTabLayout==null || tab==null || tab.getTag()==null || tab.getTag().equals("")){
                    CrashReport.postCatchedException(new RuntimeException("\u6355\u83b7\u5230\u4e0d\u5e94\u8be5\u51fa\u73b0\u7684NullPoint bottombar:"+bottomTabLayout+",tab:"+tab+",isRenter: "+hasSavedState));
                    return ;
                }
                String key = (String) tab.getTag();
                if (!bottomTabLayout.isPlaceholderTab((String) tab.getTag())) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment fragment = fragmentManager.findFragmentByTag(key);
                    if (fragment != null) {
                        // Keeping all pages hides the fragment and keeps its view. Otherwise
                        // detach drops the view but leaves the fragment in the manager, so
                        // findFragmentByTag still finds it on reselection.
                        if(that.appContext.isKeepAllPages()) {
                            fragmentTransaction.hide(fragment);
                        }else{
                            fragmentTransaction.detach(fragment);
                        }
                        try{
                            fragmentTransaction.commit();
                        }catch (IllegalStateException e){
                            LogUtil.e("\u63d0\u4ea4fragment\u4e8b\u52a1\u51fa\u9519\u4e86\uff0c\u662f\u5426\u91cd\u8fdb\u5165?" + hasSavedState+","+e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        // Clearing first keeps exactly one listener even when setup runs more than once.
        bottomTabLayout.clearOnTabSelectedListeners();
        bottomTabLayout.addOnTabSelectedListener(listener);
    }

    /**
     * 创建选项卡View
     */
    protected View createTabView(TagItem tabItem, SelectableImage selectableImage) {
        // 0 uses the text-and-image layout. 1 uses the image-only layout and is also chosen when
        // tabItem is null.
        int type = tabItem != null && tabItem.isDisplay() ? 0 : 1;
        View view = null;
        if (type == 0) {
            view = getLayoutInflater().inflate(R.layout.main_footerbar_item, null);
        } else {
            view = getLayoutInflater().inflate(R.layout.main_footerbar_image_item, null);
        }
        ImageView tabImg = view.findViewById(R.id.tab_img);
        TextView tabTxt = view.findViewById(R.id.tab_txt);



        // Each color falls back in turn: item text colors fall back to resource colors, and image
        // colors fall back to the text colors. Example: with no SelectableImage colors, the icon
        // tints match the text.
        String selectedTxtColor = tabItem != null && !StringDateUtils.isBlankOrNull(tabItem.getSelected()) ? tabItem.getSelected() : getString(R.color.colorPrimary);
        String normalTxtColor = tabItem != null && !StringDateUtils.isBlankOrNull(tabItem.getNormal()) ? tabItem.getNormal() : getString(R.color.normal_dark_text_color);
        String selectedImgColor = selectableImage != null && !StringDateUtils.isBlankOrNull(selectableImage.getSelectedColor()) ? selectableImage.getSelectedColor() : selectedTxtColor;
        String normalImgColor = selectableImage != null && !StringDateUtils.isBlankOrNull(selectableImage.getNormalColor()) ? selectableImage.getNormalColor() : normalTxtColor;

        // parseColor throws IllegalArgumentException for a string it cannot parse, and nothing
        // here catches it.
        int from = Color.parseColor(selectedTxtColor);
        int to = Color.parseColor(selectedImgColor);
        int normal = Color.parseColor(normalTxtColor);
        int normalImgColor2 = Color.parseColor(normalImgColor);
        // Only the selected colors go through adjustThemeColor; the normal colors are used as
        // parsed.
        int selectedTxtColor2 =appContext.adjustThemeColor(from);
        int selectedImgColor2 =appContext.adjustThemeColor(to);

        // 需要时强制使用主色
        if(appContext.isForcePrimaryColor()){
            // Overrides both selected colors, including any that came from the item or the image.
            selectedTxtColor2 = getResources().getColor(R.color.colorPrimary);
            selectedImgColor2 = selectedTxtColor2;
        }

        // The first matching state set wins and the empty set matches everything. Selected must
        // therefore come first, or the normal color would always apply.
        int[][] state = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int[] colorArray = new int[]{
                selectedTxtColor2,
                normal
        };

        tabTxt.setTextColor(new ColorStateList(state, colorArray));  //底部导航文字颜色
        int[] imgColorArray = new int[]{
                selectedImgColor2,
                normalImgColor2
        };
        tabImg.setImageTintList(new ColorStateList(state, imgColorArray)); //底部导航图片颜色

        // The tint list above also applies to the loaded icon. With no normal image the icon is
        // hidden and only the text shows.
        if (selectableImage != null && !StringDateUtils.isBlankOrNull(selectableImage.getNormalImage())) {
            tabImg.setVisibility(View.VISIBLE);
            glideRequest.load(selectableImage.getNormalImage()).into(tabImg);
        } else
            tabImg.setVisibility(View.GONE);
        tabImg.setTag(selectableImage); //设置tag
        // type 0 implies tabItem is non-null, so getShortText cannot be called on null.
        tabTxt.setText(type == 0 ? tabItem.getShortText() : "");
        tabTxt.setTag(tabItem); //设置tag
        return view;
    }
    @IdRes
    protected int getContentViewId(){
        // The container that onTabSelected adds tab fragments into.
        return R.id.realcontent;
    }
}
