/*
 * Wraps Umeng analytics, update checking and feedback behind static helpers. Page tracking uses
 * each class's simple name, so the start and end calls for one screen must come in matching pairs.
 * Both update checks first ask the app's own server through ApiClient.checkUpdate on a background
 * task. They run the Umeng update agent only if the server did not answer "false".
 */
package com.evvenix.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.evvenix.model.DataModel;
import com.evvenix.net.ApiClient;
import com.evvenix.task.BackgroundTask;
import com.evvenix.util.Toaster;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UpdateResponse;

/**
 * Help util for Umeng Analysts Service.
 *
 */
public class UmengUtil {
    public static void flushTracking(Context context) {
        MobclickAgent.flush(context);
    }

    /**
     * Call this in the activity's resume step and pair it with endActivityTracking in its pause
     * step. Classes with the same simple name in different packages report as one page.
     */
    public static void startActivityTracking(Context context) {
        String className = context.getClass().getSimpleName();
        MobclickAgent.onPageStart(className);
        MobclickAgent.onResume(context);
    }

    public static void endActivityTracking(Context context) {
        String className = context.getClass().getSimpleName();
        MobclickAgent.onPageEnd(className);
        MobclickAgent.onPause(context);
    }

    /**
     * Marks only the page; unlike the activity variant, it does not call onResume or onPause.
     */
    public static void onFragmentStart(Fragment fragment) {
        String className = fragment.getClass().getSimpleName();
        MobclickAgent.onPageStart(className);
    }

    public static void onFragmentEnd(Fragment fragment) {
        String className = fragment.getClass().getSimpleName();
        MobclickAgent.onPageEnd(className);
    }

    public static void pauseTracking(Context context) {
        // Forwards to MobclickAgent.onKillProcess; no page end is recorded here.
        MobclickAgent.onKillProcess(context);
    }

    public static void checkForUpdate(final Context context) {

        BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>() {

            // A field of each task instance, so every check starts enabled.
            private boolean updateEnabled = true;
            private DataModel result;

            @Override
            protected Void doInBackground(Void... params) {
                result = ApiClient.checkUpdate(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Only a data value equal to "false", ignoring case, disables the update; a null
                // result, null data or any other value keeps it on.
                if (result != null && result.getData() != null) {
                    if (result.getData().equalsIgnoreCase("false")) {
                        updateEnabled = false;
                    }
                }
                if (updateEnabled) {
                    // Configures the agent for a quiet check (auto popup off, Wi-Fi only, listener
                    // cleared) and then starts it.
                    com.umeng.update.UmengUpdateAgent.setUpdateAutoPopup(false);
                    com.umeng.update.UmengUpdateAgent.setUpdateOnlyWifi(true);
                    com.umeng.update.UmengUpdateAgent.setUpdateListener(null);
                    com.umeng.update.UmengUpdateAgent.update(context);
                }
            }
        };
        task.execute();
    }

    public static void checkAndPromptUpdate(final Context context) {
        BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>() {

            private boolean updateEnabled = true;
            private DataModel result;

            @Override
            protected Void doInBackground(Void... params) {
                result = ApiClient.checkUpdate(context);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if (result != null && result.getData() != null) {
                    if (result.getData().equalsIgnoreCase("false")) {
                        updateEnabled = false;
                    }
                }
                if (updateEnabled) {
                    // Here update is called before the Wi-Fi setting and the listener are set, so
                    // those settings are applied after the request starts.
                    com.umeng.common.Log.LOG = true;
                    com.umeng.update.UmengUpdateAgent.update(context);
                    com.umeng.update.UmengUpdateAgent.setUpdateOnlyWifi(false);
                    com.umeng.update.UmengUpdateAgent.setUpdateListener(new com.umeng.update.UmengUpdateListener() {
                        @Override
                        public void onUpdateReturned(int status, UpdateResponse updateResponse) {
                            // Statuses 0 and 2 show the update dialog, 1 and 3 show a toast, and
                            // any other status does nothing.
                            switch (status) {
                                case 0:
                                    com.umeng.update.UmengUpdateAgent.showUpdateDialog(context, updateResponse);
                                    break;
                                case 1:
                                    Toaster.show("没有更新");
                                    break;
                                case 2:
                                    com.umeng.update.UmengUpdateAgent.showUpdateDialog(context, updateResponse);
                                    break;
                                case 3:
                                    Toaster.show("网络连接错误");
                                    break;
                            }
                        }
                    });
                } else {
                    // A server answer of "false" shows the same toast as status 1.
                    Toaster.show("没有更新");
                }
            }
        };
        task.execute();
    }

    /**
     * Opens the feedback screen through a new FeedbackAgent on each call.
     */
    public static void openFeedback(Context context) {
        com.umeng.fb.FeedbackAgent agent = new com.umeng.fb.FeedbackAgent(context);
        agent.startFeedbackActivity();
    }
}
