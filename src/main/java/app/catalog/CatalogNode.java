package app.catalog;

import app.model.ConfigNode;
import app.model.LoadState;

/**
 * 侧栏菜单项，子项在 getPictures() 中
 */
public class CatalogNode extends ConfigNode<CatalogNode> {

    /**
     * 1 for a top-level item, one more for each parent above it.
     */
    public int getLevel() {
        return parent == null ? 1 : ((CatalogNode) parent).getLevel() + 1;
    }

    /**
     * Items whose state is error or outdate are shown disabled.
     */
    public boolean isEnabled() {
        return getState() == LoadState.Normal;
    }

    /**
     * Sticky items sit at the bottom of the drawer; marked by the redirect param sticky-1.
     */
    public boolean isSticky() {
        return "1".equals(getMedia().getParam("sticky"));
    }
}
