/*
 * A ProgressDialog with a fixed message that neither the back key nor a touch outside can cancel,
 * so the caller must dismiss it.
 */
package com.evvenix.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while a request runs.
 */
public class LoadingDialog extends ProgressDialog {
    public LoadingDialog(Context context) {
        super(context);
        setMessage("加载中...");
        setCancelable(false);
    }
}
