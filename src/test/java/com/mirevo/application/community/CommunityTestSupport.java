/*
 * Shared steps for the community screen tests: login signs the seed account in through AccountAPI,
 * and clickRow lays a list out, clicks one of its rows and returns the Intent that the click
 * started, so a test can follow it to the next screen.
 */
package com.mirevo.application.community;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.mirevo.application.NHApplication;
import com.mirevo.application.api.AccountAPI;

/** Shared steps of the community screen tests (seed user 13800000001 / 123456). */
final class CommunityTestSupport {
	private CommunityTestSupport() {
	}

	static void login() throws Exception {
		AccountAPI.userLogin(NHApplication.getInstance(), "13800000001", "123456");
	}

	/** Clicks the list row showing adapter item index (after header rows) and returns what it started. */
	static Intent clickRow(Activity from, ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		list.measure(0, 0);
		// Without a measure and layout the list has no child views, so getChildAt below would give
		// null; the 2000 px height leaves room for the rows near the top.
		list.layout(0, 0, 480, 2000);
		// getChildAt counts only the laid-out children, so the list position is made relative to
		// the first visible one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return shadowOf(from).getNextStartedActivity();
	}
}
