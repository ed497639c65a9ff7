package cn.melrenia.qjm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.ui.DefaultFragmentActivity;
import cn.melrenia.qjm.ui.InternalBrowser;
import cn.melrenia.qjm.ui.fragment.IndexFragment;
import cn.melrenia.qjm.ui.fragment.MessageListFragment;
import cn.melrenia.qjm.ui.fragment.SpecialFragment;
import cn.melrenia.qjm.ui.fragment.now.NowInfoDetailFragment;
import cn.melrenia.qjm.ui.fragment.now.NowInfoListFragment;
import cn.melrenia.qjm.ui.fragment.now.TagContentListFragment;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.alibaba.sdk.android.push.common.util.JSONUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import link.redirect.Redirect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

/**
 * App重定向跳转
 */
public class AppRedirect extends AndroidPopupActivity {
    /**
     * Key read from push extras and from deep-link redirect params; its boolean value is sent
     * onward as the "ex" extra.
     */
    private final String exopenKey = "exopen";//用于标记是否在应用中打开，还是使用系统浏览器打开

    /**
     * A non-blank redirectV2 is wrapped unquoted, so its raw text becomes the value of
     * redirect_v2. Otherwise the "params" entry is parsed as a JSON object. If that parse fails,
     * the error is reported, params stays null and the target is still resolved from dataType and
     * webUrl.
     */
    private String resolveRedirect(String redirectV2, Map<String, String> extMap) {
        if (!StringDateUtils.isBlankOrNull(redirectV2)) {
            return "{redirect_v2:" + redirectV2 + "}";
        } else {
            String strParams = extMap.get("params");
            Map<String, String> params = null;
            if (!StringDateUtils.isBlankOrNull(strParams)) {
                try {
                    org.json.JSONObject obj = new org.json.JSONObject(strParams);
                    params = JSONUtils.toMap(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    CrashReport.putUserData(this, "extMap", extMap.toString());
                    CrashReport.putUserData(this, "redirect_v2", redirectV2);
                    CrashReport.postCatchedException(e);
                }
            }
            // params may be null here; resolveRedirectTarget replaces null with an empty map.
            return resolveRedirectTarget(extMap.get("dataType"), params, extMap.get("webUrl"));
        }
    }

    /**
     * 将redirect拼成压栈的json格式，如果异常则使用原始链接，避免异常情况无法处理！
     */
    private String buildRedirectJson(@NonNull String url, String activityClassName, Map<String, String> params,
                                     String defaultRedirect) {
        // Builds a one-element stack, e.g. url "A", activityClassName "F" and params {id:"7"} give
        // {"redirect_v2":[{"url":"A","params":{"fragment_class_name":"F","id":"7"}}]}.
        // fragment_class_name is put first, so a "fragment_class_name" key in params overwrites
        // it.
        try {
            //采用压栈的数据结构，存到栈的数据，按数组形式处理，因此要先生成JSONArray数组
            JSONArray redirectArray = new JSONArray();
            JSONObject redirectUrlObj = new JSONObject();//针对单个redirect压栈的json
            JSONObject newParams = new JSONObject();//临时map创建
            redirectUrlObj.put("url", url);//目标Activity的类名
            if (!StringDateUtils.isBlankOrNull(activityClassName)) {
                newParams.put("fragment_class_name", activityClassName);//目标Fragment的类名
            }
            if (params != null) {
                Iterator it = params.keySet().iterator();
                String tmpKey;
                while (it.hasNext()) {
                    tmpKey = (String) it.next();
                    newParams.put(tmpKey, params.get(tmpKey));//解析params变量动态生成新的JSONObject，存放新的参数
                }
            }
            redirectUrlObj.put("params", newParams);
            redirectArray.put(redirectUrlObj);
            //制造redirect_v2的值，采用数组形式来描述
            JSONObject newRedirect = new JSONObject();
            newRedirect.put("redirect_v2", redirectArray);//redirect_v2是唯一固定的key
            return newRedirect.toString();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            // The fallback is the caller's webUrl, which openRedirect then parses as a plain link.
            return defaultRedirect;
        }
    }

    /**
     * Only activity, system-browser and URL-scheme links are opened; any other link type is logged
     * and reported, and a blank redirect is only logged. The finally block closes this activity on
     * every path, including exceptions, so it never stays on screen.
     */
    private void openRedirect(String redirect, Map<String, String> extMap, boolean exOpenFlag, boolean urlSchemaOpen) {
        try {
            if (!StringDateUtils.isBlankOrNull(redirect)) {
                Redirect redirectObj = Redirect.parse(0, redirect, false);
                if (redirectObj.isActivity() || redirectObj.isSysBrowser() || redirectObj.isUrlSchema()) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (extMap != null) {
                        Iterator it = extMap.keySet().iterator();
                        String key;
                        while (it.hasNext()) {
                            key = (String) it.next();
                            // Every extMap entry is copied as a string extra, so the target sees
                            // the whole push payload, including redirect_v2 and dataType.
                            intent.putExtra(key, extMap.get(key));//把所有的值都传递给下一个Activity或Fragment确保它有相应的处理
                        }
                        //如果外部未携带url字段，则取webUrl作为url
                        if (intent.getExtras() != null && !intent.getExtras().containsKey("url")
                                && extMap.containsKey("webUrl")) {
                            intent.putExtra("url", extMap.get("webUrl"));
                        }
                    }
                    // Only deep links let an "exopen" param in the parsed redirect override the
                    // flag. parseBoolean yields true only for "true" in any case, so "yes" gives
                    // false.
                    if (urlSchemaOpen && redirectObj.getParams() != null && redirectObj.getParams().containsKey(exopenKey)) {
                        exOpenFlag = Boolean.parseBoolean((String) redirectObj.getParams().get(exopenKey));
                    }
                    intent.putExtra("ex", exOpenFlag);//外开标记，方便统计和打开方式标识
                    IntentRouter.openAction(this, redirectObj, intent);
                } else {
                    LogUtil.e("外部的打开方式未知, type: " + redirectObj.getLinkType() + ", commpoent: " + redirectObj.getComponent());
                    CrashReport.postCatchedException(new RuntimeException("外部的打开方式未知, type: " + redirectObj.getLinkType() + "" +
                            ", commpoent: " + redirectObj.getComponent()));
                }
            } else {
                LogUtil.e("AppRedirect 推送解析后，redirect为空，无法打开:" + String.valueOf(extMap) + ","
                        + exOpenFlag + "," + urlSchemaOpen);
            }
        } catch (Exception e) {
            LogUtil.e("跳转出错：" + e.getMessage());
            e.printStackTrace();
            CrashReport.putUserData(this, "extMap", extMap == null ? "null" : extMap.toString());
            CrashReport.putUserData(this, "exOpenFlag", String.valueOf(exOpenFlag));
            CrashReport.putUserData(this, "urlSchemaOpen", String.valueOf(urlSchemaOpen));
            CrashReport.postCatchedException(e);
        } finally {
            finish();
        }
    }

    /**
     * 根据dataType确定重定向到的App内部Activity及Fragment，生成redirect的json
     */
    private String resolveRedirectTarget(String dataType, Map<String, String> params, String webUrl) {
        // Both defaults hold unless dataType changes them, so an unknown type still carries
        // IndexFragment as fragment_class_name while the activity becomes InternalBrowser.
        String targetActivityClass = DefaultFragmentActivity.class.getName();//默认为DefaultFragmentActivity
        String targetFragmentClass = IndexFragment.class.getName();//默认目标fragment类名为IndexFragment

        if (params == null) {
            params = new HashMap<>();
        }
        try {
            if (!StringDateUtils.isBlankOrNull(dataType)) {
                int typeCode;
                // dataType is lower-cased first, so "NOW" and "now" both give code 0; the string
                // is mapped to a code, then the code to a fragment.
                switch (dataType.toLowerCase()) {
                    case "special":
                        typeCode = 2;
                        break;
                    case "now":
                        typeCode = 0;
                        break;
                    case "tag":
                        typeCode = 3;
                        break;
                    case "message":
                        typeCode = 4;
                        break;
                    case "now_list":
                        typeCode = 1;
                        break;
                    default:
                        typeCode = -1;
                        break;
                }
                switch (typeCode) {
                    // Codes 0 to 3 each hide the head bar, set its colour from normal_background
                    // and request dark status-bar icons; code 4 only sets a window title.
                    case 0:
                        targetFragmentClass = NowInfoDetailFragment.class.getName();
                        params.put("activity_headbar_show", "false");
                        params.put("activity_headbar_bgcolor", getString(R.color.normal_background));
                        params.put("activity_statusbar_icon_dark", "true");
                        break;
                    case 1:
                        targetFragmentClass = NowInfoListFragment.class.getName();
                        params.put("activity_headbar_show", "false");
                        params.put("activity_headbar_bgcolor", getString(R.color.normal_background));
                        params.put("activity_statusbar_icon_dark", "true");
                        break;
                    case 2:
                        targetFragmentClass = SpecialFragment.class.getName();
                        params.put("activity_headbar_show", "false");
                        params.put("activity_headbar_bgcolor", getString(R.color.normal_background));
                        params.put("activity_statusbar_icon_dark", "true");
                        break;
                    case 3:
                        targetFragmentClass = TagContentListFragment.class.getName();
                        params.put("activity_headbar_show", "false");
                        params.put("activity_headbar_bgcolor", getString(R.color.normal_background));
                        params.put("activity_statusbar_icon_dark", "true");
                        break;
                    case 4:
                        targetFragmentClass = MessageListFragment.class.getName();
                        params.put("windowtitle", "消息");
                        break;
                    default:
                        //未知类型使用InternalBrowser打开
                        targetActivityClass = InternalBrowser.class.getName();
                        break;
                }
            } else {
                // A blank or null dataType also opens InternalBrowser.
                targetActivityClass = InternalBrowser.class.getName();
            }
            // For the browser target, webUrl fills "url" only when params lacks it, e.g. params {}
            // with webUrl W becomes {url: W}, while an existing "url" in params is kept.
            if (targetActivityClass.equalsIgnoreCase(InternalBrowser.class.getName()) &&
                    !params.containsKey("url")) {
                params.put("url", webUrl);
            }
            // The activity class is passed as url and the fragment class as activityClassName;
            // webUrl is the fallback if JSON building fails.
            return buildRedirectJson(targetActivityClass, targetFragmentClass, params, webUrl);
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        // Reached only when an exception is thrown before buildRedirectJson returns, so
        // openRedirect then receives null.
        return null;
    }

    /**
     * 通过App弹窗的方式，来获取服务器端下发的数据，重定向url作为参数进行传递
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri uri = getIntent().getData();
            Map<String, String> extMap = null;
            if (uri != null) {//获取App内部的通用跳转方式
                String uriData = getIntent().getDataString();
                // The prefix depends on the app id, so links built for another app id do not match
                // and fall to the else branch.
                String urlSchema = "qjm://" + AppContext.getInstance().getAppId() + "/redirect?";
                if (!StringDateUtils.isBlankOrNull(uriData) && uriData.contains(urlSchema)) {
                    uriData = uriData.replace(urlSchema, "");
                    openRedirect(uriData, null, true, true);
                } else {
                    // Any other data URI closes the activity without opening anything.
                    finish();
                }
            } else {//获取厂家通道携带的扩展参数
                Bundle bundle = getIntent().getExtras();
                if (bundle != null && !bundle.isEmpty()) {//判断是否有extMap参数
                    String extStr = bundle.getString("extraMap");
                    if (!StringDateUtils.isBlankOrNull(extStr)) {
                        try {
                            org.json.JSONObject jo = new org.json.JSONObject(extStr);
                            // optBoolean returns true when "exopen" is missing or cannot be read
                            // as a boolean.
                            boolean exOpenFlag = jo.optBoolean("exopen", true);//先从上一层参数获取：下一个Activity根据实现确定是内部打开，还是系统浏览器打开
                            extMap = JSONUtils.toMap(jo);
                            // extMap is used twice: to resolve the redirect and as extras copied
                            // onto the outgoing Intent.
                            openRedirect(resolveRedirect(extMap.get("redirect_v2"), extMap), extMap, exOpenFlag,
                                    false);
                        } catch (Exception e) {
                            LogUtil.e("跳转出错：" + e.getMessage());
                            e.printStackTrace();
                            CrashReport.putUserData(this, "extMap", extMap == null ? "null" : extMap.toString());
                            CrashReport.postCatchedException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors here are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Push SDK callback for a notification opened through a vendor channel; it resolves the
     * redirect the same way as the "extraMap" path in onCreate.
     */
    @Override
    protected void onSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
        try {
            if (extMap != null && !extMap.isEmpty()) {
                String redirect = resolveRedirect(extMap.get("redirect_v2"), extMap);
                LogUtil.e("onSysNoticeOpened redirect:" + redirect);
                String exOpenFlagStr = extMap.get(exopenKey);
                boolean exOpenFlag = true;//未指定时默认为true
                if (!StringDateUtils.isBlankOrNull(exOpenFlagStr)) {
                    try {
                        // parseBoolean does not throw, so a missing value keeps true, "false"
                        // gives false and any other non-blank text also gives false.
                        exOpenFlag = Boolean.parseBoolean(exOpenFlagStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                openRedirect(redirect, extMap, exOpenFlag, false);
            } else {
                LogUtil.e("通过厂家通道打开出错，没有获取到扩展参数:" + title);
                CrashReport.postCatchedException(new RuntimeException("通过厂家通道打开出错，没有获取到扩展参数:" + title));
                // openRedirect is not reached on this path, so the activity is closed here
                // instead.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
    }
}
