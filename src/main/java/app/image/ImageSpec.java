/*
 * Parses one configured image from json, with its url under image and its size under size, both
 * kept as read. A missing image key gives an empty url.
 */
package app.image;

import app.model.BaseModel;

import cn.melrenia.qjm.common.StringDateUtils;

import org.json.JSONObject;

/**
 * 一张配置的图片：地址及尺寸(高度，px)
 */
public class ImageSpec extends BaseModel {
    private String image;
    private int size;

    /**
     * Keys: image, size. Blank json gives null; bad json throws.
     */
    public static ImageSpec parse(String json) throws Exception {
        if (StringDateUtils.isBlankOrNull(json)) {
            return null;
        }
        JSONObject object = new JSONObject(json);
        ImageSpec spec = new ImageSpec();
        spec.image = object.optString("image");
        // A size of 0 means the key was missing or was itself zero.
        spec.size = object.optInt("size");
        return spec;
    }

    public String getImage() {
        return image;
    }

    public int getSize() {
        return size;
    }
}
