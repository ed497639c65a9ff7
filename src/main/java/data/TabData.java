package data;

import android.os.Bundle;

import app.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import link.redirect.Redirect;

/**
 * ViewPager各页的数据：一个菜单节点的子节点，每个子节点一页
 */
public class TabData {
    private int id;
    private int defaultIndex;
    private final List<String> tabTitles = new ArrayList<>();
    private final List<Bundle> tabArgs = new ArrayList<>();

    public TabData() {
    }

    /**
     * Each page's args carry the child's redirect params, "fragment_class_name" (the redirect's
     * class), the child under "_object" and its id under "logicID".
     */
    public TabData(ConfigNode<?> node) {
        this.id = node.getId();
        List<? extends ConfigNode<?>> children = (List<? extends ConfigNode<?>>) node.getPictures();
        for (int i = 0; i < children.size(); i++) {
            ConfigNode<?> child = children.get(i);
            Redirect redirect = child.getMedia();
            Bundle args = redirect.toBundle();
            args.putString("fragment_class_name", redirect.getClassName());
            args.putSerializable("_object", child);
            args.putInt("logicID", child.getId());
            tabTitles.add(child.getTitle());
            tabArgs.add(args);
            if (child.isDefaultSelected()) {
                defaultIndex = i;
            }
        }
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return tabArgs.size();
    }

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public String getTabTitle(int index) {
        return tabTitles.get(index);
    }

    public List<String> getTabTitles() {
        return tabTitles;
    }

    public List<Bundle> getTabArgs() {
        return tabArgs;
    }

    /**
     * Adds the bundle's values to the page's stored args, so a page made later gets them.
     */
    public void saveItemState(int index, Bundle bundle) {
        tabArgs.get(index).putAll(bundle);
    }

    public void clear() {
        tabTitles.clear();
        tabArgs.clear();
    }
}
