// Stand-in for Huawei ScanKit (com.huawei.hms.ml.scan.HmsScanFrame), not served by the registry: the
// image a decode looks at.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;

public class HmsScanFrame {
    private final Bitmap bitmap;

    public HmsScanFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
