/*
 * Bottom-sheet menu for a news image that looks for a QR code in that image. When the callback
 * registered on imageSource receives a non-empty string, a background thread loads the bitmap,
 * decodes its pixels with QR as the only format hint, and posts the outcome to a main-looper
 * Handler. The Handler shows the scan button with the decoded value, or hides it. A generation
 * number stamped on each message lets the Handler ignore results from older images, and decodeLock
 * guards decodeThread, which onDestroy interrupts while clearing queued messages. The open-image
 * button reads img_url from the arguments, or from the saved state when there are no arguments.
 */
package cn.melrenia.qjm.ui.fragment.news;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.s_2;
import androidx.lifecycle.t_2;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageUtil;
import cn.melrenia.qjm.common.StringUtil;
import cn.melrenia.qjm.common.UIHelper;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import java.util.HashMap;
import java.util.Map;

import z5.a_2;
import z5.c_2;
import z5.e_2;
import z5.k_2;
import z5.n_2;

public class NewsBottomDialogFragment extends BaseBottomSheetDialogFragment {
    private Bundle arguments;

    private String qrResult;
    private View qrScanButton;
    private Handler qrHandler;
    private Thread decodeThread;
    private final Object decodeLock = new Object();
    /**
     * Incremented once per non-empty image value, and each decode message carries the number
     * current when it started, so a slower decode of an earlier image cannot overwrite the newer
     * result.
     */
    private int decodeGeneration;

    /**
     * Exposed through getImageSource so the owning code can supply the image to check, and the
     * callback set up in initViews reacts to its values.
     */
    private final s_2<String> imageSource = new s_2<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority over saved state, and with neither, arguments stays null.
        arguments = getArguments();
        if (arguments == null) {
            if (savedInstanceState != null) {
                arguments = savedInstanceState;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Either field may already be null here, for example after a failed decode cleared
        // decodeThread. Each is checked before use.
        try {
            if (decodeThread != null) {
                decodeThread.interrupt();
            }
            decodeThread = null;
            if (qrHandler != null) {
                qrHandler.removeCallbacksAndMessages(null);
            }
            qrHandler = null;
        }catch (Exception e){}
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        qrScanButton = rootView.findViewById(R.id.btn_qr_scan);
        qrScanButton.setOnClickListener(v -> {
            UIHelper.openQrCodeContent(activity, qrResult);
        });

        // 图片中识别到二维码时显示扫码按钮，否则隐藏
        qrHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // Example: images A then B get generations 1 and 2; if A's decode ends last, its
                // arg1 of 1 no longer matches 2 and the message is dropped.
                if (msg.arg1 != decodeGeneration) {
                    return;
                }
                // A message whose what is not 1, or whose payload is not a String, counts as no
                // code found, which hides the button and clears qrResult so a click cannot open
                // the previous result.
                if(msg.what == 1 && (msg.obj instanceof String)) {
                    qrScanButton.setVisibility(View.VISIBLE);
                    qrResult = (String) msg.obj;
                }else{
                    qrScanButton.setVisibility(View.GONE);
                    qrResult = null;
                }
            }
        };
        imageSource.h(this, new t_2<String>() {
            @Override
            public void a(String value) {
                // Empty values start no decode and leave the button as it was.
                if(!StringUtil.isEmpty(value)){
                    final int generation = ++decodeGeneration;
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The message is obtained before decoding so the success and failure
                            // paths fill and send the same one, with the generation always in
                            // arg1.
                            Message msg = qrHandler.obtainMessage();
                            msg.arg1 = generation;
                            try {
                                Bitmap bitmap = ImageUtil.getBitmap(value, true);
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                // The array holds width*height ints, e.g. a 1080x1920 image needs
                                // 2,073,600 entries.
                                int[] pixels = new int[width * height];
                                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                                k_2 source = new k_2(width, height, pixels);
                                Map hints = new HashMap();
                                hints.put(e_2.CHARACTER_SET, "utf-8");
                                hints.put(e_2.POSSIBLE_FORMATS, a_2.QR_CODE); // 只识别二维码
                                hints.put(e_2.TRY_HARDER, true);
                                t6.a_2 reader = new t6.a_2();
                                c_2 binaryBitmap = new c_2(new d6.j_2(source));
                                n_2 result = reader.a(binaryBitmap, hints);

                                msg.what = 1;
                                msg.obj = result.f();
                            }catch (Exception e){
                                // The identity check under decodeLock means only the newest decode
                                // thread clears decodeThread and queued messages, so an older
                                // failing decode cannot wipe out the state of a newer one.
                                msg.what = 0;
                                e.printStackTrace();
                                try{
                                    synchronized (decodeLock) {
                                        if (decodeThread == Thread.currentThread()) {
                                            qrHandler.removeCallbacksAndMessages(null);
                                            decodeThread.interrupt();
                                            decodeThread = null;
                                        }
                                    }
                                }catch (Exception e2){
                                    e2.printStackTrace();
                                }
                            }
                            // Sent after the failure cleanup, so this result still reaches the
                            // Handler even though earlier queued messages were removed.
                            msg.sendToTarget();
                        }
                    });
                    // Assigned under decodeLock before start, so the failure path's identity check
                    // already sees this thread.
                    synchronized (decodeLock) {
                        decodeThread = thread;
                    }
                    thread.start();
                }
            }
        });

        rootView.findViewById(R.id.btn_openImage).setOnClickListener(v -> {
            // A missing key yields an empty string rather than null.
            final String cover = arguments.getString("img_url", "");

            UIHelper.openImage(activity, null, cover, null, null, null);
        });

    }

    public s_2<String> getImageSource(){
        return imageSource;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.news_bottom_dialog_menu;
    }
}
