/*
 * Parses a menu node and its children from JSON into a tree in which each child keeps a link to
 * its parent. Several getters fall back to the direct parent's field when this node's own value is
 * unset, looking only one level up, and otherwise use a fixed default. Parsing recurses through
 * ConfigNodeList.parseList, which sorts each level and drops any node that parse returns as null.
 */
package app.model;

import androidx.annotation.Nullable;

import app.article.Article;
import app.exception.ApiException;
import cn.melrenia.qjm.common.StringDateUtils;
import link.redirect.Redirect;

import java.util.Iterator;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class ConfigNode<T extends Article> extends Article<T> {
    protected TagItem title2;
    protected int index = 0;
    protected int reqVersion = 0;
    //标签
    protected String label = "";
    protected SelectableImage icon;
    protected int order;
    @Nullable
    protected ConfigNode<T> parent;
    protected boolean defaultSelected;
    protected boolean showMedia;
    protected boolean visible = true;
    protected int defaultPage = 1;
    /**
     * -1 marks an unset start index; getPageStartIndex resolves it.
     */
    protected int pageStartIndex = -1;
    protected ChannelConfig extraConfig;
    protected LayoutStyle layoutStyle = LayoutStyle.Normal;
    protected ListPageConfig dynamicPart;
    protected LoadState state = LoadState.None;

    public static boolean isSingleColumn(int spanCount) {
        return spanCount == 1;
    }

    /**
     * Returns null for a node whose reqversion exceeds 309, or one that is not visible unless
     * allowInvisible is set; any failure, including reflection or number parsing, is logged and
     * rethrown as ApiException.
     */
    public static <M extends ConfigNode<M>> M parse(String jsonString, Class<M> clazzNode, Class clazzList, boolean allowInvisible) throws ApiException {
        try {

            //解析菜单项
            M node = clazzNode.newInstance();
            JSONObject json = new JSONObject(jsonString);
            node.reqVersion = json.optInt("reqversion", 0);
            if (node.reqVersion > 309) {
                return null;
            }
            // A missing visiable key counts as visible, because the default is 1.
            node.visible = json.optInt("visiable", 1) == 1;
            if (!allowInvisible && !node.visible)
                return null;

            node.id = json.optInt("id", 0);
            //名称
            node.title2 = node.parseTitleInfo(json.optString("name"));
            //图标
            node.icon = SelectableImage.parse(json.optString("icon"));
            node.defaultSelected = json.optBoolean("def_select", false);
            node.extraConfig = ChannelConfig.parse(json.optString("xsqconfig"));
            // The channel config takes the node's id, so the id has to be read before this line.
            if (null != node.extraConfig)
                node.extraConfig.setId(node.id);
            node.order = json.optInt("order");
            node.dynamicPart = ListPageConfig.parse(json.optString("dynamicPartConfig"), node.id);
            //解析子菜单项
            String childString = json.optString("child");

            if (!StringDateUtils.isBlankOrNull(childString)) {


                // Children are parsed with the same node class and the same allowInvisible flag,
                // so nested levels are filtered and sorted the same way.
                ConfigNodeList<M> subNodeList = ConfigNodeList.parseList(clazzList, clazzNode, childString, allowInvisible);


                for (M item : subNodeList.getItems()) {
                    item.parent = node;
                }
                // Each child gets its parent link before being added to this node's pictures list.
                node.getPictures().addAll(subNodeList.getItems());
            }
            boolean hasChildren = node.hasChildren();
            Redirect redirect = Redirect.parse(node.hashCode(), json.toString(), hasChildren);
            node.setMedia(redirect);
            node.layoutStyle = LayoutStyle.fromName(json.optString("layout_style"), LayoutStyle.None);
            node.showMedia = json.optBoolean("showMediaNode", true);
            node.pageStartIndex = json.optInt("pageStartIndex", -1);
            // When the JSON has no pageStartIndex, the redirect's pageStartIndex parameter is used
            // if present; a non-numeric value throws and ends the parse with ApiException.
            if (node.pageStartIndex == -1) {
                String mediaDef = node.getMedia().getParam("pageStartIndex");
                if (!StringDateUtils.isBlankOrNull(mediaDef)) {
                    node.pageStartIndex = Integer.parseInt(mediaDef);
                }
            }
            JSONObject lsJson = json.optJSONObject("state");
            if (null != lsJson) {
                // Only the first key of the state object is used: its name picks the LoadState and
                // its value becomes that state's text.
                Iterator<String> keyIterator = lsJson.keys();
                if (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    node.state = LoadState.fromValue(key, LoadState.None);
                    node.state.text = lsJson.optString(key);
                }

            }
            return node;
        } catch (Exception ex) {
            LogUtil.e("eeeee->" + ex.getMessage());
            ex.printStackTrace();
            throw ApiException.fromException(ex);
        }


    }

    @Override
    public String getTitle() {
        // Falls back from the inherited title to the parsed name's text, and to an empty string
        // when neither is there.
        String value = super.getTitle();
        if (!StringDateUtils.isBlankOrNull(value))
            return value;
        return title2 != null ? title2.getText() : "";
    }

    public String getLabel() {
        return label;
    }

    public ListPageConfig getDynamicPart() {
        // Takes the parent's dynamic part only when this node has none and the parent has one.
        return (dynamicPart == null) && (parent != null) && (parent.dynamicPart != null) ? parent.dynamicPart : dynamicPart;
    }

    public SelectableImage getIcon() {
        return icon;
    }

    public LayoutStyle getLayoutStyle() {
        // None means unset: such a node uses its parent's own style when that is set, otherwise
        // Normal; the grandparent is never checked.
        LayoutStyle ls = layoutStyle;
        if (ls == LayoutStyle.None)
            ls = (parent != null && parent.layoutStyle != LayoutStyle.None) ? parent.layoutStyle : LayoutStyle.Normal;
        return ls;
    }

    public int getDefaultPage() {
        return defaultPage;
    }

    public TagItem getNameHolder() {
        return title2;
    }

    public void setTitle(TagItem titleItem) {
        this.title2 = titleItem;
    }

    public String getUniqueKey() {
        return getContent();
    }

    public int getPageStartIndex() {
        // An own value of 5 gives 5; -1 with a parent holding 0 gives 0; -1 with no parent gives
        // max(-1, 1) = 1.
        int start = pageStartIndex;
        // the parent's value is used as it is when this node has none
        if (start == -1 && parent != null && parent.pageStartIndex != -1)
            return parent.pageStartIndex;
        return Math.max(start, 1);
    }

    public LoadState getState() {
        // Same fallback as getLayoutStyle: None defers to a parent state that is not None,
        // otherwise Normal.
        LoadState a = state;
        if (a == LoadState.None)
            a = (parent != null && parent.state != LoadState.None) ? parent.state : LoadState.Normal;
        return a;
    }

    public ConfigNode() {

    }


    public void setIcon(SelectableImage icon) {
        this.icon = icon;
    }

    protected TagItem parseTitleInfo(String value) throws ApiException {
        return TagItem.parse(TagItem.class, value);
    }

    public ChannelConfig getExtraConfig() {
        return extraConfig;
    }

    public boolean hasChildren() {
        return getItemCount() > 0;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }

    public boolean isShowMedia() {
        // True when this node or its direct parent has showMedia set; parsing sets it to true when
        // the key is missing.
        return showMedia || (parent != null && parent.showMedia);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPageStartIndex(int pageStartIndex) {
        this.pageStartIndex = pageStartIndex;
    }
}
