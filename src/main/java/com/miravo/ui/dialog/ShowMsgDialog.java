/*
 * Shows a two-button dialog and blocks the caller until a button is pressed, by running a nested
 * message loop on the caller's looper. It must therefore be called on a thread that has a looper,
 * such as the main thread. The pressed button is returned.
 */
package com.miravo.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.miravo.qilibcScmBIP.R;

/**
 * A yes/no dialog that waits for its answer, as the barcode choosers do.
 */
public class ShowMsgDialog {

	private final Activity activity;
	private final String title;
	private final String message;
	private int which;

	public ShowMsgDialog(Activity activity, String title, String message, int type) {
		this.activity = activity;
		this.title = title;
		this.message = message;
	}

	/** @return 按下的按钮，DialogInterface.BUTTON_POSITIVE 为是 */
	public int showDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				// Storing the button before throwing lets showDialog return it once the loop is
				// left.
				which = button;
				// 抛出异常以退出下面的消息循环
				throw new RuntimeException();
			}
		};
		Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(activity.getString(R.string.btn_ok), listener)
				.setNegativeButton(activity.getString(R.string.btn_cancel), listener).setCancelable(false).show();
		try {
			// Dispatches events, including the button click, until the listener's exception ends
			// the loop. That exception is caught and dropped here.
			Looper.loop();
		} catch (RuntimeException ex) {
		}
		dialog.dismiss();
		return which;
	}
}
