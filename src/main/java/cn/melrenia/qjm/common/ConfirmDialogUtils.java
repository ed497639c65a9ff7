package cn.melrenia.qjm.common;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.melrenia.qjm.AppContext;
import cn.melrenia.qjm.R;

import np.com.bsubash.awesomedialoglibrary.a_2;
import np.com.bsubash.awesomedialoglibrary.a_2.e_2;

/**
 * Dialog factories. All of them go through createDialog, so none closes on a touch outside.
 */
public class ConfirmDialogUtils {
	public static a_2 showConfirmCancelDialog(Context context, String title, CharSequence message,
			e_2 onConfirmClick, e_2 onCancelClick) {
		a_2 dialog = createDialog(context, 3);
		dialog.s(title).p(message)
				.o("确定")
				.setCancelable(false);
		// Listeners are attached only when non-null. A null callback skips that call.
		if (onConfirmClick != null) {
			dialog.n(onConfirmClick);
		}

		dialog.m("取消");
		if (onCancelClick != null) {
			dialog.l(onCancelClick);
		}

		return dialog;
	}

	public static a_2 createDialog(Context context, int iconDrawable) {
		a_2 dialog = new a_2(context, iconDrawable);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static a_2 showOptionalConfirmDialog(Context context, String title, CharSequence message,
			e_2 onConfirmClick) {
		a_2 dialog = createDialog(context, 1);
		dialog.s(title).p(message).o("确定").setCancelable(false);
		if (onConfirmClick != null) {
			dialog.n(onConfirmClick);
		}

		dialog.t(false);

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
	public static a_2 showCancellableDialog(Context context, String title, CharSequence message,
			e_2 onConfirmClick, e_2 onCancelClick) {
		a_2 dialog = createDialog(context, 0);
		dialog.p(message).s(title).o("确定").t(true).m("取消");
		if (onConfirmClick != null) {
			dialog.n(onConfirmClick);
		}
		if (onCancelClick != null) {
			dialog.l(onCancelClick);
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
	public static a_2 showDelayedDialog(Context context, String title,
			String message, int autoDismissDelayMs) {
		// createTitleDialog sets cancelable to true; the next two lines turn it back off for this
		// dialog.
		final a_2 dialog = createTitleDialog(context, title);
		dialog.t(false);
		dialog.setCancelable(false);
		// 延迟几秒时间.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (dialog != null) {
						dialog.g();
					}
				} catch (Exception ex) {

				}
			}
		}, autoDismissDelayMs);
		return dialog;
	}

	public static a_2 createTitleDialog(Context context, String title) {
		a_2 dialog = createDialog(context, 5);
		// The title and its accent colour are applied only for a non-empty title.
		if (!TextUtils.isEmpty(title)) {
			dialog.s(title);
			dialog.i().a(AppContext.getInstance().resolveColor(context.getResources().getColor(R.color.colorAccent)));
		}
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
	public static a_2 showConfirmOnlyDialog(Context context, String title,
			CharSequence message, e_2 onConfirmClick) {
		a_2 dialog = createDialog(context, 3);
		dialog.s(title).p(message).o("确定").setCancelable(false);
		// onConfirmClick is passed even when null, unlike in the other factories.
		dialog.n(onConfirmClick);
		dialog.t(false);
		return dialog;
	}
}
