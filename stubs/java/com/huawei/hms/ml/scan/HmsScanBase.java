// Stand-in for Huawei ScanKit (com.huawei.hms.ml.scan.HmsScanBase), not served by the registry: the
// code types a scan looks for. QR codes are the only type the app asks for.
package com.huawei.hms.ml.scan;

public class HmsScanBase {
    public static final int QRCODE_SCAN_TYPE = 1;
}
