/*
 * Holds a list row's height bucket, image spec and horizontal padding, filled from a JSON string
 * by parse.
 */
package app.listitem;

import app.image.ImageSpec;

import app.model.BaseModel;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class ListItemStyle extends BaseModel {
    public enum ItemSize {
        /**
         * Constant names must match the JSON "height" text exactly, because parse resolves that
         * text with valueOf.
         */
        small(48), normal(56), large(64);

        public final int pixels;

        ItemSize(int i) {
            this.pixels = i;
        }
    }

    private ItemSize size = ItemSize.small;

    private ImageSpec image;
    private int paddingLeft = 0;

    private int paddingRight = 0;

    public ItemSize getSize() {
        return size;
    }

    public ImageSpec getImage() {
        return image;
    }

    public static ListItemStyle parse(String json) {
        ListItemStyle item = new ListItemStyle();
        try {
            JSONObject jobj = new JSONObject(json);
            String size = jobj.optString("height", ItemSize.small.name());
            item.paddingLeft = jobj.optInt("paddingLeft", 0);
            item.paddingRight = jobj.optInt("paddingRight", 0);
            // An unknown name such as "Small" throws here; the catch then returns the item with
            // both paddings already set but size still small and image null.
            item.size = ItemSize.valueOf(size);
            item.image = ImageSpec.parse(jobj.optString("image"));
        } catch (Exception ex) {
            LogUtil.e("解析错误:" + ex.getMessage());
            ex.printStackTrace();
        }
        // Never null: malformed JSON yields a style with every default.
        return item;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }
}
