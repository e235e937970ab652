/*
 * Process-wide dispatcher over three fixed thread pools of 1, 3 and 2 threads. Each runnable goes
 * to a pool by priority. High or normal work spills into a less busy pool when its own has no idle
 * thread, while low work stays in the low pool. Null runnables and unknown priorities are dropped
 * without notice.
 */
package com.evvenix.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskExecutor {
    public static final int PRIORITY_HIGH = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;

    private static TaskExecutor instance;

    private final int serialPoolSize = 1;
    private final int normalPoolSize = 3;
    private final int lowPoolSize = 2;

    private ThreadPoolExecutor serialExecutor;
    private ThreadPoolExecutor normalExecutor;
    private ThreadPoolExecutor lowExecutor;

    private TaskExecutor() {
        // The casts hold because newFixedThreadPool returns a ThreadPoolExecutor, whose
        // getActiveCount the routing below relies on.
        serialExecutor = (ThreadPoolExecutor) Executors
                .newFixedThreadPool(serialPoolSize);
        normalExecutor = (ThreadPoolExecutor) Executors
                .newFixedThreadPool(normalPoolSize);
        lowExecutor = (ThreadPoolExecutor) Executors
                .newFixedThreadPool(lowPoolSize);
    }

    /**
     * Created lazily on the first call.
     */
    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        execute(runnable, PRIORITY_NORMAL);
    }

    public void execute(Runnable runnable, int priority) {
        if (runnable != null) {
            switch (priority) {
            case PRIORITY_HIGH:
                // Example: if the single serial thread is busy and the low pool has 1 of 2 active,
                // the task goes to low. If low is full and normal has 2 of 3 active, it goes to
                // normal. Otherwise it waits in the serial queue.
                if (serialExecutor.getActiveCount() == serialPoolSize
                        && lowExecutor.getActiveCount() < lowPoolSize) {
                    lowExecutor.execute(runnable);
                } else if (serialExecutor.getActiveCount() == serialPoolSize
                        && normalExecutor.getActiveCount() < normalPoolSize) {
                    normalExecutor.execute(runnable);
                } else {
                    serialExecutor.execute(runnable);
                }
                break;
            case PRIORITY_NORMAL:
                // Normal work borrows only from the low pool, never from the serial one.
                if (normalExecutor.getActiveCount() == normalPoolSize
                        && lowExecutor.getActiveCount() < lowPoolSize) {
                    lowExecutor.execute(runnable);
                } else {
                    normalExecutor.execute(runnable);
                }
                break;
            case PRIORITY_LOW:
                lowExecutor.execute(runnable);
                break;
            default:
                break;
            }
        }
    }
}
