/*
 * Shows one picture full screen. onCreate inflates the showimage layout, makes the back button
 * finish the activity, and passes the "url" extra to a new ImageLoader that draws into the image
 * view.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evvenix.base.DefaultImageListener;
import com.evvenix.base.ImageLoader;
import com.evvenix.xyq.R;

/**
 * 原图: the picture at the url extra.
 */
public class ShowImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showimage);
        findViewById(R.id.back_Btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        // With no url extra nothing is loaded, and the image view keeps whatever the layout gives
        // it.
        if (url != null) {
            new ImageLoader().loadImage((ImageView) findViewById(R.id.image), url, new DefaultImageListener());
        }
    }
}
