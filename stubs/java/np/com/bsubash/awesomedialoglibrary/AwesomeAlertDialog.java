// Stand-in for AwesomeDialog (np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog, a SweetAlert
// style dialog), not served by the registry. Type 0 is a plain alert, 1 error, 2 success, 3 warning,
// 5 progress (a wheel and no confirm button). It has a title, a content text whose links can go to
// a listener, and confirm/cancel buttons; a button without a listener dismisses the dialog.
package np.com.bsubash.awesomedialoglibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class AwesomeAlertDialog extends Dialog {
    private static final int ERROR_TYPE = 1;
    private static final int SUCCESS_TYPE = 2;
    private static final int WARNING_TYPE = 3;
    private static final int PROGRESS_TYPE = 5;

    private final int alertType;
    private final ProgressHelper progressHelper = new ProgressHelper();
    private String titleText;
    private CharSequence contentText;
    private String confirmText = "OK";
    private String cancelText = "Cancel";
    private boolean showCancel;
    private OnSweetClickListener confirmClickListener;
    private OnSweetClickListener cancelClickListener;
    private OnLinkClickListener linkClickListener;

    private LinearLayout rootView;
    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;

    public interface OnSweetClickListener {
        void onClick(AwesomeAlertDialog dialog);
    }

    public interface OnLinkClickListener {
        void onClick(String url);
    }

    public AwesomeAlertDialog(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setPadding(dp(20), dp(20), dp(20), dp(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        rootView.setBackground(background);

        if (alertType == PROGRESS_TYPE) {
            ProgressBar progressBar = new ProgressBar(context);
            progressHelper.setProgressBar(progressBar);
            rootView.addView(progressBar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        } else if (alertType == ERROR_TYPE || alertType == SUCCESS_TYPE || alertType == WARNING_TYPE) {
            TextView icon = new TextView(context);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            icon.setText(alertType == ERROR_TYPE ? "\u2715" : alertType == SUCCESS_TYPE ? "\u2713" : "!");
            icon.setTextColor(alertType == ERROR_TYPE ? 0xFFF27474 : alertType == SUCCESS_TYPE ? 0xFFA5DC86 : 0xFFF8BB86);
            rootView.addView(icon);
        }
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        titleView.setTextColor(0xFF575757);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(8), 0, 0);
        rootView.addView(titleView);
        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        contentView.setTextColor(0xFF797979);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(0, dp(10), 0, 0);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        rootView.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, dp(16), 0, 0);
        cancelButton = new Button(context);
        cancelButton.setOnClickListener(v -> {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        });
        buttons.addView(cancelButton);
        confirmButton = new Button(context);
        confirmButton.setOnClickListener(v -> {
            if (confirmClickListener != null) {
                confirmClickListener.onClick(this);
            } else {
                dismissWithAnimation();
            }
        });
        buttons.addView(confirmButton);
        rootView.addView(buttons);

        setContentView(rootView, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        updateViews();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    private void updateViews() {
        if (rootView == null) {
            return;
        }
        titleView.setText(titleText);
        titleView.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
        contentView.setText(linkedContent());
        contentView.setVisibility(TextUtils.isEmpty(contentText) ? View.GONE : View.VISIBLE);
        confirmButton.setText(confirmText);
        confirmButton.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        cancelButton.setText(cancelText);
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    // With a link listener, the content's links go to it instead of the browser.
    private CharSequence linkedContent() {
        if (linkClickListener == null || !(contentText instanceof Spanned)) {
            return contentText;
        }
        SpannableString text = new SpannableString(contentText);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            final String url = span.getURL();
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    linkClickListener.onClick(url);
                }
            }, start, end, flags);
        }
        return text;
    }

    public AwesomeAlertDialog setTitleText(String text) {
        titleText = text;
        updateViews();
        return this;
    }

    public AwesomeAlertDialog setContentText(CharSequence text) {
        contentText = text;
        updateViews();
        return this;
    }

    public AwesomeAlertDialog setConfirmText(String text) {
        confirmText = text;
        updateViews();
        return this;
    }

    public AwesomeAlertDialog setCancelText(String text) {
        cancelText = text;
        showCancel = true;
        updateViews();
        return this;
    }

    public AwesomeAlertDialog showCancelButton(boolean isShow) {
        showCancel = isShow;
        updateViews();
        return this;
    }

    public AwesomeAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public AwesomeAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelClickListener = listener;
        return this;
    }

    public AwesomeAlertDialog setOnLinkClickListener(OnLinkClickListener listener) {
        linkClickListener = listener;
        updateViews();
        return this;
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public void dismissWithAnimation() {
        if (rootView == null) {
            dismiss();
            return;
        }
        rootView.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(150).withEndAction(this::dismiss);
    }
}
