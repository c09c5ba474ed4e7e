package com.mirevo.application;

import android.app.Activity;

/**
 * Base of the app's plain (fragment-free) screens.
 */
public class BaseActivity extends Activity {
}
