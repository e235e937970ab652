/*
 * Base class for work that runs doInBackground on a TaskExecutor pool and reports back through a
 * Handler on the thread that built the task. execute calls onPreExecute on the caller, stores the
 * arguments and submits the task at its priority. run computes the result and posts it, and the
 * handler then calls onPostExecute unless cancel came first. Cancelling before run skips the work;
 * cancelling later only suppresses onPostExecute and posts onCancelled.
 */
package com.evvenix.task;

import android.os.Handler;
import android.os.Message;

public abstract class BackgroundTask<Params, Progress, Result> implements
        Runnable {
    private final int STATE_CREATED = 1;
    private final int STATE_STARTED = 2;
    private final int STATE_PROCESSING = 3;
    private final int STATE_PREPARED = 4;
    private final int STATE_RUNNING = 5;
    private final int STATE_FINISHED = 6;
    private final int STATE_CANCELLED = 7;

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, and tasks
     * must be built on a thread that has one. Message codes: 1 is the result, 2 is progress, 3 is
     * cancellation.
     */
    private final Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                finish((Result) msg.obj);
                break;
            case 2:
                onProgressUpdate((Progress) msg.obj);
                break;
            case 3:
                onCancelled();
                break;
            default:
                break;
            }
        }
    };
    private int priority;
    private int state;

    Params[] params;

    public BackgroundTask() {
       this(TaskExecutor.PRIORITY_NORMAL);
    }

    public BackgroundTask(int priority) {
        this.priority = priority;
        state = STATE_PREPARED;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress progress) {
    }

    protected void onCancelled() {
    }

    public final void execute(Params... params) {
        state = STATE_RUNNING;
        onPreExecute();
        this.params = params;
        TaskExecutor.getInstance().execute(this, priority);
    }

    /**
     * The cancel check happens once; a cancel during doInBackground does not stop it, and finish
     * then skips onPostExecute.
     */
    public final void run() {
        if (state == STATE_CANCELLED) {
            return;
        }
        Result result = doInBackground(params);
        sendResult(result);
    }

    protected final void publishProgress(Progress progress) {
        android.os.Message msg = handler.obtainMessage(2);
        msg.obj = progress;
        msg.sendToTarget();
    }

    /**
     * Ignored once finished; otherwise onCancelled is posted even if the task never ran.
     */
    public final void cancel() {
        if (state == STATE_FINISHED) {
            return;
        }
        state = STATE_CANCELLED;
        handler.obtainMessage(3).sendToTarget();
    }

    private void sendResult(Result result) {
        android.os.Message msg = handler.obtainMessage(1);
        msg.obj = result;
        msg.sendToTarget();
    }

    private void finish(Result result) {
        if (state != STATE_CANCELLED) {
            onPostExecute(result);
        }
        state = STATE_FINISHED;
    }
}
