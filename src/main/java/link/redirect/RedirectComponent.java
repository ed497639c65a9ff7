package link.redirect;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.Nullable;

import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.InternalBrowser;

import app.model.BaseModel;
import app.exception.ApiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * 重定向组件
 */
public class RedirectComponent extends BaseModel {

    /**
     * Together with `minSdk`, this forms the sort key in `compareVersion`. Both default to 0 when
     * the JSON omits them.
     */
    private int reqVersion = 0;//请求的版本

    private int minSdk=0;//最小的sdk

    /**
     * This holds the raw text after `#` for class links, or the whole link for the other types. It
     * is part of equality, while `params` is not.
     */
    private String paramString;//分割的参数

    private LinkType linkType=LinkType.NONE;//类型

    private String className;//类名称

    private Map<String, String> params = new HashMap<>();

    protected RedirectComponent(LinkType type) {
        super();
        this.linkType = type;
    }

    /**
     * 是否是activity
     */
    private boolean isActivityClass() {
        // An unknown class name is logged and treated as not an Activity. Callers therefore
        // classify it as FRAGMENT.
        try {
            Class<?> clazz = Class.forName(getClassName());
            return Activity.class.isAssignableFrom(clazz);
        } catch (ClassNotFoundException e) {
            LogUtil.e(e.getMessage());
            LogUtil.e("无法识别该class,检查配置:"+getClassName());
            e.printStackTrace();
            return false;
        }
    }

    private static int compareVersion(RedirectComponent object,RedirectComponent param2)
    {
        // This orders entries in ascending order of reqVersion+minSdk. For example, (300, 21)
        // gives 321 and (305, 26) gives 331, so the 321 entry sorts first and is the one chosen.
        int value = object.reqVersion + object.minSdk - param2.reqVersion - param2.minSdk;
        return value;
    }

    /**
     * 解析链接，#号后的部分按分隔符-拆分为键值参数
     * @param param 参数
     * @return RedirectComponent 重定向组件
     * @throws ApiException e
     */
    public static RedirectComponent parse(String param) throws ApiException {
        RedirectComponent r = new RedirectComponent(LinkType.NONE);

        try {
            if (StringDateUtils.isBlankOrNull(param)) {
                return r;
            }

            //去掉首尾空格
            param = param.trim();

            if (param.toLowerCase().startsWith("mailto:")) {
                r.linkType = LinkType.SYS_MAIL;
                r.params.put("url", param);
                r.paramString = param;
                return r;

            } else if (param.toLowerCase().startsWith("tel:")) {
                r.linkType = LinkType.SYS_TEL;
                r.params.put("url", param);
                r.paramString = param;
                return r;

            } else if (param.toLowerCase().startsWith("http://") || param.toLowerCase().startsWith("https://")) {
                // The match is case-insensitive and looks anywhere in the URL, query string
                // included.
                if (param.toLowerCase().contains("openbrowser")) {
                    //表示外部打开外部浏览器
                    r.linkType = LinkType.SYS_BROWSER;
                    r.params.put("url", param);
                    r.paramString = param;
                    return r;
                } else {
                    //用内置浏览器打开
                    r.setClassName(InternalBrowser.class.getName());
                    r.params.put("url", param);
                    r.linkType = LinkType.ACTIVITY;
                    r.paramString = param;
                    return r;
                }
            } else if (param.contains("://") && !param.split("://", 2)[0].contains("#")) {
                //URL Schema：://之前不含#号
                r.params.put("url_scheam", param);
                r.linkType = LinkType.URL_SCHEMA;
                r.paramString = param;
                return r;
            } else {
                String temp = param;
                if (temp.contains("--")) {
                    // A doubled dash escapes a literal dash at the start of a value. For example,
                    // `Foo#name--x` becomes `Foo#name-@x`, splits into `[name, @x]`, and the `@`
                    // is turned back into a dash, giving name → `-x`.
                    temp = temp.replaceAll("--", "-@");
                }

                // The limit of 2 keeps any later `#` inside the parameter text.
                String[] array = temp.split("#", 2);

                switch (array.length) {
                    case 1://无参数
                        r.className = array[0];
                        break;
                    case 2://带参数
                        r.paramString = array[1];
                        r.className = array[0];
                        break;
                    default://不存在这种可能！
                        r.className = temp;
                        break;
                }

                if (r.isActivityClass()) {
                    r.linkType = LinkType.ACTIVITY;
                } else {
                    r.linkType = LinkType.FRAGMENT;
                }

                if (!StringDateUtils.isBlankOrNull(r.paramString)) {
                    String[] keyValue = r.paramString.split("-");
                    // Tokens are read as key/value pairs. An odd trailing key gets an empty value,
                    // and blank keys are skipped. A repeated key keeps its last value.
                    for (int i = 0; i < keyValue.length; i += 2) {
                        String key = keyValue[i];
                        if (!StringDateUtils.isBlankOrNull(key)) {
                            String value = i + 1 < keyValue.length ? keyValue[i + 1] : "";
                            //处理@开头
                            if (value.startsWith("@")) {
                                value = value.replaceFirst("@", "-");
                            }
                            r.params.put(key, value);
                        }
                    }
                }
                return r;
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            e.printStackTrace();
            // Every parsing error is rethrown as an `ApiException`, so callers deal with only one
            // checked type.
            throw ApiException.fromException(e);
        }
    }

    @Nullable
    public static RedirectComponent parseList(String param) throws ApiException {

        RedirectComponent r = new RedirectComponent(LinkType.NONE);

        if (!StringDateUtils.isBlankOrNull(param) && !param.startsWith("[")) {
            // when is v1
            return parse(param);
        }

        try {
            JSONArray jsonArray = new JSONArray(param);

            List<RedirectComponent> components = new ArrayList<>();
            RedirectComponent component = null;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // Missing fields default to the zero values of the placeholder `r`.
                int version = object.optInt("reqVersion",r.reqVersion);
                int minSdk = object.optInt("minSdk",r.minSdk);
                //当版本小于等于的时候，采用
                if (minSdk<=Build.VERSION.SDK_INT
                        && version<=309) {
                    RedirectComponent entry = new RedirectComponent(LinkType.NONE);
                    // `id` records the entry's array index, so that after sorting the chosen
                    // entry's JSON object can be fetched again.
                    entry.id = i;
                    entry.minSdk = minSdk;
                    entry.reqVersion = version;
                    components.add(entry);
                }
            }
            int version=0;
            int minSdk= 0;

            if (components.size()>1) {
                Collections.sort(components, (object, param2) -> compareVersion(object, param2));
                component = components.get(0);
            } else if (components.size()==1) {
                component = components.get(0);
            } else {
                LogUtil.e("降级到v1处理");
                // A null here tells `Redirect.parse` to fall back to the v1 `redirect` string.
                return null;
            }

            version = component.reqVersion;
            minSdk = component.minSdk;

            JSONObject object = jsonArray.getJSONObject(component.id);
            String url = object.optString("url", "");
            r = parse(url);
            // The chosen entry's version values replace the zeros `parse` left behind, so they
            // take part in equality.
            r.minSdk = minSdk;
            r.reqVersion = version;

            JSONObject paramObject = object.optJSONObject("params");
            if (paramObject!=null) {
                Iterator<String> keys = paramObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = paramObject.getString(key);
                    // Keys from the `params` object overwrite any parsed from the url with the
                    // same name.
                    r.params.put(key,value);
                }
            }

            // For class links, the type is decided again from the class name after the merge,
            // replacing what parse set.
            if (r.className != null) {
                if (r.isActivityClass()) {
                    r.linkType = LinkType.ACTIVITY;
                } else {
                    r.linkType = LinkType.FRAGMENT;
                }
            }

            return r;
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            e.printStackTrace();
            // Unlike `parse`, this method reports failure as null instead of throwing. The
            // exception is the v1 delegation above, which can still throw.
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RedirectComponent)) return false;
        RedirectComponent that = (RedirectComponent) o;
        // `linkType` and `params` are left out of equality, so parameters added later through
        // `putParam` do not change it.
        return this.reqVersion == that.reqVersion
                && this.minSdk == that.minSdk
                && Objects.equals(this.className, that.className)
                && Objects.equals(this.paramString, that.paramString);
    }

    @Override
    public int hashCode() {
        return Math.abs(Objects.hash(className,paramString,reqVersion,minSdk));
    }

    public String getClassName() {
        return className;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "RedirectComponent{" +
                "className='" + className + '\'' +
                ", param=" + params +
                ", paramString='" + paramString + '\'' +
                ", linkType=" + linkType +
                ", reqVersion=" + reqVersion +
                ", minSdk=" + minSdk +
                '}';
    }

    public RedirectComponent setClassName(String className) {
        //当设置类名称的时候，需要重新设定类型
        this.className = className;
        // Any change of class name re-runs the reflection check. A class that does not load gives
        // FRAGMENT.
        if (isActivityClass()) {
            this.linkType = LinkType.ACTIVITY;
        } else {
            this.linkType = LinkType.FRAGMENT;
        }

        return this;
    }

    public void setLinkType(LinkType linkType) {
        this.linkType = linkType;
    }

    public RedirectComponent setParams(Map<String, String> params) {
        // This stores the caller's map by reference, so later changes to that map show in this
        // component.
        this.params = params;
        return this;
    }
}
