/*
 * Turns the region config answer into a result. The status code, message and version are always
 * read, while a grid config is built only when the status is success. Each list entry's text is
 * parsed twice: once as a node and once for the span info stored as its extra. Entries the node
 * parser returns null for are left out. Any failure while parsing is rethrown as an ApiException.
 */
package xsq;

import app.exception.ApiException;
import app.model.ApiResult;
import app.model.ConfigNode;
import app.xsq.model.XsqSpanInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 县市区配置接口的结果
 */
public class XsqConfigResult extends ApiResult {
    private int version;
    private XsqConfig config;

    /**
     * Keys: statusCode, statusMessage, version, data.{span_count, spacing, edge_spacing, list[]}.
     * Each list entry is a menu node (see ConfigNode.parse) plus span.
     *
     * @param allowInvisible 是否保留不可见的格子
     */
    public static XsqConfigResult parse(String json, boolean allowInvisible) throws ApiException {
        XsqConfigResult result = new XsqConfigResult();
        try {
            JSONObject root = new JSONObject(json);
            ApiResult status = ApiResult.fromStatusJson(root);
            result.code = status.getCode();
            result.message = status.getMessage();
            result.version = root.optInt("version");
            if (result.isSuccess()) {
                JSONObject data = root.getJSONObject("data");
                XsqConfig config = new XsqConfig();
                // A missing span_count keeps the field's default of 4, while a missing spacing or
                // edge_spacing becomes 0.
                config.spanCount = data.optInt("span_count", config.spanCount);
                config.spacing = data.optInt("spacing");
                config.edgeSpacing = data.optInt("edge_spacing");
                JSONArray list = data.optJSONArray("list");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        String itemJson = list.getString(i);
                        XsqItem item = ConfigNode.parse(itemJson, XsqItem.class, XsqConfig.class, allowInvisible);
                        // A null node means the entry was rejected, for example an invisible item
                        // when allowInvisible is false. It then gets no span info and is not
                        // added.
                        if (item != null) {
                            item.setExtra(XsqSpanInfo.parse(itemJson));
                            config.getItems().add(item);
                        }
                    }
                }
                // On a failed status config stays null, so callers must check isSuccess before
                // using getConfig.
                result.config = config;
            }
        } catch (Exception e) {
            throw ApiException.wrap(e);
        }
        return result;
    }

    public int getVersion() {
        return version;
    }

    public XsqConfig getConfig() {
        return config;
    }
}
