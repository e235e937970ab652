/*
 * Shows a loaded drawable on its view and only logs load failures.
 */
package com.evvenix.base;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

public class DefaultImageListener implements ImageLoader.ImageLoadListener {


    @Override
    public void onLoaded(final ImageView view, final Drawable drawable) {
        if (view == null || drawable == null) {
            return;
        }
        // view.post moves the update onto the view's UI thread, so onLoaded may be called from any
        // thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setImageDrawable(drawable);
            }
        });
    }

    @Override
    public void onError(ImageView view) {
        Log.e("DefaultImageLoadListener", "onError");
    }
}
