package com.evvenix.xyq.activity;

import android.app.Activity;

/**
 * Placeholder so PersonalFragment compiles; the offline downloads branch writes this screen.
 */
public class OfflineManagerActivity extends Activity {
}
