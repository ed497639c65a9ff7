/*
 * Parses a JSON array of node strings into a list, skips entries that ConfigNode.parse rejects,
 * and sorts the result by descending order.
 */
package app.model;

import app.article.Article;
import app.article.ArticleWrapper;
import app.config.AppConfig;
import app.exception.ApiException;
import cn.melrenia.qjm.common.StringDateUtils;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.xutils.common.util.LogUtil;

public class ConfigNodeList<T extends Article>
        extends ArticleWrapper<T> {
    /**
     * Stays null until setGlobalConfig is called.
     */
    private AppConfig globalConfig;
    public static <M extends ConfigNode<M>, E extends ConfigNodeList<M>> E parseList(Class<E> clazz, Class<M> clazzNode, String jsonString, boolean allowInvisible) throws ApiException {
        try {

            E menuList = clazz.newInstance();
            JSONArray jArr = new JSONArray(jsonString);
            for (int i = 0; i < jArr.length(); i++) {
                // Passing clazz down means nested children are collected into the same list type.
                M subMenu = ConfigNode.parse(jArr.getString(i), clazzNode, clazz, allowInvisible);
                if (subMenu != null)
                    menuList.getItems().add(subMenu);
            }
            //排序
            if (!StringDateUtils.isEmpty(menuList.getItems()))
                Collections.sort(menuList.getItems(), new Comparator<M>() {
                    @Override
                    public int compare(M m, M t1) {
                        // Sorts by descending order: orders 1, 3, 2 become 3, 2, 1.
                        return t1.order - m.order;
                    }
                });
            return menuList;
        } catch (Exception ex) {
            LogUtil.e("出错了：" + ex.getMessage());
            ex.printStackTrace();
            // Any parse or reflection failure, including one from a nested node, comes out as
            // ApiException.
            throw ApiException.wrap(ex);
        }
    }

    public AppConfig getGlobalConfig() {
        return globalConfig;
    }

    public void setGlobalConfig(AppConfig globalConfig) {
        this.globalConfig = globalConfig;
    }
}
