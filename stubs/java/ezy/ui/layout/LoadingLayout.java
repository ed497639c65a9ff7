// Stand-in for ezy LoadingLayout (ezy.ui.layout.LoadingLayout, the app's modified copy), not served by
// the registry. It switches between its content (the child views it is given) and an empty note, an
// error note with a retry button, or a plain text note; a loading wheel shows over the content.
package ezy.ui.layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingLayout extends FrameLayout {
    private ProgressBar loadingView;
    private TextView emptyView;
    private LinearLayout errorView;
    private TextView errorTextView;
    private Button retryButton;
    private TextView textView;
    private String errorText = "加载失败";
    private OnClickListener retryListener;
    private Integer progressColor;
    private Integer buttonColor;

    public LoadingLayout(Context context) {
        super(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showContent() {
        show(null);
    }

    public void showLoading() {
        createStateViews();
        show(loadingView);
    }

    public void showEmpty() {
        createStateViews();
        show(emptyView);
    }

    public void showError() {
        createStateViews();
        errorTextView.setText(errorText);
        show(errorView);
    }

    public void showText(String text) {
        createStateViews();
        textView.setText(text);
        show(textView);
    }

    public void setErrorText(String text) {
        errorText = text;
        if (errorTextView != null) {
            errorTextView.setText(text);
        }
    }

    public void setRetryListener(OnClickListener listener) {
        retryListener = listener;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        applyColors();
    }

    public void setmButtonColor(int color) {
        buttonColor = color;
        applyColors();
    }

    // The state views go on top of the content, so they are made when first needed.
    private void createStateViews() {
        if (loadingView != null) {
            return;
        }
        Context context = getContext();
        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        emptyView = new TextView(context);
        emptyView.setText("暂无数据");
        addView(emptyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorView = new LinearLayout(context);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER_HORIZONTAL);
        errorTextView = new TextView(context);
        errorTextView.setGravity(Gravity.CENTER);
        errorView.addView(errorTextView);
        retryButton = new Button(context);
        retryButton.setText("重试");
        retryButton.setOnClickListener(v -> {
            if (retryListener != null) {
                retryListener.onClick(v);
            }
        });
        errorView.addView(retryButton);
        addView(errorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        applyColors();
    }

    private void applyColors() {
        if (loadingView != null && progressColor != null) {
            loadingView.setIndeterminateTintList(ColorStateList.valueOf(progressColor));
        }
        if (retryButton != null && buttonColor != null) {
            retryButton.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
        }
    }

    // Shows one state view, or the content when stateView is null. The loading wheel shows over
    // the content, which stays laid out so that a pull-to-refresh in it can start.
    private void show(View stateView) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isStateView = child == loadingView || child == emptyView || child == errorView || child == textView;
            child.setVisibility((isStateView ? child == stateView : stateView == null || stateView == loadingView) ? VISIBLE : GONE);
        }
    }
}
