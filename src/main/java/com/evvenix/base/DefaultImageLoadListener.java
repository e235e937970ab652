/*
 * Image load listener that shows a loaded drawable as the view's background and only logs errors.
 */
package com.evvenix.base;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

public class DefaultImageLoadListener implements ImageLoader.ImageLoadListener {
    @Override
    public void onLoaded(final ImageView view, final Drawable drawable) {
        if (view != null && drawable != null) {
            // Posting runs the update on the view's UI thread whatever thread delivered the image;
            // a null view or drawable is ignored.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundDrawable(drawable);
                }
            });
        }
    }

    @Override
    public void onError(ImageView image) {
        Log.e("DefaultImageLoadListener", "onError");
    }
}
