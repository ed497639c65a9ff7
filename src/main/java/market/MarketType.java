/*
 * Maps brand constants to app-store package names. Two constants share one package name, so a
 * package does not identify a single brand.
 */
package market;

/**
 * 手机品牌(Build.BRAND大写)对应的应用市场包名
 */
public enum MarketType {
    HUAWEI("com.huawei.appmarket"),
    HONOR("com.hihonor.appmarket"),
    XIAOMI("com.xiaomi.market"),
    REDMI("com.xiaomi.market"),
    OPPO("com.heytap.market"),
    VIVO("com.bbk.appstore"),
    MEIZU("com.meizu.mstore"),
    SAMSUNG("com.sec.android.app.samsungapps");

    public final String packageName;

    MarketType(String packageName) {
        this.packageName = packageName;
    }
}
