/*
 * Turns a server-supplied link string into a navigation target for the UI, backed by a
 * `RedirectComponent` that holds the type, class name and parameters. `parse` decides between
 * plain text, a JSON object with `redirect` or `redirect_v2`, or nothing. It then calls `create`,
 * which applies the tab or index fragment default when the link is blank. The other methods read
 * the wrapped component or change it in place.
 */
package link.redirect;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.melrenia.qjm.common.JsonTypeChecker;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.base.BaseViewPagerFragment;
import cn.melrenia.qjm.ui.fragment.DefaultViewPagerTabFragment;
import cn.melrenia.qjm.ui.fragment.IndexFragment;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import app.model.LinkBase;
import app.exception.ApiException;

/**
 * 跳转信息，内部由RedirectComponent描述
 */
public class Redirect extends LinkBase {

    private RedirectComponent component;
    /**
     * Set only by `create`, and read only by `toString`.
     */
    private int tag;

    public Redirect(LinkType linkType) {
        component = new RedirectComponent(linkType);
    }

    @NonNull
    public static Redirect parse(int tag,String param,boolean isTab) throws ApiException {
        String r1 ="";

        if (StringDateUtils.isBlankOrNull(param)) {
            Redirect redirect = create(tag,param,isTab,false);
            return Objects.requireNonNull(redirect);
        }

        // The key test runs on the raw text, so any occurrence of the substring `redirect` passes
        // it. A text that has neither key goes to the default fragment.
        if (JsonTypeChecker.isJsonObject(param) ||
                JsonTypeChecker.isJsonArray(param)) {

            //如果不包含redirect,冗余数据
            if (!param.contains("redirect") && !param.contains("redirect_v2")) {
                Redirect redirect = create(tag,null,isTab,false);
                return Objects.requireNonNull(redirect);
            }

            try {
                // JSON array text fails here. Control then goes to the catch with `r1` still
                // empty, and the result is the default fragment.
                JSONObject jsonObject = new JSONObject(param);
                r1 = jsonObject.optString("redirect", "");
                String redirect_v2 = jsonObject.optString("redirect_v2", "");

                if (!StringDateUtils.isBlankOrNull(redirect_v2)) {
                    // A v2 array that has no entry usable on this device gives null from `create`.
                    // Parsing then drops back to the v1 `redirect` string.
                    Redirect redirect = create(tag,redirect_v2,isTab,true);
                    if (redirect!=null) {
                        return redirect;
                    }

                    redirect = create(tag,r1,isTab,false);
                    return Objects.requireNonNull(redirect);

                } else {
                    //使用redirect
                    Redirect redirect = create(tag,r1,isTab,false);
                    return Objects.requireNonNull(redirect);
                }

            } catch (Exception e) {
                Redirect redirect = create(tag,r1,isTab,false);
                return Objects.requireNonNull(redirect);
            }

        } else {
            //default is Link className
            Redirect redirect = create(tag,param,isTab,false);
            return Objects.requireNonNull(redirect);
        }
    }

    @Nullable
    private static Redirect create(int tag, String param, boolean isTab,
                                   boolean isArray) throws ApiException {

        Redirect redirect = new Redirect(LinkType.NONE);
        redirect.tag = tag;

        if (StringDateUtils.isBlankOrNull(param)) {
            redirect.setLinkType(LinkType.FRAGMENT);
            redirect.component.setClassName(isTab
                    ?DefaultViewPagerTabFragment.class.getName()
                    :IndexFragment.class.getName());
            return redirect;
        }

        RedirectComponent redirectComponent=null;

        if (isArray) {
            //service api v2
            redirectComponent = RedirectComponent.parseList(param);
            if (redirectComponent==null) {
                return null;
            }
        } else {
            //service api v1
            redirectComponent = RedirectComponent.parse(param);
        }

        redirect.component = redirectComponent;

        // A component whose type is still NONE after parsing gets `IndexFragment`. `setClassName`
        // first derives the type by reflection, and the next line then forces FRAGMENT.
        if (redirect.getLinkType()== LinkType.NONE) {
            redirect.setClassName(IndexFragment.class.getName());
            redirect.setLinkType(LinkType.FRAGMENT);
        }

        return redirect;
    }

    public Redirect setLinkType(LinkType linkType) {
        component.setLinkType(linkType);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Redirect)) return false;
        Redirect redirect = (Redirect) o;
        // Equality is delegated fully to the component, so the `tag` has no effect on it.
        return component.equals(redirect.component);
    }

    @Override
    public int hashCode() {
        return Math.abs(Objects.hash(component));
    }

    /**
     * 添加新的参数
     */
    public void putParam(String key,String value) {
        // The component's map is changed in place and then set back as the same reference. A null
        // map is left null, so the put is dropped.
        if (component!=null) {
            Map<String,String> mapParam = component.getParams();
            if (mapParam!=null) {
                mapParam.put(key,value);
            }
            component.setParams(mapParam);
        }
    }

    /**
     * 将参数转换为Bundle
     */
    public Bundle toBundle () {
        // Every parameter is copied as a string extra, so the caller gets text values only.
        Bundle bundle = new Bundle();
        if (component!=null) {
            Map<String,String> mapParam = component.getParams();
            if (mapParam!=null) {
                Set<String> set = mapParam.keySet();
                for (String key:set) {
                    bundle.putString(key,mapParam.get(key));
                }
            }
        }

        return bundle;
    }

    public String getClassName() {
        if (component!=null) {
            return component.getClassName();
        }
        return null;
    }

    public LinkType getLinkType() {
        return component.getLinkType();
    }

    @Nullable
    public String getParam(String key) {
        try {
            return getParams().get(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Map<String,String> getParams() {
        if (component!=null) {
            return component.getParams();
        }
        return null;
    }

    public RedirectComponent getComponent() {
        return component;
    }

    /**
     * 是否为Activity类型
     */
    public boolean isActivity() {
        return getLinkType()==LinkType.ACTIVITY;
    }

    @Override
    public String toString() {
        return "Redirect{" +
                "tag=" + tag +
                "linkType=" + getLinkType() +
                ", redirectComponent=" + component.toString() +
                '}';
    }

    public boolean isSysBrowser() {
        return getLinkType()== LinkType.SYS_BROWSER;
    }

    public boolean isUrlSchema() {
        return getLinkType()== LinkType.URL_SCHEMA;
    }

    /**
     * 类名是否为BaseViewPagerFragment的子类
     */
    public boolean isViewPagerFragment() {
        boolean isTrue=false;
        try {
            // The class is loaded by reflection. A name that does not resolve is logged, and the
            // method answers false.
            Class<?> clazz = Class.forName(getClassName());
            isTrue= BaseViewPagerFragment.class.isAssignableFrom(clazz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return isTrue;
    }

    public Redirect setClassName(String className) {
        component.setClassName(className);
        return this;
    }
}
