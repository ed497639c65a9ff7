// Stand-in for Huawei ScanKit (com.huawei.hms.ml.scan.HmsScanFrameOptions), not served by the
// registry: what a decode of one image looks for. Photo mode searches harder (a still photo rather
// than a camera frame); multi mode returns every code instead of the first.
package com.huawei.hms.ml.scan;

public class HmsScanFrameOptions {
    private final int hmsScanTypes;
    private final boolean photoMode;
    private final boolean multiMode;

    private HmsScanFrameOptions(int hmsScanTypes, boolean photoMode, boolean multiMode) {
        this.hmsScanTypes = hmsScanTypes;
        this.photoMode = photoMode;
        this.multiMode = multiMode;
    }

    public int getHmsScanTypes() {
        return hmsScanTypes;
    }

    public boolean isPhotoMode() {
        return photoMode;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public static class Creator {
        private int hmsScanTypes;
        private boolean photoMode;
        private boolean multiMode;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            hmsScanTypes = type;
            for (int more : moreTypes) {
                hmsScanTypes |= more;
            }
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public Creator setMultiMode(boolean multiMode) {
            this.multiMode = multiMode;
            return this;
        }

        public HmsScanFrameOptions create() {
            return new HmsScanFrameOptions(hmsScanTypes, photoMode, multiMode);
        }
    }
}
