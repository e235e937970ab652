// Stands in for the app's own InfoDetailActivity (src/main/java, still excluded) so the news page compiles
// while [detail] brings the real one into the build; delete this file when it does.
package com.evvenix.xyq.activity;

import android.app.Activity;

public class InfoDetailActivity extends Activity {
}
