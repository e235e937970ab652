// Stand-in for the Umeng feedback service: opens a plain conversation screen in a dialog
// where the user writes feedback, kept in the app's preferences.
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class FeedbackAgent {
    private Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /**
     * Shows a plain dialog and saves the text locally; the Umeng SDK opens its own feedback
     * activity and sends the text to its service.
     */
    public void startFeedbackActivity() {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context).setTitle("feedback").setView(input)
                .setPositiveButton("send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.getSharedPreferences("feedback", Context.MODE_PRIVATE).edit()
                                .putString(String.valueOf(System.currentTimeMillis()), input.getText().toString()).commit();
                    }
                }).show();
    }
}
