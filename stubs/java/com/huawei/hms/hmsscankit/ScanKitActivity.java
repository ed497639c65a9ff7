// Stand-in for Huawei ScanKit's scanner screen (com.huawei.hms.hmsscankit.ScanKitActivity), not served
// by the registry. Without a camera it asks for a picture, decodes it with ScanUtil.decode and
// returns the first code found in the extra "SCAN_RESULT" (RESULT_OK); leaving returns
// RESULT_CANCELED.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.huawei.hms.ml.scan.HmsScanFrame;
import com.huawei.hms.ml.scan.HmsScanFrameOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike ScanKit's own scanner screen, which reads codes from live camera frames, this one never
 * opens the camera. onCreate shows a message with pick and cancel buttons and presets
 * RESULT_CANCELED. onActivityResult then decodes the picked picture for the types in the extra
 * scan_types, which default to QR codes. When no code is found or the picture cannot be read, the
 * screen stays open and shows a toast.
 */
public class ScanKitActivity extends Activity {
    static final String EXTRA_SCAN_TYPES = "scan_types";
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int MAX_IMAGE_SIZE = 1600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("没有可用的相机。\n请选择一张含有二维码的图片进行识别。");
        layout.addView(message);
        Button pick = new Button(this);
        pick.setText("选择图片");
        pick.setOnClickListener(v -> pickImage());
        layout.addView(pick);
        Button cancel = new Button(this);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            Bitmap bitmap = loadBitmap(data.getData());
            if (bitmap != null) {
                int types = getIntent().getIntExtra(EXTRA_SCAN_TYPES, HmsScanBase.QRCODE_SCAN_TYPE);
                HmsScanFrameOptions options = new HmsScanFrameOptions.Creator().setHmsScanTypes(types).setPhotoMode(true).create();
                HmsScan[] scans = ScanUtil.decode(this, new HmsScanFrame(bitmap), options).getHmsScans();
                if (scans.length > 0) {
                    setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", scans[0]));
                    finish();
                    return;
                }
            }
            Toast.makeText(this, "图片中没有识别出二维码", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
        }
    }

    // Decoded at most MAX_IMAGE_SIZE pixels on its longer side, which keeps a QR code readable.
    private Bitmap loadBitmap(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
