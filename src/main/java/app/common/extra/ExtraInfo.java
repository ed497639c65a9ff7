package app.common.extra;

import app.model.BaseModel;

/**
 * 内容项附带的扩展信息，具体内容由子类定义
 */
public class ExtraInfo extends BaseModel {
}
