/*
 * Shows the static disclaimer layout; its only behaviour is the back banner, which finishes the
 * activity.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evvenix.xyq.R;

/**
 * 免责声明.
 */
public class DutyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty);
        findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
