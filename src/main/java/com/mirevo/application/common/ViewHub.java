/*
 * Static helpers the screens call for user feedback: toasts, a one-button AlertDialog, an exit
 * confirmation built with LightAlertDialog, field errors and the soft keyboard.
 * isAppInstalledByPackageName also writes its answer into SpManager, a side effect beyond the
 * check. drawSellerCreditLevel rebuilds a row of icon views from a numeric level.
 */
package com.mirevo.application.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mirevo.application.R;
import com.mirevo.application.data.SpManager;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.helper.FunctionHelper;

/**
 * Small view helpers shared by the screens: toasts, dialogs, input errors and credit icons.
 */
public class ViewHub {

	/**
	 * Focuses the field and shows the message as its error.
	 */
	public static void setEditError(EditText editText, String error) {
		// Focus is requested first so the error popup shows on the field that now holds focus.
		editText.requestFocus();
		editText.setError(error);
	}

	public static void showLongToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showShortToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides the soft keyboard of the view that has the focus, if any.
	 */
	public static void hideKeyboard(Activity activity) {
		// Without a focused view there is no window token to close the keyboard against, so
		// nothing is done.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static void showOkDialog(Context context, String title, String message, String okText) {
		showOkDialog(context, title, message, okText, null);
	}

	/**
	 * A dialog with one button; the listener, when given, runs on that button.
	 */
	public static void showOkDialog(Context context, String title, String message, String okText,
			DialogInterface.OnClickListener listener) {
		// A null listener still gives a button; pressing it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(okText, listener).show();
	}

	/**
	 * Asks before leaving; confirming finishes the activity.
	 */
	public static void showExitDialog(final Activity activity) {
		// The negative button has no listener, so it only closes the dialog and the activity stays
		// open.
		LightAlertDialog.Builder.create(activity).setTitle("提示").setMessage("确定要退出吗？")
				.setNegativeButton("取消", null)
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	/**
	 * Whether the package is installed. The answer is also stored with SpManager.setAppinstall,
	 * where ApplySuccessActivity reads it back.
	 */
	public static boolean isAppInstalledByPackageName(Context context, String packageName) {
		boolean installed;
		try {
			// Flag 0 asks for no extra package details; only whether the lookup throws
			// NameNotFoundException matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		// Every check overwrites the same stored flag, so the value read back later belongs to the
		// last package checked.
		SpManager.setAppinstall(context, installed);
		return installed;
	}

	/**
	 * Fills the layout with the seller's credit icons: levels 1-5 show that many red stars
	 * (s_red_1), 6-10 blue (s_blue_1), 11-15 caps (s_cap_1), 16 and up crowns (s_crown_1); the
	 * count is (level - 1) % 5 + 1, so level 7 shows 2 blue icons. Level 0 or less shows none.
	 */
	public static void drawSellerCreditLevel(Context context, LinearLayout layout, int level) {
		// Old icons are removed first, so repeated calls with a new level replace the row instead
		// of adding to it.
		layout.removeAllViews();
		int resId;
		// Tiers are chosen by upper bound, so level 0 and negative levels land in the red tier but
		// draw no icon.
		if (level <= 5)
			resId = R.drawable.s_red_1;
		else if (level <= 10)
			resId = R.drawable.s_blue_1;
		else if (level <= 15)
			resId = R.drawable.s_cap_1;
		else
			resId = R.drawable.s_crown_1;
		// For example, level 5 gives 4 % 5 + 1 = 5 red icons, level 11 gives 10 % 5 + 1 = 1 cap,
		// and level 16 gives 15 % 5 + 1 = 1 crown.
		int count = level > 0 ? (level - 1) % 5 + 1 : 0;
		// Each icon is sized by FunctionHelper.dip2px of 14, and that value is used as both width
		// and height.
		int size = FunctionHelper.dip2px(context.getResources(), 14);
		for (int i = 0; i < count; i++) {
			ImageView icon = new ImageView(context);
			icon.setImageResource(resId);
			layout.addView(icon, new LinearLayout.LayoutParams(size, size));
		}
	}
}
