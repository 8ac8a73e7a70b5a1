package com.dorriren.fbapptemplate.util;

import android.app.AlertDialog;
import android.content.Context;

import com.dorriren.fbapptemplate.R;

/**
 * Simple message dialogs with one OK button. The context must be able to show a dialog (an
 * Activity).
 */
public class DialogHelper {

	public static void showNetworkRequiredMessage(Context ctx) {
		new AlertDialog.Builder(ctx)
				.setMessage(R.string.MSG_NO_NETWORK)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showInfoMessage(Context ctx, String title, String message) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
