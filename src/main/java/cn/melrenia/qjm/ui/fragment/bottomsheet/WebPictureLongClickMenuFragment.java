/*
 * Shows a bottom sheet with one menu row for an image long-pressed in a web page, and scans that
 * image for QR codes in the background. Each URL posted to imageUrlData starts a worker thread
 * that decodes the bitmap and runs the scan kit. The worker fills a Message obtained on the main
 * thread and sends it to a main-looper Handler. The handler drops messages from older scans,
 * updates the single ItemState and rebinds row 0. MenuAdapter then shows that state as a spinning,
 * clickable or hidden scan button, while a tap on the image opens the URL stored under img_url in
 * the arguments.
 */
package cn.melrenia.qjm.ui.fragment.bottomsheet;

import app.recycler.SimpleDividerDecoration;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.melrenia.qjm.R;
import cn.melrenia.qjm.common.ImageUtils;
import cn.melrenia.qjm.common.IntentRouter;
import cn.melrenia.qjm.common.StringDateUtils;
import cn.melrenia.qjm.ui.fragment.base.BaseBottomSheetDialogFragment;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanBase;
import com.huawei.hms.ml.scan.HmsScanFrame;
import com.huawei.hms.ml.scan.HmsScanFrameOptions;

import holder.MenuViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 网页图像长按弹出的菜单项目
 */
public class WebPictureLongClickMenuFragment extends BaseBottomSheetDialogFragment {
    /**
     * Fed by the host with the image URL and observed in initViews. Every change, including a
     * blank one, bumps scanGeneration and leads to one message for the handler.
     */
    private final MutableLiveData<String> imageUrlData = new MutableLiveData<String>();
    /**
     * Holds the state of the only menu row. initViews adds one ItemState, so getItemCount is 1 and
     * the handler edits index 0.
     */
    private List<ItemState> items = new ArrayList<>(1);
    /**
     * Taken from getArguments, or from the saved state when there are none; read only when the
     * image is tapped.
     */
    private Bundle arguments;
    private RecyclerView recyclerView;
    /**
     * Created on the main looper in initViews so scan results are applied on the UI thread. The
     * observer also uses it to obtain each message before the worker starts.
     */
    private Handler handler;
    /**
     * Only the most recent worker is tracked, so onDestroy interrupts that one alone.
     */
    private Thread scanThread;
    /**
     * Counts URLs posted to imageUrlData; the handler ignores messages from any older scan.
     */
    private int scanGeneration;
    /**
     * Written on the main thread from the latest scan's message and read there when the scan
     * button is clicked; cleared whenever no code is reported.
     */
    private String[] scanResults;

    /**
     * The host posts the URL to scan here; as a LiveData, the observer receives only the latest
     * value once the fragment is started.
     */
    public MutableLiveData<String> getImageUrlData() {
        return imageUrlData;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority over saved state; if both are null, arguments stays null.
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
        // Either field can still be null, for example when no URL ever arrived; the scan thread is
        // checked and the empty catch absorbs the rest so destruction always completes.
        try {
            if (scanThread != null) {
                scanThread.interrupt();
            }
            scanThread = null;
            handler.removeCallbacksAndMessages(null);
            handler = null;
        } catch (Exception ex) {
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.web_picture_longclick_menu;
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        recyclerView = rootView.findViewById(R.id.lvList);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new SimpleDividerDecoration(getContext(), 1));
        // The single row starts as visible and checking, so the button shows the detecting text
        // and spinner until the first result arrives.
        items.add(new ItemState());
        final MenuAdapter adapter = new MenuAdapter();
        recyclerView.setAdapter(adapter);

        // Runs on the main thread. A what of 1 carries the String[] of decoded values; any other
        // what means no code or a failed scan.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // A scan for an earlier URL can finish after a newer one was posted. For example,
                // if URL A got generation 1 and URL B generation 2, A's late message with arg1 1
                // is dropped because scanGeneration is now 2.
                if (msg.arg1 != scanGeneration) {
                    return;
                }
                if (msg.what == 1) {// 有二维码
                    scanResults = (String[]) msg.obj;
                    items.get(0).checking = false;
                    items.get(0).visible = true;
                } else {
                    items.get(0).checking = false;
                    items.get(0).visible = false;
                    scanResults = null;
                }
                // Only row 0 exists, so rebinding it is enough to swap the spinner for the button
                // or hide it.
                adapter.notifyItemChanged(0);
            }
        };
        imageUrlData.observe(this, new Observer<String>() {

            @Override
            public void onChanged(String url) {
                // 识别图像中是否有二维码
                final Message msg = handler.obtainMessage();
                msg.arg1 = ++scanGeneration;
                // A blank or null URL skips scanning and reports what 0 at once, which hides the
                // button.
                if (!StringDateUtils.isBlankOrNull(url)) {
                    scanThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Decoding and scanning run off the main thread. An exception
                                // here, including requireContext throwing once the fragment is
                                // detached, ends in the catch with what 0.
                                Bitmap bitmap = ImageUtils.decodeBitmap(url, true);
                                // Scan options: QR codes, photo mode, multiple codes
                                HmsScanFrameOptions option = new HmsScanFrameOptions.Creator()
                                        .setHmsScanTypes(HmsScanBase.QRCODE_SCAN_TYPE)
                                        .setPhotoMode(true)
                                        .setMultiMode(true).create();
                                // Use the photo scan result API
                                HmsScanFrame hmsScanFrame = new HmsScanFrame(bitmap);
                                HmsScan[] hmsScans = ScanUtil.decode(requireContext(), hmsScanFrame, option).getHmsScans();
                                // A null or empty array counts as no code found.
                                if (hmsScans != null && hmsScans.length > 0) {
                                    String[] results = new String[hmsScans.length];
                                    for (int i = 0; i < hmsScans.length; i++) {
                                        // Only the raw decoded text of each code is kept, in the
                                        // order the scan returned them.
                                        results[i] = hmsScans[i].originalValue;
                                    }
                                    msg.obj = results;
                                    msg.what = 1;
                                } else {
                                    msg.what = 0;
                                }
                            } catch (Exception e) {
                                msg.what = 0;
                                e.printStackTrace();
                                // Only this thread is interrupted; its own message is still sent
                                // at the end, so the what 0 result still arrives.
                                try {
                                    Thread.currentThread().interrupt();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Sent on both the success and the failure path, so a current scan
                            // always moves the row out of the checking state.
                            msg.sendToTarget();
                        }
                    });
                    scanThread.start();
                } else {
                    msg.what = 0;
                    msg.sendToTarget();
                }
            }
        });
    }

    /**
     * Display state of the one menu row, written by the handler and read by onBindViewHolder.
     */
    class ItemState {
        // 是否显示扫码
        public boolean visible = true;
        // 扫码过程中
        public boolean checking = true;
    }

    class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
            ItemState state = items.get(position);
            // Hiding also stops the button's loading animation before removing it from layout.
            if (state.visible) {
                holder.actionButton.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.cancel();
                holder.actionButton.setVisibility(View.GONE);
            }
            // Once checking ends, the button becomes clickable. It passes scanResults to
            // IntentRouter as they are at click time, not at bind time.
            if (!state.checking) {
                holder.actionButton.setClickable(true);
                holder.actionButton.setFocusable(true);
                holder.actionButton.setText("识别二维码");
                holder.actionButton.cancel();
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentRouter.handleScanResults(requireActivity(), scanResults);
                    }
                });
            } else {
                // While checking, clicks and focus are blocked and the spinner runs.
                holder.actionButton.setClickable(false);
                holder.actionButton.setFocusable(false);
                holder.actionButton.setText("正在检测二维码...");
                holder.actionButton.start();
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL comes from the arguments under img_url, defaulting to empty, not
                    // from imageUrlData.
                    String url = arguments.getString("img_url", "");
                    IntentRouter.openImage(getContext(), null, url, null, null, null);
                }
            });
            holder.closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When behavior is null the tap does nothing; otherwise dragging is re-enabled
                    // before the sheet is hidden.
                    if (behavior != null) {
                        setDraggable(true);
                        // 5: 隐藏状态
                        behavior.setState(5);
                    }
                }
            });
        }

        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            View view = inflater.inflate(R.layout.web_picture_longclick_menu_item, parent, false);
            MenuViewHolder holder = new MenuViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
