package app.slider;

import app.model.ConfigNodeList;

/**
 * 主栏(底部Tab)菜单
 */
public class SliderConfig extends ConfigNodeList<SliderNode> {
}
