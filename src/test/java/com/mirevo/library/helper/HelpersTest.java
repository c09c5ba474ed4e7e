/*
 * Checks two helpers. getFriendlyTime is given a timestamp, formatted yyyy-MM-dd HH:mm:ss, taken
 * some time before now, and must answer in steps: 刚刚 under a minute, then minutes, hours and days,
 * and at eight days the date alone; the string 昨天 comes back unchanged. getImageUrl appends a
 * thumbnail suffix chosen by a size type, turns upyun: addresses into an http host, and gives an
 * empty string for an empty or null input.
 */
package com.mirevo.library.helper;

import static org.junit.Assert.assertEquals;

import com.mirevo.application.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/**
	 * A timestamp taken millis before now, to the second, in the format getFriendlyTime reads.
	 */
	private static String ago(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void friendlyTimeSteps() {
		long min = 60 * 1000L;
		assertEquals("刚刚", FunctionHelper.getFriendlyTime(ago(20 * 1000L)));
		// For example, 5 min 5 s ago reads 5分钟前.
		assertEquals("5分钟前", FunctionHelper.getFriendlyTime(ago(5 * min + 5000)));
		assertEquals("3小时前", FunctionHelper.getFriendlyTime(ago(3 * 60 * min + 5000)));
		assertEquals("6天前", FunctionHelper.getFriendlyTime(ago(6 * 24 * 60 * min + 5000)));
		String old = ago(8 * 24 * 60 * min);
		// At eight days the answer is the date part, the first 10 characters (yyyy-MM-dd).
		assertEquals(old.substring(0, 10), FunctionHelper.getFriendlyTime(old));
		assertEquals("昨天", FunctionHelper.getFriendlyTime("昨天"));
	}

	@Test
	public void imageUrlRule() {
		assertEquals("", ImageUrlExtends.getImageUrl("", 8));
		assertEquals("", ImageUrlExtends.getImageUrl(null, 8));
		assertEquals("http://img.mirevo.example/items/3.jpg!thum.300",
				ImageUrlExtends.getImageUrl("http://img.mirevo.example/items/3.jpg", 8));
		assertEquals("http://banwo-img-server.upyun.example/shop/1.jpg!thum.60",
				ImageUrlExtends.getImageUrl("upyun:banwo-img-server:/shop/1.jpg", 1));
		assertEquals("a type without a size keeps the original", "http://img.mirevo.example/a.jpg",
				ImageUrlExtends.getImageUrl("http://img.mirevo.example/a.jpg", 0));
		// grid_pic_width_small is read from resources and must give the same 300 suffix as type 8.
		int small = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.grid_pic_width_small);
		assertEquals("http://img.mirevo.example/a.jpg!thum.300",
				ImageUrlExtends.getImageUrl("http://img.mirevo.example/a.jpg", small));
	}
}
