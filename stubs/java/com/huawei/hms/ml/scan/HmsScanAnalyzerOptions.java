// Stand-in for Huawei ScanKit (com.huawei.hms.ml.scan.HmsScanAnalyzerOptions), not served by the
// registry: what the scanner screen looks for. The stand-in scanner has a single plain screen, so
// the view type chooses nothing.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    private final int hmsScanTypes;

    private HmsScanAnalyzerOptions(int hmsScanTypes) {
        this.hmsScanTypes = hmsScanTypes;
    }

    public int getHmsScanTypes() {
        return hmsScanTypes;
    }

    public static class Creator {
        private int hmsScanTypes;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            hmsScanTypes = type;
            for (int more : moreTypes) {
                hmsScanTypes |= more;
            }
            return this;
        }

        public Creator setViewType(int viewType) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(hmsScanTypes);
        }
    }
}
