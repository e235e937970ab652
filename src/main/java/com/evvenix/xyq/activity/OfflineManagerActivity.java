package com.evvenix.xyq.activity;

import android.app.Activity;

/**
 * Stand-in until [offline] lands with the offline manager screen (take theirs on merge).
 */
public class OfflineManagerActivity extends Activity {
}
