// Stand-in for Huawei ScanKit (com.huawei.hms.hmsscankit.ScanUtil), not served by the registry.
// decode() finds the QR codes in a bitmap with ZXing. startScan() opens ScanKitActivity, which, as
// this build has no camera, decodes a picture the user picks and returns the code in the result
// extra "SCAN_RESULT".
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.huawei.hms.ml.scan.HmsScanFrame;
import com.huawei.hms.ml.scan.HmsScanFrameOptions;
import com.huawei.hms.ml.scan.HmsScanResult;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ScanUtil {

    public static void startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class);
        intent.putExtra(ScanKitActivity.EXTRA_SCAN_TYPES, options.getHmsScanTypes());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Only QR codes are decoded here, through ZXing, and the context argument is not used;
     * Huawei's ScanKit decode also reads barcodes and other two-dimensional formats, so asking for
     * any other type here gives an empty result.
     */
    public static HmsScanResult decode(Context context, HmsScanFrame frame, HmsScanFrameOptions options) {
        List<HmsScan> scans = new ArrayList<>();
        if ((options.getHmsScanTypes() & HmsScanBase.QRCODE_SCAN_TYPE) != 0) {
            Bitmap bitmap = frame.getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            if (options.isPhotoMode()) {
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            }
            try {
                if (options.isMultiMode()) {
                    for (Result result : new QRCodeMultiReader().decodeMultiple(binaryBitmap, hints)) {
                        scans.add(new HmsScan(result.getText()));
                    }
                } else {
                    scans.add(new HmsScan(new QRCodeReader().decode(binaryBitmap, hints).getText()));
                }
            } catch (ReaderException e) {
                // No QR code in the image.
            }
        }
        return new HmsScanResult(scans.toArray(new HmsScan[0]));
    }
}
