// Stand-in for Huawei ScanKit (com.huawei.hms.ml.scan.HmsScanResult), not served by the registry:
// the codes one decode found (none is an empty array).
package com.huawei.hms.ml.scan;

public class HmsScanResult {
    private final HmsScan[] hmsScans;

    public HmsScanResult(HmsScan[] hmsScans) {
        this.hmsScans = hmsScans;
    }

    public HmsScan[] getHmsScans() {
        return hmsScans;
    }
}
