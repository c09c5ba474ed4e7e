/*
 * Declares a page count and an icon resource id for each page index.
 */
package com.mirevo.application.pageindicator;

public interface IconPagerAdapter {
	int getIconResId(int index);
	int getCount();
}
