/*
 * Supplies a shared base for fragments, plus static helpers that find a fragment by tag or create
 * one through the FragmentFactory and add or attach it in a transaction. The root view is inflated
 * once and reused across view recreations until onDestroy clears it; initViews and
 * setupWindowTitle run on each creation. Observers are created lazily in onCreateView, registered
 * against the view lifecycle in onViewCreated and removed in onDestroyView. The host must be a
 * BaseActivity, whose theme flag and status bar color are copied on attach.
 */
package cn.melrenia.qjm.ui.base;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import app.ads.Ad;

import app.common.PreferenceStore;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.fragment.IndexFragment;

import java.util.List;

import org.xutils.x;

import login.LoginResult;

public abstract class BaseFragment extends Fragment {

    /**
     * True when onCreate received a saved state, meaning the fragment is being restored.
     */
    protected boolean isRestored = false;

    protected AppContext appContext;

    protected View rootView;

    protected PreferenceStore globalConfig;

    protected int sdkVersion = Build.VERSION.SDK_INT;

    protected Observer<List<Ad>> listObserver;

    protected Observer<LoginResult> infoObserver;

    /**
     * Copied from the host BaseActivity on attach.
     */
    protected int statusBarColor;

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Reuses a fragment found by tag and otherwise creates one with args; args are not applied to
     * a reused fragment. The fragment is added only if not yet added and attached if detached.
     * commitNow cannot be combined with addToBackStack, so back-stack entries use the asynchronous
     * commit, and the returned fragment may not be added yet.
     */
    public static <FRAGMENT extends Fragment> FRAGMENT attachFragment(@NonNull Context activity,
                                                                      @NonNull FragmentManager fragmentManager,
                                                                      @NonNull Class<FRAGMENT> aClass,
                                                                      String tag,
                                                                      @IdRes int container,
                                                                      Bundle args,
                                                                      boolean addBackToStack) {
        Fragment oldFragmnet = fragmentManager.findFragmentByTag(tag);
        if (oldFragmnet == null) {
            oldFragmnet = instantiateFragment(fragmentManager, activity, aClass, args);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!oldFragmnet.isAdded()) {
            transaction.add(container, oldFragmnet, tag);
        }
        if (oldFragmnet.isDetached()) {
            transaction.attach(oldFragmnet);
        }
        if (addBackToStack) {
            transaction.addToBackStack(tag);
            transaction.commit();
        } else {
            transaction.commitNow(); //不入回退栈
        }

        return (FRAGMENT) oldFragmnet;
    }

    /**
     * Same flow as attachFragment but takes the class by name; a blank name falls back to
     * IndexFragment.
     */
    public static <FRAGMENT extends Fragment> FRAGMENT attachFragmentByName(@NonNull Context activity,
                                                                            @NonNull FragmentManager fragmentManager,
                                                                            @NonNull String className,
                                                                            String tag,
                                                                            @IdRes int container,
                                                                            Bundle args,
                                                                            boolean addBackToStack) {
        Fragment oldFragmnet = fragmentManager.findFragmentByTag(tag);
        if (oldFragmnet == null) {
            oldFragmnet = instantiateFragmentByName(fragmentManager, activity, className, args);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!oldFragmnet.isAdded()) {
            transaction.add(container, oldFragmnet, tag);
        }
        if (oldFragmnet.isDetached()) {
            transaction.attach(oldFragmnet);
        }
        if (addBackToStack) {
            transaction.addToBackStack(tag);
            transaction.commit();
        } else {
            transaction.commitNow(); //不入回退栈
        }

        return (FRAGMENT) oldFragmnet;
    }

    private void inflateView(LayoutInflater inflater,
                             @NonNull ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A surviving root view is removed from its old parent so it can be returned again from
        // onCreateView without the view-already-has-a-parent error.
        if (rootView != null) {
            View parent = (View) rootView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } else {
            // Inflated without attaching, because the fragment manager adds it to the container;
            // xUtils injection runs only on this first inflation.
            rootView = inflater.inflate(getLayoutId(), container, false);
            x.view().inject(this, rootView);
        }

        initViews(savedInstanceState);
        setupWindowTitle(savedInstanceState);
    }

    /**
     * 实例化fragment
     *
     */
    public static <T extends Fragment> T instantiateFragment(FragmentManager fm,
                                                             Context context,
                                                             Class<T> clazz,
                                                             Bundle params) {
        // A null class falls back to IndexFragment.
        if (clazz == null) {
            clazz = (Class<T>) IndexFragment.class;
        }
        return instantiateFragmentByName(fm, context, clazz.getName(), params);
    }

    /**
     * 实例化fragment
     *
     */
    public static <T extends Fragment> T instantiateFragmentByName(FragmentManager fm,
                                                                   Context context,
                                                                   String clazz,
                                                                   Bundle params) {
        if(StringDateUtils.isBlankOrNull(clazz)) {
            clazz = IndexFragment.class.getName();
        }
        // Created through the manager's FragmentFactory with the context's class loader, then
        // given params as its arguments.
        Fragment fragment = fm.getFragmentFactory().instantiate(context.getClassLoader(), clazz);
        fragment.setArguments(params);
        return (T) fragment;
    }

    protected boolean needsInfoObserver() {
        return false;
    }

    protected boolean needsListObserver() {
        return false;
    }

    /**
     * When true, onResume calls refresh instead of loadData.
     */
    public boolean isRefreshOnResume() {
        return false;
    }

    protected boolean isTabFragment = false;

    protected void checkSwitcherTab() {
        isTabFragment = false;
        String tag = getTag();
        if (!StringDateUtils.isBlankOrNull(tag)) {
            // FragmentPagerAdapter tags its pages "android:switcher:<id>:<position>", so such a
            // tag marks a pager tab page; this runs from onCreate, once the tag is set.
            if (tag.contains("android:switcher")) {
                isTabFragment = true;
            }
        }
    }

    protected void initViews(@Nullable Bundle savedInstanceState) {

    }

    public void refresh() {

    }
    protected String windowTitle;
    protected TextView titleView;
    protected void setupWindowTitle(Bundle savedInstanceState) {
        // Arguments win whenever they exist, even without the key, so the saved bundle is read
        // only by a fragment with no arguments; this needs rootView, which inflateView sets first.
        Bundle args = getArguments();
        if (args == null) {
            args = savedInstanceState;
        }
        if (args != null && args.containsKey("windowtitle")) {
            titleView = this.rootView.findViewById(R.id.windowTitle);
            this.windowTitle = args.getString("windowtitle", "");
            if (!StringDateUtils.isBlankOrNull(windowTitle) && titleView != null) {
                titleView.setText(this.windowTitle);
            }
        }
    }

    protected void onListLoaded(List<Ad> menus) {

    }

    protected void onInfoChanged(LoginResult loginResult) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both onAttach overloads copy the host's theme flag and status bar color; the host must
        // be a BaseActivity or the cast throws.
        themeEnabled = ((BaseActivity)requireActivity()).isThemeEnabled();
        statusBarColor = ((BaseActivity)requireActivity()).statusBarColor;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isRestored = savedInstanceState != null;
        checkSwitcherTab();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        inflateView(inflater, container, savedInstanceState);
        if (needsListObserver()) {
            createInfoObserver();
        }
        if (needsInfoObserver()) {
            createListObserver();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the root view here makes the next view creation inflate a fresh layout; between
        // onDestroyView and this point it is kept for reuse.
        this.rootView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes every observer bound to the view lifecycle for both LiveData sources, including
        // any a subclass added.
        appContext.getLoginUserLiveData().removeObservers(getViewLifecycleOwner());
        appContext.getMenuListLiveData().removeObservers(getViewLifecycleOwner());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so loadData and refresh must tolerate repeated calls.
        if (isRefreshOnResume()) {
            refresh();
        } else {
            loadData();
        }
    }

    public void loadData() {

    }

    //**********************************************************************************************
    // 由于视图生命周期回调函数，整合至此
    //**********************************************************************************************
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view lifecycle owner exists only once the view is created, so these observers end
        // with the view rather than with the fragment.
        if (needsListObserver()) {
            appContext.getLoginUserLiveData().observe(getViewLifecycleOwner(), infoObserver);
        }
        if (needsInfoObserver()) {
            appContext.getMenuListLiveData().observe(getViewLifecycleOwner(), listObserver);
        }
    }

    protected void createListObserver() {
        // Created once and kept, so re-observing after a view recreation reuses the same instance.
        if (this.listObserver == null) {
            this.listObserver = new Observer<List<Ad>>() {
                @Override
                public void onChanged(List<Ad> categories) {
                    onListLoaded(categories);
                }
            };
        }
    }

    protected void createInfoObserver() {
        if (this.infoObserver == null) {
            this.infoObserver = new Observer<LoginResult>() {
                @Override
                public void onChanged(LoginResult loginResult) {
                    onInfoChanged(loginResult);
                }
            };
        }
    }

    protected boolean themeEnabled = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The singletons are fetched before any view code needs them; the null checks keep values
        // a subclass set earlier.
        if (appContext == null) {
            appContext = AppContext.getInstance();
        }

        if (globalConfig == null) {
            globalConfig = PreferenceStore.getInstance();
        }
        themeEnabled = ((BaseActivity)requireActivity()).isThemeEnabled();
        statusBarColor = ((BaseActivity)requireActivity()).statusBarColor;
    }
}
