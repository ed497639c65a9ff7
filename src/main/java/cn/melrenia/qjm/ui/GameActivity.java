/*
 * Shows the game list in fragmentContent under a fixed tag. showFragment reuses a fragment already
 * registered with that tag, such as one restored after recreation, or otherwise creates
 * GameListFragment with the intent extras, then adds it if not added and reattaches it if
 * detached, all in one committed transaction.
 */
package cn.melrenia.qjm.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.ui.base.BaseActivity;
import cn.melrenia.qjm.ui.base.BaseFragment;
import cn.melrenia.qjm.ui.fragment.game.GameListFragment;

/**
 * Game
 * <p>
 */
public class GameActivity extends BaseActivity {

    @Override
    public boolean isThemeEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.game_list_main;
    }

    public void showFragment(String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // An existing fragment under this tag must be a BaseFragment, or the cast throws
        // ClassCastException.
        fragment = (BaseFragment) (fragment == null
                ? BaseFragment.instantiateFragment(fragmentManager, this, GameListFragment.class, getIntent().getExtras())
                : fragment);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (!fragment.isAdded()) {
            ft.add(R.id.fragmentContent, fragment, tag);
        }
        if (fragment.isDetached()) {
            ft.attach(fragment);
        }
        ft.commit();
    }

    protected void init() {
        String tag = "game_list_fragment";
        showFragment(tag);
    }

}
