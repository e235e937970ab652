/*
 * Keeps the videos chosen for offline download in a static ArrayList for order and a HashMap keyed
 * by item id for lookup, and persists the list as a serialized object file at
 * AppConstants.OFFLINE_ITEM_LIST_PATH. The pair is loaded lazily through getCachedList and
 * getCachedMap, and on load an entry is kept only while OfflineDownloadManager still has a task
 * for its id. Download, delete and remove calls change the pair and then call scheduleSave, which
 * merges nearby writes through a delayed Handler message. The downloading itself goes to the
 * OfflineDownloadManager singleton, and instances add a confirmation dialog on networks other than
 * wifi.
 */
package com.evvenix.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evvenix.base.AppConstants;
import com.evvenix.base.AppUtils;
import com.evvenix.download.OfflineDownloadManager.DOWNLOAD_STATE;
import com.evvenix.download.OfflineDownloadManager.DownloadObserver;
import com.evvenix.download.OfflineDownloadManager.DownloadTaskInfo;
import com.evvenix.download.OfflineDownloadManager.ManagerListener;
import com.evvenix.model.GameVideoModel.GameVideoMasterModel;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class VideoDownloadCache {

    /**
     * Static, so all instances share one cache. The list and map hold the same models and are set
     * or reset together.
     */
    public static ArrayList<GameVideoMasterModel> cachedList = null;
    public static HashMap<String, GameVideoMasterModel> cachedMap = null;

    private Activity activity;
    private PrepareDownloadTask prepareTask;

    private static final int MSG_SAVE = 1;
    /**
     * Created when the class is initialized, so it binds to the Looper of the thread that first
     * uses the class, and saveCache runs on that thread.
     */
    private static Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SAVE) {
                saveCache();
            }
        }
    };

    /**
     * The manager is reloaded first because loadCache keeps only models whose id has a task. When
     * both collections are already loaded, loadCache reads nothing again.
     */
    public static void load() {
        OfflineDownloadManager.getInstance().reload();
        loadCache();
    }

    /**
     * Clears the in-memory pair and the manager's tasks. The getters may load the file first, and
     * no save is scheduled here.
     */
    public static void clearAll() {
        if (getCachedList() != null) {
            getCachedList().clear();
        }
        if (getCachedMap() != null) {
            getCachedMap().clear();
        }
        OfflineDownloadManager.getInstance().clearAll();
    }

    private static ArrayList<GameVideoMasterModel> getCachedList() {
        // When storage is unmounted, both stay null and this returns null, so callers check for it.
        if (cachedList == null || cachedMap == null) {
            loadCache();
        }
        return cachedList;
    }

    private static HashMap<String, GameVideoMasterModel> getCachedMap() {
        if (cachedList == null || cachedMap == null) {
            loadCache();
        }
        return cachedMap;
    }

    @SuppressWarnings("unchecked")
    private static void loadCache() {
        if (cachedList == null || cachedMap == null) {
            // Both are reset so no half-loaded state remains.
            cachedList = null;
            cachedMap = null;

            try {
                if (AppUtils.isExternalStorageMounted()) {
                    ObjectInputStream objectInput;
                    ArrayList<GameVideoMasterModel> storedList = null;
                    FileInputStream fi = null;
                    // Made before the file is read, so a file that can't be read (cut short or
                    // corrupt) leaves them empty, as a missing one does, and new entries are kept.
                    cachedList = new ArrayList<GameVideoMasterModel>();
                    cachedMap = new HashMap<String, GameVideoMasterModel>();

                    File itemList = new File(AppConstants.OFFLINE_ITEM_LIST_PATH);
                    if (itemList.exists()) {
                        fi = new FileInputStream(itemList);
                        try {
                            // resolveClass checks every class named in the stream with
                            // isCacheClass before loading it. Any other class throws
                            // InvalidClassException, an IOException, so the catch below leaves the
                            // collections empty.
                            objectInput = new ObjectInputStream(fi) {
                                @Override
                                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                    if (!isCacheClass(desc.getName())) {
                                        throw new InvalidClassException(desc.getName(), "unexpected class in cache file");
                                    }
                                    return super.resolveClass(desc);
                                }
                            };
                            storedList = (ArrayList<GameVideoMasterModel>) objectInput.readObject();
                            objectInput.close();
                        } finally {
                            fi.close();
                        }
                    }

                    // Entries without a manager task are dropped and file order is kept: a stored
                    // [a, b, c] with tasks only for a and c gives [a, c]. The file is not
                    // rewritten until the next save.
                    if (storedList != null) {
                        for (int i = 0; i < storedList.size(); i++) {
                            GameVideoMasterModel model = storedList.get(i);
                            DownloadTaskInfo info = getTask(model.getItem_id());
                            if (info != null) {
                                cachedList.add(model);
                                cachedMap.put(model.getItem_id(), model);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isCacheClass(String name) {
        String type = name;
        // Array names are unwrapped: [[Ljava.lang.String; loses its brackets, then the L and ;
        // around the class name, leaving java.lang.String. A single letter left over, as in [I, is
        // a primitive array and is accepted.
        while (type.startsWith("[")) {
            type = type.substring(1);
        }
        if (type.length() == 1) {
            return true;
        }
        if (type.startsWith("L") && type.endsWith(";")) {
            type = type.substring(1, type.length() - 1);
        }
        // GameVideoMasterModel is nested, so its binary name has the form
        // com.evvenix.model.GameVideoModel$GameVideoMasterModel. The prefix up to the last dot is
        // the package com.evvenix.model., which admits every class in that package.
        String modelName = GameVideoMasterModel.class.getName();
        String modelPackage = modelName.substring(0, modelName.lastIndexOf('.') + 1);
        return type.startsWith("java.lang.") || type.startsWith("java.util.") || type.startsWith(modelPackage);
    }

    /**
     * Rewrites the whole file from the list only, because loadCache rebuilds the map from the
     * list. getCachedList may load first, and a null list (storage unmounted) means nothing is
     * written.
     */
    private static void saveCache() {
        ArrayList<GameVideoMasterModel> cachedList = getCachedList();
        if (cachedList != null) {
            try {
                FileOutputStream fos = new FileOutputStream(AppConstants.OFFLINE_ITEM_LIST_PATH);
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    FileDescriptor fd = fos.getFD();

                    oos.writeObject(cachedList);

                    // flush pushes the object stream's bytes into the file stream, and sync asks
                    // the device to persist them before close.
                    oos.flush();
                    fd.sync();
                    oos.close();
                } finally {
                    fos.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A model whose id is already cached is ignored. A new model goes to the front, so later
     * additions come first in the list.
     */
    private static void addCached(GameVideoMasterModel model) {
        if (model != null) {
            HashMap<String, GameVideoMasterModel> cachedMap = getCachedMap();
            if (cachedMap != null && !cachedMap.containsKey(model.getItem_id())) {
                cachedMap.put(model.getItem_id(), model);
                getCachedList().add(0, model);
            }
        }
    }

    private static void removeCached(String id) {
        HashMap<String, GameVideoMasterModel> cachedMap = getCachedMap();
        if (cachedMap != null) {
            GameVideoMasterModel model = cachedMap.get(id);
            if (model != null) {
                cachedMap.remove(id);
                // ArrayList.remove(Object) removes the first element equal to the mapped model.
                getCachedList().remove(model);
            }
        }
    }

    private static GameVideoMasterModel lookupCached(String id) {
        HashMap<String, GameVideoMasterModel> cachedMap = getCachedMap();
        if (cachedMap != null) {
            return cachedMap.get(id);
        }
        return null;
    }

    /**
     * Counts only models that have a manager task, split by state; both lists are built fresh on
     * each call.
     */
    public static int getTotalCount() {
        ArrayList<GameVideoMasterModel> unfinishedList = VideoDownloadCache.getUnfinishedList();
        ArrayList<GameVideoMasterModel> finishedList = VideoDownloadCache.getCompletedList();
        return unfinishedList.size() + finishedList.size();
    }

    public static int getPendingCount() {
        ArrayList<GameVideoMasterModel> unfinishedList = VideoDownloadCache.getUnfinishedList();
        return unfinishedList.size();
    }

    public void confirmAndDownload(Activity activity, final GameVideoMasterModel model, final DownloadObserver observer, final boolean autoPause, final boolean wifiOnly,
                                   final ConfirmCallback callback) {
        this.activity = activity;
        // A dialog the manager shows (no space left) is built on this screen.
        OfflineDownloadManager.getInstance().setActivity(activity);

        // Any network type other than wifi gets a dialog. The callback hears the choice before the
        // download starts, and the negative button only calls onConfirm(false).
        if (!AppUtils.getNetworkType().equals("wifi")) {
            // 非WIFI环境下提示用户
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage("你将使用2G或3G网络缓存视频，请确认是否继续缓存");
            dialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onConfirm(true);
                    }
                    downloadModel(model, observer, autoPause, wifiOnly);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onConfirm(false);
                    }
                }
            });
            dialog.create().show();
        } else {
            if (callback != null) {
                callback.onConfirm(true);
            }
            downloadModel(model, observer, autoPause, wifiOnly);
        }
    }

    public void downloadModel(GameVideoMasterModel model, DownloadObserver observer, boolean autoPause, boolean wifiOnly) {
        DownloadTaskInfo task = OfflineDownloadManager.getInstance().getTask(model.getItem_id());
        // With no task yet, the download is added later from PrepareDownloadTask on the main
        // thread. An existing task is re-added with its stored url and finalUrl, and in that path
        // the model is cached first.
        if (task == null) {
            prepareTask = new PrepareDownloadTask(model, observer, autoPause, wifiOnly);
            prepareTask.execute();
        } else {
            addCached(model);
            scheduleSave();
            OfflineDownloadManager.getInstance().addDownload(model.getItem_id(), task.url, task.finalUrl, observer, autoPause, wifiOnly);
        }
    }

    public void registerListener(ManagerListener listener) {
        OfflineDownloadManager.getInstance().setListener(listener);
    }

    public void bindListener(String id, DownloadObserver observer) {
        OfflineDownloadManager.getInstance().bindObserver(id, observer);
    }

    public void pauseAll() {
        OfflineDownloadManager.getInstance().pauseAll(false);
    }

    public static String getPlayablePath(String id) {
        return OfflineDownloadManager.getInstance().getPlayablePath(id);
    }

    public void pauseTask(String id) {
        OfflineDownloadManager.getInstance().pauseDownload(id, false);
    }

    /**
     * Drops the model from the cache before the manager call and schedules a save afterwards.
     */
    public void deleteTask(String id) {
        removeCached(id);
        OfflineDownloadManager.getInstance().deleteTask(id);
        scheduleSave();
    }

    /**
     * Same order as deleteTask, but the manager handles the task through cancelTask.
     */
    public void removeTask(String id) {
        removeCached(id);
        OfflineDownloadManager.getInstance().cancelTask(id);
        scheduleSave();
    }

    public void resumeAll() {
        OfflineDownloadManager.getInstance().resumeAutoTasks();
    }

    public GameVideoMasterModel getCachedModel(String id) {
        return lookupCached(id);
    }

    public static DownloadTaskInfo getTask(String id) {
        return OfflineDownloadManager.getInstance().getTask(id);
    }

    public static ArrayList<GameVideoMasterModel> getUnfinishedList() {
        ArrayList<GameVideoMasterModel> list = new ArrayList<GameVideoMasterModel>();

        ArrayList<GameVideoMasterModel> cachedList = VideoDownloadCache.getCachedList();
        if (cachedList != null) {
            for (int i = 0; i < cachedList.size(); i++) {
                GameVideoMasterModel model = cachedList.get(i);
                DownloadTaskInfo info = getTask(model.getItem_id());
                if (info != null) {
                    // A model with no task is left out of this list and of the completed list.
                    if (!info.state.equals(DOWNLOAD_STATE.DL_COMPLETE)) {
                        list.add(model);
                    }
                }
            }
        }

        return list;
    }

    public static ArrayList<GameVideoMasterModel> getCompletedList() {
        ArrayList<GameVideoMasterModel> list = new ArrayList<GameVideoMasterModel>();

        ArrayList<GameVideoMasterModel> cachedList = VideoDownloadCache.getCachedList();
        if (cachedList != null) {
            for (int i = 0; i < cachedList.size(); i++) {
                GameVideoMasterModel model = cachedList.get(i);
                DownloadTaskInfo info = getTask(model.getItem_id());
                if (info != null) {
                    if (info.state.equals(DOWNLOAD_STATE.DL_COMPLETE)) {
                        list.add(model);
                    }
                }
            }

            // Sorted with the newest published value first. Collections.sort is stable, so models
            // with equal values keep their cache order.
            Comparator<GameVideoMasterModel> comparator = new PublishedDescComparator();
            // Force the legacy merge sort implementation.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(list, comparator);
        }

        return list;
    }

    public static ArrayList<GameVideoMasterModel> getAllCachedList() {
        ArrayList<GameVideoMasterModel> list = new ArrayList<GameVideoMasterModel>();

        ArrayList<GameVideoMasterModel> cachedList = VideoDownloadCache.getCachedList();
        if (cachedList != null) {
            for (int i = 0; i < cachedList.size(); i++) {
                GameVideoMasterModel model = cachedList.get(i);
                DownloadTaskInfo info = getTask(model.getItem_id());
                if (info != null) {
                    list.add(model);
                }
            }
        }

        return list;
    }

    /**
     * Only the first model with this id is examined. If its task is missing or not complete, the
     * loop breaks and null is returned.
     */
    public static GameVideoMasterModel getCompletedModel(String id) {
        GameVideoMasterModel model = null;
        ArrayList<GameVideoMasterModel> cachedList = VideoDownloadCache.getCachedList();
        if (cachedList != null) {
            for (int i = 0; i < cachedList.size(); i++) {
                model = cachedList.get(i);
                if (model.getItem_id().equals(id)) {
                    DownloadTaskInfo info = getTask(model.getItem_id());
                    if (info != null) {
                        if (info.state.equals(DOWNLOAD_STATE.DL_COMPLETE)) {
                            return model;
                        }
                    }
                    break;
                }
            }
        }
        return null;
    }

    /**
     * doInBackground does no work, so the task only moves the manager call to onPostExecute on the
     * main thread. The url argument is null, and the model's video URL goes in the place that
     * holds finalUrl for existing tasks.
     */
    public class PrepareDownloadTask extends AsyncTask<Void, Integer, Void> {

        private DownloadObserver observer;
        private boolean autoPause;
        private boolean wifiOnly;
        private GameVideoMasterModel model;

        public PrepareDownloadTask(GameVideoMasterModel model, DownloadObserver observer, boolean autoPause, boolean wifiOnly) {
            super();
            this.observer = observer;
            this.autoPause = autoPause;
            this.wifiOnly = wifiOnly;
            this.model = model;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            OfflineDownloadManager.getInstance().addDownload(model.getItem_id(), null, model.getVideo_url(), observer, autoPause, wifiOnly);
            addCached(model);
            scheduleSave();
        }
    }

    public static class PublishedDescComparator implements Comparator<GameVideoMasterModel> {

        @Override
        public int compare(GameVideoMasterModel lhs, GameVideoMasterModel rhs) {
            return comparePublished(lhs, rhs);
        }

        /**
         * Both published strings go through AppUtils.parseLongSafe with 0L as the fallback
         * argument. The result comes from comparisons rather than subtraction, so large longs
         * cannot overflow the int. Published 200 against 100 gives -1, which puts 200 first.
         */
        public int comparePublished(GameVideoMasterModel lhs, GameVideoMasterModel rhs) {
            long left = AppUtils.parseLongSafe(lhs.getPublished(), 0L);
            long right = AppUtils.parseLongSafe(rhs.getPublished(), 0L);
            return left == right ? 0 : (left > right ? -1 : 1);
        }
    }

    public interface ConfirmCallback {
        public void onConfirm(boolean yes);
    }

    /**
     * Merges saves: while one is pending, no new one is queued. An add at 0 ms and a removal at
     * 300 ms are both written by the single save at 800 ms.
     */
    public static void scheduleSave() {
        if (!saveHandler.hasMessages(MSG_SAVE)) {
            Message msg = new Message();
            msg.what = MSG_SAVE;
            saveHandler.sendMessageDelayed(msg, 800);
        }
    }

    /**
     * Pauses every download through the manager and clears its listeners; the cached list is left
     * as it is.
     */
    public void release() {
        pauseAll();
        OfflineDownloadManager.getInstance().clearListeners();
    }
}
