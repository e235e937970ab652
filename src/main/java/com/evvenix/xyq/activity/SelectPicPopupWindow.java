/*
 * Shows three buttons and launches either the camera or the gallery picker with its own request
 * code. When that activity returns, onActivityResult copies the picture into one fixed file in the
 * app cache directory and finishes. Cancelling either picker, or any error while writing, leaves
 * this window open with no result set.
 */
package com.evvenix.xyq.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.evvenix.xyq.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选择头像: take a photo or pick one from the album. The picture is written to a file and handed
 * back with result code 1 and its file Uri in "crop_image_uri", as PersonalFragment reads it.
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
    private static final int TAKE_PHOTO = 1;
    private static final int PICK_PHOTO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popuwindow);
        findViewById(R.id.btn_take_photo).setOnClickListener(this);
        findViewById(R.id.btn_pick_photo).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_take_photo) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
        } else if (v.getId() == R.id.btn_pick_photo) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, PICK_PHOTO);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result returns here without writing anything.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // The same file name is reused each time, so each new picture overwrites the previous one.
        File file = new File(getCacheDir(), "avatar_upload");
        try {
            OutputStream out = new FileOutputStream(file);
            if (requestCode == TAKE_PHOTO) {
                // without an output file the camera answers a small picture in "data"
                Bitmap photo = (Bitmap) data.getParcelableExtra("data");
                // The bitmap is written as PNG; the quality argument is ignored for this lossless
                // format.
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                // Gallery picks are copied byte for byte from the content Uri in 8 KB chunks, and
                // the loop ends when read returns -1 at the end of the stream.
                InputStream in = getContentResolver().openInputStream(data.getData());
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK.
        setResult(1, new Intent().putExtra("crop_image_uri", Uri.fromFile(file)));
        finish();
    }
}
