/*
 * Wraps the menu nodes behind the bottom tabs. It answers per-index queries for title, icon, name,
 * redirect and argument bundle by reading the node at that index.
 */
package tab;

import android.os.Bundle;

import app.model.ConfigNode;
import app.model.SelectableImage;
import app.model.TagItem;

import java.util.ArrayList;
import java.util.List;

import link.redirect.Redirect;

/**
 * 底栏Tab的数据，每一项对应一个菜单节点
 */
public class TabData {
    private final List<ConfigNode<?>> items = new ArrayList<>();

    public TabData(List<ConfigNode<?>> items) {
        // Copies the list, so later changes to the caller's list do not alter the tabs.
        this.items.addAll(items);
    }

    public int getTabCount() {
        return items.size();
    }

    /**
     * The first default-selected node, or 0 when none is marked.
     */
    public int getSelectedIndex() {
        // For example, with nodes A, B and C and only C marked, 2 is returned; with both B and C
        // marked, 1 is returned.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isDefaultSelected()) {
                return i;
            }
        }
        return 0;
    }

    public TagItem getTitleAt(int index) {
        return items.get(index).getNameHolder();
    }

    public SelectableImage getIconAt(int index) {
        return items.get(index).getIcon();
    }

    public String getNameAt(int index) {
        return items.get(index).getTitle();
    }

    public Redirect getRedirectAt(int index) {
        return items.get(index).getMedia();
    }

    /**
     * The redirect's params plus the node itself under "_object" and its id under "logicID".
     */
    public Bundle getArgumentsAt(int index) {
        ConfigNode<?> node = items.get(index);
        // The redirect's params form the base, and the two extra keys are written afterwards, so
        // they replace any params with the same names.
        Bundle args = node.getMedia().toBundle();
        args.putSerializable("_object", node);
        args.putInt("logicID", node.getId());
        return args;
    }
}
