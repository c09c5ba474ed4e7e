package com.mirevo.library.controls;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert dialogs in the light device theme, whatever the screen's theme.
 */
public class LightAlertDialog extends AlertDialog {

	protected LightAlertDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}

	public static class Builder extends AlertDialog.Builder {

		protected Builder(Context context) {
			super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		}

		public static Builder create(Context context) {
			return new Builder(context);
		}
	}
}
