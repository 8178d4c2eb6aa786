package com.caldelix.holoaccent.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The alert dialogs of the app, built on the themed context of the activity.
 */
public class AccentAlertDialog {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
