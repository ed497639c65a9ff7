/*
 * Hosts web pages as fragments in a back stack where each entry's name and fragment tag is the
 * page URL. onCreate reads the URL, thumb, title, post id, content model and menu flag from the
 * intent extras on a fresh start, or from saved state on a restore. It then runs loadArguments,
 * saveArguments and openInitialPage in that order. openInitialPage either keeps a fragment the
 * fragment manager restored or opens one through openUrl. Both paths register a lifecycle observer
 * that, on start, binds the page title to the head bar and installs the image long-press menu.
 * Back presses try the web view first, then pop the fragment stack, then finish the activity.
 */
package cn.melrenia.qjm.ui.base;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.article.ArticleData;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageUrlBuilder;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.compotent.webview.LollipopFixedWebView;
import cn.melrenia.qjm.ui.fragment.bottomsheet.WebHeaderMoreMenuFragment;
import cn.melrenia.qjm.ui.fragment.bottomsheet.WebPictureLongClickMenuFragment;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.engine.GlideException;

import java.io.File;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.request.target.Target;

/**
 * Subclasses choose the concrete web fragment through getWebFragmentClass and may override
 * loadArguments to change how the first page is opened.
 */
public abstract class BaseWebViewActivity extends BaseActivity {
    /**
     * Serves as the fragment tag and back-stack name of the first page, so lookups by this value
     * find that page's fragment.
     */
    protected String url;
    protected String thumb;
    protected String title;
    /**
     * Read from "post_id" with Bundle.getInt, so it is 0 when the key is absent.
     */
    protected int postId;
    /**
     * Holds only the most recently registered observer, and onDestroy removes that one.
     */
    protected LifecycleObserver lifecycleObserver;
    protected ArticleData.ArticleType contentModel = ArticleData.ArticleType.Article;
    /**
     * When false, bindHeadButtons hides the top-right menu button.
     */
    protected boolean showTopRightMenu = true;
    public ImageButton headMoreMenuButton;
    /**
     * Starts empty and is replaced in onCreate by the intent extras or the saved state; it is
     * passed as the arguments of new web fragments and of the image menu.
     */
    protected Bundle extras = new Bundle();

    private void onHeadMoreClick(View view) {
        showHeadMoreMenu();
    }

    // <editor-fold defaultstate="collapsed" desc="WebView操作">
    // <editor-fold defaultstate="collapsed" desc="打开Web页">

    /**
     * 打开指定的网页，或者标题
     *
     * @param url            网页地址
     * @param destroyScript  销毁执行
     * @param ignoreExisting 如果以前打开过，是否忽略已存在的？
     */
    public void openUrl(final String url, final String destroyScript, final boolean ignoreExisting) {
        // A null class means nothing is opened.
        Class fragmentClass = getWebFragmentClass();
        if (fragmentClass != null) {
            WebViewFragment currentFragment;
            // When true, a new fragment is always built from extras; when false, only an existing
            // fragment tagged with this URL is reused, and if none exists the method does nothing.
            if (ignoreExisting) {
                // 总是创建一个
                currentFragment = (WebViewFragment) BaseFragment.instantiateFragment(fragmentManager, this, fragmentClass, extras);
            } else {
                Fragment fragment = fragmentManager.findFragmentByTag(url);
                if (fragment instanceof WebViewFragment) {
                    currentFragment = (WebViewFragment) fragment;
                } else {
                    currentFragment = null;
                }
            }
            if (currentFragment != null) {
                // Overwrites the "url" argument so the fragment loads the requested address rather
                // than the one copied into extras.
                if (currentFragment.getArguments() != null) {
                    currentFragment.getArguments().putString("url", url);
                }
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                // A new observer is sent the lifecycle events it missed, so this runs at once if
                // the activity has already started, and again on every later start.
                lifecycleObserver = new LifecycleEventObserver() {
                    @Override
                    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                        if (event == Lifecycle.Event.ON_START) {
                            refreshTitle(false);
                            setupLongClickListener();
                        }
                    }
                };
                getLifecycle().addObserver(lifecycleObserver);

                // The fragment is added only once under the URL tag, and a detached fragment is
                // re-attached instead of being added again.
                if (!currentFragment.isAdded()) {
                    transaction.add(R.id.fragmentContent, currentFragment, url);
                }
                if (currentFragment.isDetached()) {
                    transaction.attach(currentFragment);
                }
                // The back-stack entry is named with the URL, which is what getCurrentWebFragment
                // reads to find the top page.
                transaction.addToBackStack(url);
                transaction.commit();
                // The commit is only scheduled at this point, so the script is set on the instance
                // before the transaction runs.
                currentFragment.setDestroyScript(destroyScript);
            }
        }
    }
    // </editor-fold>

    /**
     * 返回当前Fragment
     */
    public WebViewFragment getCurrentWebFragment() {
        // Takes the name of the newest back-stack entry; for entries named "a" then "b", the count
        // is 2 and index 1 gives "b". An empty stack leaves id null, and the lookup returns null.
        final int i = fragmentManager.getBackStackEntryCount();
        String id = null;
        if (i > 0) {
            id = fragmentManager.getBackStackEntryAt(i - 1).getName();
        }
        return findWebFragment(id);
    }

    /**
     * 返回WebFragment
     *
     * @param fragmentTag Fragment的Tag
     */
    public WebViewFragment findWebFragment(final String fragmentTag) {
        // A blank or null tag returns null without querying the fragment manager.
        if (!StringDateUtils.isBlankOrNull(fragmentTag)) {
            Fragment f = fragmentManager.findFragmentByTag(fragmentTag);
            if (f instanceof WebViewFragment) {
                return (WebViewFragment) f;
            }
        }
        return null;
    }
    // </editor-fold>

    /**
     * 获得顶部头标题
     *
     * @param clear 是否清理
     */
    protected void refreshTitle(final boolean clear) {
        final WebViewFragment currentFragment = getCurrentWebFragment();
        // Clearing only empties the text; it is used after a fragment is popped, before the next
        // page reports its title.
        if (clear) {
            windowTitleView.setText("");
        } else {
            if (currentFragment != null) {
                // Each call replaces the listener. A non-blank activity windowTitle always wins
                // over the page title, and a page title is written only when it differs from the
                // current text.
                currentFragment.setTitleListener(new WebViewFragment.TitleListener() {
                    @Override
                    public void onTitleChanged(String title) {
                        if (windowTitleView != null) {
                            if (!StringDateUtils.isBlankOrNull(windowTitle)) {
                                windowTitleView.setText(windowTitle);
                            } else if (!windowTitleView.getText().equals(title)) {
                                // 设置顶部
                                windowTitleView.setText(title);
                            }
                            // 一秒后，将焦点还给标题
                            windowTitleView.postDelayed(() -> requestTitleFocus(), 1000);
                        }
                    }

                    private void requestTitleFocus() {
                        try {
                            windowTitleView.requestFocus();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Must name a WebViewFragment subclass, because openUrl casts the instantiated fragment to
     * that type.
     */
    protected abstract Class getWebFragmentClass();

    /**
     * The base version ignores savedInstanceState and goes straight to saveArguments, which also
     * opens the first page.
     */
    protected void loadArguments(Bundle savedInstanceState) {
        saveArguments();
    }

    /**
     * 保存基本参数
     */
    protected void saveArguments() {
        // These values are copied into extras so that a fragment instantiated from extras receives
        // them; the title is stored under the lowercase key "windowtitle".
        extras.putString("url", url);
        extras.putString("windowtitle", windowTitle);
        extras.putString("thumb", thumb);
        openInitialPage();
    }

    /**
     * 打开初始化页
     */
    protected void openInitialPage() {
        // A fragment restored by the fragment manager is kept; only the start listener is bound again.
        if (findWebFragment(url) != null) {
            // Binds the same start listener that openUrl would bind, but opens no transaction, so
            // a restore never adds a second fragment for the same URL.
            lifecycleObserver = (LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_START) {
                    refreshTitle(false);
                    setupLongClickListener();
                }
            };
            getLifecycle().addObserver(lifecycleObserver);
            return;
        }
        // 打开初始化页
        openUrl(url, null, true);
    }

    public void showHeadMoreMenu() {
        Bundle args = new Bundle();
        // The menu always receives the first page's URL as its tag, not the URL of whichever
        // fragment is on top.
        args.putSerializable("fragmentTag", url);

        // Created through the fragment factory so that any custom factory set on the manager is
        // used.
        WebHeaderMoreMenuFragment menuFragment = (WebHeaderMoreMenuFragment) fragmentManager.getFragmentFactory().instantiate(getClassLoader(), WebHeaderMoreMenuFragment.class.getName());
        menuFragment.setArguments(args);
        menuFragment.show(fragmentManager, "web_head_more_menu");
    }

    // <editor-fold defaultstate="collapsed" desc="长按监听器">

    /**
     * 为WEB-VIEW设置监听器
     */
    protected void setupLongClickListener() {
        // Only the fragment tagged with the first page's URL is wired, and only when its refresh
        // is enabled and its view is a LollipopFixedWebView.
        final WebViewFragment fragment = findWebFragment(url);
        if (fragment != null && fragment.isRefreshEnabled()) {
            final WebView webView = fragment.getWebView();
            if (webView instanceof LollipopFixedWebView) {
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        WebView.HitTestResult result = webView.getHitTestResult();
                        // Only plain image hits open the menu; any other hit type falls through to
                        // return false.
                        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                            String extra = result.getExtra();

                            if (!StringDateUtils.isBlankOrNull(extra)) {
                                // 实例化底部菜单
                                extras.putString("img_url", extra);

                                WebPictureLongClickMenuFragment menuFragment = (WebPictureLongClickMenuFragment) fragmentManager.getFragmentFactory().instantiate(getClassLoader(), WebPictureLongClickMenuFragment.class.getName());
                                menuFragment.setArguments(extras);
                                menuFragment.show(fragmentManager, "web_image_bottom_dialog");

                                // 开始下载图片到大图资源中
                                String orgImageUrl = extra;
                                // Addresses on this host are rebuilt with ImageUrlBuilder using
                                // 480 and 0; all other addresses are downloaded as they are.
                                if (orgImageUrl.contains("media.example")) {
                                    // 站内图片需要重新构建地址
                                    orgImageUrl = new ImageUrlBuilder()
                                            .build(extra, 480, 0);
                                }
                                // downloadOnly fetches the image to a file with no view target,
                                // and submit starts the request. The file path, or null on
                                // failure, is posted to the menu's LiveData. postValue can be
                                // called from Glide's worker threads, and returning false leaves
                                // Glide's own result handling in place.
                                Glide.with(BaseWebViewActivity.this).downloadOnly().load(orgImageUrl).listener(new RequestListener<File>() {
                                    @Override
                                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                        menuFragment.getImageUrlData().postValue(resource.getAbsolutePath());
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                        menuFragment.getImageUrlData().postValue(null);
                                        return false;
                                    }
                                }).submit();
                            }
                        }
                        // The event is never consumed, so the web view's default long-press
                        // handling still runs after the menu is shown.
                        return false;
                    }
                });
            }
        }
    }
    // </editor-fold>

    @Override
    protected void applyTheme() {
        super.applyTheme();
        // The button exists only if bindHeadButtons found it. Theming both tints it and attaches
        // the click handler, so without theming the menu button does nothing when pressed.
        if (headMoreMenuButton != null) {
            headMoreMenuButton.setImageTintList(ColorStateList.valueOf(buttonTintColor));
            headMoreMenuButton.setOnClickListener(v -> onHeadMoreClick(v));
        }
    }

    /**
     * 是否启用主题？
     */
    @Override
    public boolean isThemeEnabled() {
        return themeSettings.isEnabled();
    }

    /**
     * 返回键监听事件
     */
    @Override
    public void onBackPressed() {
        WebViewFragment fragment = getCurrentWebFragment();
        try {
            // If web back handling is disabled, or no fragment or web view is found, the activity
            // finishes without popping any fragment.
            if (appContext.isWebBackEnabled() && fragment != null && fragment.getWebView() != null) {
                // A false return from the web view's key handling is taken to mean the page cannot
                // go back further.
                if (!fragment.getWebView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
                    // 网页无法后退时
                    if (fragmentManager.getBackStackEntryCount() > 1) {
                        super.onBackPressed();
                        refreshTitle(true);
                    } else {
                        finish();
                    }
                }
            } else {
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are used only on a fresh start. A restore replaces extras with the saved
        // state, which holds url, thumb, post id, content model, title and the menu flag.
        if (getIntent().getExtras() != null && savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else if (savedInstanceState != null) {
            extras = savedInstanceState;
        }
        postId = extras.getInt("post_id");
        // A missing or unknown value falls back to Article.
        contentModel = ArticleData.ArticleType.fromString(extras.getString("contentModel"), ArticleData.ArticleType.Article);
        url = extras.getString("url");
        thumb = extras.getString("thumb");
        title = extras.getString("title");
        // Defaults to true, so the menu is shown unless the flag is explicitly false.
        showTopRightMenu = extras.getBoolean("showTopRightMenu", true);
        // super.onCreate bound the head buttons before the flag was read.
        bindHeadButtons();

        // A blank URL shows a toast and stops here; no fragment is opened, and the activity stays
        // open.
        if (StringDateUtils.isBlankOrNull(url)) {
            IntentRouter.toast(appContext, "无效的打开地址");
            return;
        }
        loadArguments(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        extras.clear();
        extras = null;
        if (lifecycleObserver != null) {
            getLifecycle().removeObserver(lifecycleObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreate reads back on a restore. contentModel is saved as the
        // raw string from extras and parsed again through fromString.
        outState.putString("url", url);
        outState.putString("thumb", thumb);
        outState.putInt("post_id", postId);
        outState.putString("contentModel", extras.getString("contentModel"));
        outState.putString("title", title);
        outState.putBoolean("showTopRightMenu", showTopRightMenu);
        // The superclass call also saves fragment state, which is how openInitialPage later finds
        // a restored fragment under the URL tag.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void bindHeadButtons() {
        super.bindHeadButtons();

        headMoreMenuButton = findViewById(R.id.head_more_menu);
        // A missing view is skipped, so layouts without this button are tolerated.
        if (!showTopRightMenu && headMoreMenuButton != null) {
            headMoreMenuButton.setVisibility(View.GONE);
        }
    }
}
