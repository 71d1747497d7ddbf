/*
 * Holds the current loading dialog and an optional auto-dismiss Timer in static fields. Each show
 * method first dismisses whatever is current, then creates a new LoadingDialog. The timed variants
 * also create a new Timer whose task dismisses only while that Timer is still the current one.
 * Methods touching the shared dialog and timer are synchronized on the class. showConfirmDialog
 * builds a separate MessageDialog and reports the chosen button through the static confirmed flag.
 */
package com.galberex.hp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.easething.happypet.R;
import com.galberex.hp.O2obApplication;
import com.galberex.hp.core.callback.TimeoutCallback;
import com.galberex.hp.view.dialog.BaseDialog;
import com.galberex.hp.view.dialog.LoadingDialog;
import com.galberex.hp.view.dialog.MessageDialog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DialogManager {
	private static LoadingDialog dialog;

	private static Timer timer;

	/**
	 * Auto-dismiss delay used by showLoading: 100 * 1000 ms, which is 100 seconds.
	 */
	private static int autoDismissDelay = 100 * 1000;

	private static boolean confirmed;

	/**
	 * Cancels the pending timer before closing the dialog, so a scheduled dismissal can no longer
	 * fire for it.
	 */
	public static synchronized void dismissDialog() {
		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}

		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	public static synchronized boolean isDialogShowing() {
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Guards against stale timers: each task carries the Timer that scheduled it. For example,
	 * showLoading installs T1, and a later showTimedMessage cancels T1 and installs T2. A T1 task
	 * already running then finds timer == T2 and leaves the new dialog alone.
	 */
	private static synchronized void dismissIfCurrent(Timer owner) {
		if (timer == owner) {
			dismissDialog();
		}
	}

	public static synchronized void showLoading(Activity activity) {
		if (activity == null) {
			return;
		}
		DialogManager.dismissDialog();

		LoadingDialog loadingDialog = new LoadingDialog(activity);
		loadingDialog.setMessage(activity.getResources().getString(
				R.string.dialog_msg_take_picture));
		dialog = loadingDialog;
		dialog.showLoading();
		dialog.setCancelable(true);

		if (timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}

		// The TimerTask runs on the Timer's own background thread and goes through the
		// synchronized guard.
		final Timer owner = new Timer();
		timer = owner;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				dismissIfCurrent(owner);
			}
		}, autoDismissDelay);
	}

	/**
	 * No timer is started, so this dialog stays up until it is cancelled or replaced or dismissed
	 * by another call here.
	 */
	public static synchronized void showMessage(Activity activity, String message) {
		if (activity == null) {
			return;
		}
		DialogManager.dismissDialog();

		LoadingDialog loadingDialog = new LoadingDialog(activity);
		loadingDialog.setMessage(message);
		dialog = loadingDialog;
		dialog.setCancelable(true);
		dialog.showLoading();
	}

	/**
	 * bCancel sets whether the dialog can be cancelled with the back key. The dialog closes after
	 * ms milliseconds unless another call replaces it first.
	 */
	public static synchronized void showTimedMessage(Activity activity,
			String message, boolean bCancel, long ms) {
		if (activity == null) {
			return;
		}
		DialogManager.dismissDialog();

		LoadingDialog loadingDialog = new LoadingDialog(activity);
		loadingDialog.setMessage(message);
		dialog = loadingDialog;
		dialog.setCancelable(bCancel);
		dialog.showLoading();

		final Timer owner = new Timer();
		timer = owner;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				dismissIfCurrent(owner);
			}
		}, ms);
	}

	public static synchronized void showMessageWithCallback(Activity activity, String message,
			final TimeoutCallback callback, long ms) {
		if (activity == null) {
			return;
		}
		DialogManager.dismissDialog();

		LoadingDialog loadingDialog = new LoadingDialog(activity);
		loadingDialog.setMessage(message);
		dialog = loadingDialog;
		dialog.setCancelable(true);
		dialog.showLoading();

		final Timer owner = new Timer();
		timer = owner;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// onStart runs on the Timer thread right after the guarded dismissal. If a later
				// show or dismiss call cancels the timer before ms elapses, neither the dismissal
				// nor onStart runs.
				dismissIfCurrent(owner);
				callback.onStart();
			}
		}, ms);
	}

	/**
	 * The listener is installed before dismiss, so onStart is posted 200 ms after the dialog
	 * actually closes. When no dialog is current, the callback is never invoked.
	 */
	public static synchronized void dismissWithCallback(final TimeoutCallback callback) {
		if (dialog != null) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							callback.onStart();
						}
					}, 200);
				}

			});
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * The result travels through the static confirmed field. At dismiss time, onComplete receives
	 * whatever value the last button handler stored. The dialog is not cancelable, and the cancel
	 * button, which stores false, is added only when isNeedConfirm is true.
	 */
	public static void showConfirmDialog(Activity activity,
			Map<String, String> paramMap,
			boolean isNeedConfirm, final TimeoutCallback callback) {
		if (activity == null) {
			return;
		}

		// paramMap must not be null; a missing title or content key gives null text.
		String title = paramMap.get("title");
		String content = paramMap.get("content");

		MessageDialog dlg = new MessageDialog(activity, title, content);

		dlg.setConfirmButton(activity.getString(R.string.message_dialog_confirm),
				new BaseDialog(O2obApplication.getInstance()).new ButtonCallback() {
					public void onClick2(Dialog dialog, View v) {
						confirmed = true;
					}
				});

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					callback.onComplete(confirmed);
				}
			}

		});

		if (isNeedConfirm) {
			dlg.setCancelButton(activity.getString(R.string.message_dialog_cancle),
					new BaseDialog(O2obApplication.getInstance()).new ButtonCallback() {
						public void onClick2(Dialog dialog, View v) {
							confirmed = false;
						}
					});
		}
		dlg.setCancelable(false);
		dlg.showFullWidth();
	}

}
