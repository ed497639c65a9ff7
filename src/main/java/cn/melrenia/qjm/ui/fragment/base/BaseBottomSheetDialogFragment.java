/*
 * Base for bottom-sheet dialogs that inflate their layout once and keep it across view recreation.
 * Subclasses supply the layout resource and extend initViews. The sheet's BottomSheetBehavior is
 * looked up in onStart, and from then on it applies the stored draggable flag and state callback.
 * The sheet also expands when shown, and it can be dismissed through the shared close button.
 */
package cn.melrenia.qjm.ui.fragment.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import org.xutils.x;

public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Null until onStart, so every use checks for null first.
     */
    protected BottomSheetBehavior<View> behavior;
    protected AppContext appContext;
    private BottomSheetBehavior.BottomSheetCallback stateCallback;
    private boolean draggable = true;
    protected View rootView;
    protected MaterialButton closeButton;
    protected TextView titleView;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Expands the sheet fully on show instead of leaving it at its peek height.
                if (behavior != null) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.bottomsheetdialog_fragment);
        appContext = AppContext.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A retained root view can still be attached to the previous container, and a view can
        // have only one parent, so it is detached before being returned again. Only the first
        // creation inflates the layout and injects xUtils annotations, but initViews runs on every
        // call.
        if (rootView != null) {
            View parent = (View) rootView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(getLayoutRes(), container, false);
            x.view().inject(this, rootView);
        }
        initViews(savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
        if (behavior != null) {
            // Unregisters the callback added in onStart.
            behavior.removeBottomSheetCallback(stateCallback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looks up the Material bottom sheet container inside the dialog window and applies the
        // draggable flag and callback stored before the sheet existed.
        behavior = BottomSheetBehavior.from((View) (getDialog().getWindow().findViewById(R.id.design_bottom_sheet)));
        behavior.setDraggable(draggable);
        if (stateCallback != null) {
            behavior.addBottomSheetCallback(stateCallback);
        }
    }

    /**
     * Takes effect only if called before onStart; later calls just store the callback.
     */
    public void setStateCallback(BottomSheetBehavior.BottomSheetCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    /**
     * Stores the flag for the next onStart and applies it at once if the behavior already exists.
     */
    protected void setDraggable(boolean draggable) {
        this.draggable = draggable;
        if (behavior != null) {
            behavior.setDraggable(draggable);
        }
    }

    /**
     * Makes the dialog cancelable and hides the sheet; before onStart it does nothing.
     */
    protected void dismissSheet() {
        if (behavior != null) {
            setCancelable(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    //获取布局额id
    protected abstract int getLayoutRes();

    //初始化view
    protected void initViews(@Nullable Bundle savedInstanceState) {
        //找出所有共同的button就行了
        closeButton = rootView.findViewById(R.id.btn_close);
        // The close button and the title are optional in subclass layouts. The title is cleared
        // here, so subclasses set their own after calling super.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
        }
        titleView = rootView.findViewById(R.id.bottom_title);
        if (titleView != null) {
            titleView.setText("");
        }
    }

    protected void setHintWithSize(EditText editText, String hint, int size) {
        SpannableString s = new SpannableString(hint);
        //设置字体大小 true表示单位是dip
        s.setSpan(new AbsoluteSizeSpan(size, true), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(new SpannedString(s));

    }
}
