/*
 * Supplies ViewPager2 pages from a list of argument bundles, one per page, and builds each page
 * fragment from the class name in its bundle. Item ids carry a generation counter above the
 * position. Replacing the tabs through setData therefore makes every old id unknown, so the pager
 * drops the old fragments instead of reusing them.
 */
package adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import cn.melrenia.qjm.ui.base.BaseFragment;

import data.TabData;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a tabbed view pager (the tab layout shows the titles). Each tab's arguments name the
 * fragment class of its page under "fragment_class_name" (IndexFragment when blank) and are
 * passed to that fragment.
 */
public class TabPagerAdapter extends FragmentStateAdapter {
    private final Fragment host;
    private final List<Bundle> args = new ArrayList<>();
    private long generation;

    public TabPagerAdapter(@NonNull Fragment host, List<String> titles, List<Bundle> args) {
        super(host);
        this.host = host;
        this.args.addAll(args);
    }

    public void setData(TabData data) {
        args.clear();
        args.addAll(data.getTabArgs());
        generation++;
        notifyDataSetChanged();
    }

    public void setupTabs(TabData data) {
        setData(data);
    }

    public void clearData() {
        args.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Bundle pageArgs = args.get(position);
        return BaseFragment.instantiateFragmentByName(host.getChildFragmentManager(), host.requireContext(),
                pageArgs.getString("fragment_class_name"), pageArgs);
    }

    @Override
    public int getItemCount() {
        return args.size();
    }

    @Override
    public long getItemId(int position) {
        // The generation goes in the high 32 bits and the position in the low 32. For example,
        // generation 2 and position 3 give 0x2_00000003.
        return (generation << 32) | position;
    }

    @Override
    public boolean containsItem(long itemId) {
        // An id is current only if its generation matches and its position is still inside the
        // list. After setData bumps the generation from 1 to 2, id 0x1_00000000 is rejected.
        return (itemId >>> 32) == generation && (itemId & 0xFFFFFFFFL) < args.size();
    }
}
