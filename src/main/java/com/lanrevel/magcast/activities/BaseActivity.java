package com.lanrevel.magcast.activities;

import android.app.Activity;

/**
 * Base of the app's screens that are not issue viewers.
 */
public class BaseActivity extends Activity {
}
