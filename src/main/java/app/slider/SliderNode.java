package app.slider;

import app.model.ConfigNode;

/**
 * 主栏菜单项
 */
public class SliderNode extends ConfigNode<SliderNode> {
}
