/*
 * Shows the about screen with this package's installed version name; the back banner closes it.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvenix.xyq.R;

/**
 * 关于我们: the app and its version.
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        // Reads the versionName of this package. If the lookup throws, the stack trace is printed
        // and the version label keeps its layout text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.aboutus_version)).setText("版本 " + version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
