/*
 * Holds a parsed region grid config, which is the inherited item list plus the column count
 * (default 4) and the inner and edge spacing.
 */
package xsq;

import app.model.ConfigNodeList;

/**
 * 县市区配置：格子列表及网格的列数、间距
 */
public class XsqConfig extends ConfigNodeList<XsqItem> {
    int spanCount = 4;
    int spacing;
    int edgeSpacing;

    public int getSpanCount() {
        return spanCount;
    }

    public int getSpacing() {
        return spacing;
    }

    public int getEdgeSpacing() {
        return edgeSpacing;
    }
}
