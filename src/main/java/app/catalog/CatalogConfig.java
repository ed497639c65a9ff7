package app.catalog;

import app.model.ConfigNodeList;

/**
 * 侧栏菜单
 */
public class CatalogConfig extends ConfigNodeList<CatalogNode> {
}
