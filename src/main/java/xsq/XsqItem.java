package xsq;

import app.model.ConfigNode;

/**
 * 县市区格子：名称及样式在 getNameHolder()，图标在 getIcon()，列数在 getExtra()(XsqSpanInfo)
 */
public class XsqItem extends ConfigNode<XsqItem> {
}
