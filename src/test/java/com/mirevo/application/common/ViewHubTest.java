/*
 * Checks two ViewHub helpers under Robolectric: drawSellerCreditLevel fills a layout with icon
 * ImageViews whose number and drawable depend on the level, and isAppInstalledByPackageName
 * answers from the package manager and records its answer in SpManager.
 */
package com.mirevo.application.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirevo.application.R;
import com.mirevo.application.data.SpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewHubTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The same layout is reused across calls, so the counts also check that each draw replaces the
	 * earlier icons: level 7 after level 5 gives 2 icons, not 7.
	 */
	private void assertIcons(LinearLayout layout, int level, int count, int resId) {
		ViewHub.drawSellerCreditLevel(context, layout, level);
		assertEquals("icons of level " + level, count, layout.getChildCount());
		for (int i = 0; i < count; i++) {
			Drawable d = ((ImageView) layout.getChildAt(i)).getDrawable();
			assertEquals("icon of level " + level, resId, shadowOf(d).getCreatedFromResId());
		}
	}

	@Test
	public void creditLevelShowsItsCountOfItsIcon() {
		LinearLayout layout = new LinearLayout(context);
		// Levels 5, 7 and 10 give 5 red, 2 blue and 5 blue icons, levels 11 and 16 give one cap
		// and one crown, and level 0 gives none, so its resId is never compared.
		assertIcons(layout, 5, 5, R.drawable.s_red_1);
		assertIcons(layout, 7, 2, R.drawable.s_blue_1);
		assertIcons(layout, 10, 5, R.drawable.s_blue_1);
		assertIcons(layout, 11, 1, R.drawable.s_cap_1);
		assertIcons(layout, 16, 1, R.drawable.s_crown_1);
		assertIcons(layout, 0, 0, R.drawable.s_red_1);
	}

	@Test
	public void installCheckIsKeptForApplySuccess() {
		assertFalse(ViewHub.isAppInstalledByPackageName(context, "com.mirevo.wp"));
		// Reading with default true and getting false shows the check stored false; after the
		// install it stores true, read with default false.
		assertFalse(SpManager.getAppinstall(context, true));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.mirevo.wp";
		shadowOf(context.getPackageManager()).installPackage(info);
		assertTrue(ViewHub.isAppInstalledByPackageName(context, "com.mirevo.wp"));
		assertTrue(SpManager.getAppinstall(context, false));
	}
}
