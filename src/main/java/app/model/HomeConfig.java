/*
 * Parses the home configuration: it checks errcode and reads the version, then builds the left
 * catalog menu and the main slider menu from the list object. The app-wide config is attached to
 * the main menu only.
 */
package app.model;

import app.catalog.CatalogConfig;
import app.catalog.CatalogNode;
import app.config.AppConfig;
import app.exception.ApiException;
import app.slider.SliderConfig;
import app.slider.SliderNode;

import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class HomeConfig extends ApiResult {

    private int version;
    private CatalogConfig leftMenu;
    private SliderConfig mainMenu;

    public static HomeConfig parse(String json) throws ApiException {
        HomeConfig result = new HomeConfig();
        try {
            JSONObject homeJson = new JSONObject(json);
            // A missing errcode and one not listed in ResultCode both map to SUCCESS here, so only
            // listed non-zero codes stop the parse.
            result.code = ResultCode.fromCode(homeJson.optInt("errcode"), ResultCode.SUCCESS);

            // version is required; a missing key throws and the whole parse fails.
            result.version = homeJson.getInt("version");
            if (!result.isSuccess()) {
                throw ApiException.wrap(new Exception("error:parse json fail"));
            } else {
                LogUtil.e("----------------侧栏及栏目菜单基本文档正确");
            }


            String appConfStr = homeJson.optString("appConfig");
            AppConfig gConfig = AppConfig.fromJson(appConfStr);
            JSONObject listJson = homeJson.getJSONObject("list");
            //侧栏
            JSONObject leftObj = listJson.getJSONObject("left");
            String leftJson = leftObj.getString("data");
            // Invisible nodes are dropped from both menus because allowInvisible is false.
            result.leftMenu = ConfigNodeList.parseList(CatalogConfig.class, CatalogNode.class, leftJson, false);
            //主栏
            JSONObject mainObj = listJson.getJSONObject("main");
            String mainJson = mainObj.getString("data");
            result.mainMenu = ConfigNodeList.parseList(SliderConfig.class, SliderNode.class, mainJson, false);
            result.mainMenu.setGlobalConfig(gConfig);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ApiException.wrap(ex);
        }
    }

    public SliderConfig getMainMenu() {
        return mainMenu;
    }

    public CatalogConfig getLeftMenu() {
        return leftMenu;
    }

    public int getVersion() {
        return version;
    }
}
