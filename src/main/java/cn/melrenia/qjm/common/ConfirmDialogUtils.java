/*
 * Builds AwesomeAlertDialog instances in a few fixed shapes: confirm with cancel, confirm only,
 * cancellable, and a titled dialog that dismisses itself after a delay. Every dialog comes from
 * createDialog, which turns off dismissal by touching outside. The methods return the dialog
 * without calling show() on it, so the caller decides when it appears. A null click listener is
 * left uninstalled everywhere except showConfirmOnlyDialog.
 */
package cn.melrenia.qjm.common;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;

import np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog;
import np.com.bsubash.awesomedialoglibrary.AwesomeAlertDialog.OnSweetClickListener;

public class ConfirmDialogUtils {
	public static AwesomeAlertDialog showConfirmCancelDialog(Context context, String title, CharSequence message,
			OnSweetClickListener onConfirmClick, OnSweetClickListener onCancelClick) {
		AwesomeAlertDialog dialog = createDialog(context, 3);
		dialog.setTitleText(title).setContentText(message)
				.setConfirmText("确定")
				.setCancelable(false);
		if (onConfirmClick != null) {
			dialog.setConfirmClickListener(onConfirmClick);
		}

		// The cancel label is set whether or not onCancelClick is given.
		dialog.setCancelText("取消");
		if (onCancelClick != null) {
			dialog.setCancelClickListener(onCancelClick);
		}

		return dialog;
	}

	/**
	 * The int goes unchanged to the library constructor; callers in this class pass 0, 1, 3 and 5.
	 */
	public static AwesomeAlertDialog createDialog(Context context, int iconDrawable) {
		AwesomeAlertDialog dialog = new AwesomeAlertDialog(context, iconDrawable);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static AwesomeAlertDialog showOptionalConfirmDialog(Context context, String title, CharSequence message,
			OnSweetClickListener onConfirmClick) {
		AwesomeAlertDialog dialog = createDialog(context, 1);
		dialog.setTitleText(title).setContentText(message).setConfirmText("确定").setCancelable(false);
		if (onConfirmClick != null) {
			dialog.setConfirmClickListener(onConfirmClick);
		}

		// Only the confirm button is left visible.
		dialog.showCancelButton(false);

		return dialog;
	}

    /**
     * 显示一个可取消对话框.
     * @param context
     * @param title
     * @param message
     * @param onConfirmClick
     * @param onCancelClick
     * @return
     */
	public static AwesomeAlertDialog showCancellableDialog(Context context, String title, CharSequence message,
			OnSweetClickListener onConfirmClick, OnSweetClickListener onCancelClick) {
		AwesomeAlertDialog dialog = createDialog(context, 0);
		dialog.setContentText(message).setTitleText(title).setConfirmText("确定").showCancelButton(true).setCancelText("取消");
		if (onConfirmClick != null) {
			dialog.setConfirmClickListener(onConfirmClick);
		}
		if (onCancelClick != null) {
			dialog.setCancelClickListener(onCancelClick);
		}

		return dialog;
	}

	/**
	 * 显示一个延迟对话框.
	 *
	 * @param context
	 * @param title
	 * @param message
	 * @param autoDismissDelayMs
	 * @return
	 */
	public static AwesomeAlertDialog showDelayedDialog(Context context, String title,
			String message, int autoDismissDelayMs) {
		final AwesomeAlertDialog dialog = createTitleDialog(context, title);
		dialog.setContentText(message);
		dialog.showCancelButton(false);
		dialog.setCancelable(false);
		// 延迟几秒时间.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (dialog != null) {
						dialog.dismissWithAnimation();
					}
				} catch (Exception ex) {

				}
			}
		}, autoDismissDelayMs);
		return dialog;
	}

	public static AwesomeAlertDialog createTitleDialog(Context context, String title) {
		AwesomeAlertDialog dialog = createDialog(context, 5);
		if (!TextUtils.isEmpty(title)) {
			dialog.setTitleText(title);
			// The progress bar colour is set only when a title is given, because it sits inside
			// the same check.
			dialog.getProgressHelper().setBarColor(AppContext.getInstance().resolveColor(context.getResources().getColor(R.color.colorAccent)));
		}
		// showDelayedDialog sets this back to false right afterwards, so only direct callers of
		// createTitleDialog get a cancellable dialog.
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 显示确定对话框.
	 *
	 * @param context
	 * @param title
	 * @param message
	 * @param onConfirmClick
	 * @return
	 */
	public static AwesomeAlertDialog showConfirmOnlyDialog(Context context, String title,
			CharSequence message, OnSweetClickListener onConfirmClick) {
		AwesomeAlertDialog dialog = createDialog(context, 3);
		dialog.setTitleText(title).setContentText(message).setConfirmText("确定").setCancelable(false);
		// Unlike the other builders, this sets the listener without a null check, so a null
		// onConfirmClick is passed through to the dialog.
		dialog.setConfirmClickListener(onConfirmClick);
		dialog.showCancelButton(false);
		return dialog;
	}
}
