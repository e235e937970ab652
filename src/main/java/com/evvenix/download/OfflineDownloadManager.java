/*
 * Keeps a single manager that downloads videos for offline play: a map holds every known task by
 * key, and a queue whose head is the only task that downloads at a time. startNext starts the head
 * once it is idle, first finding a direct URL either by polling a hidden WebView through a
 * JavaScript bridge or by resolving the stored URL on a background task. startDownload then
 * fetches one mp4 file, or an m3u8 playlist whose segments are fetched one by one while their URIs
 * are rewritten to a local server. Completion, error or pause removes the head and calls startNext
 * again. Task state is saved on a delay to a serialized meta file and rebuilt at start by matching
 * it against the directories on external storage. Wifi changes pause queued tasks and later put
 * them back.
 */
package com.evvenix.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvenix.anzoplayer.FileUtils;
import com.evvenix.base.AppConstants;
import com.evvenix.base.AppUtils;
import com.evvenix.base.YoukuUrlHelper;
import com.evvenix.model.GameVideoModel;
import com.evvenix.net.HttpUtil;
import com.evvenix.xyq.GameApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.chilicat.m3u8.ParseException;

public class OfflineDownloadManager implements FileDownloader.DownloadListener
{
	/**
	 * Set by startDownload from the URL suffix; getPlayablePath uses it to choose a local-server
	 * m3u8 URL or a plain mp4 file path.
	 */
	public enum DOWNLOAD_FILE
	{
		DL_M3U8, DL_MP4;
	};

	/**
	 * IDLE means queued and waiting for startNext, LOADING is only given to the queue head by
	 * startNext, PASUE tasks are out of the queue, and COMPLETE tasks stay in the map but are
	 * never queued again.
	 */
	public enum DOWNLOAD_STATE
	{
		// 空闲
		DL_IDLE,
		// 下载中
		DL_LOADING,
		// 暂停
		DL_PASUE,
		// 完成
		DL_COMPLETE
	};

	public static final String	M3U8_TYPE			= "m3u8";
	public static final String	MP4_TYPE			= "mp4";
	/**
	 * Working copy of the playlist; each finished segment's URI is rewritten in it and it is
	 * renamed to index.m3u8 when all are done.
	 */
	public static final String	M3U8_DL_FILE		= "m3u8.dl";
	/**
	 * Keeps the playlist's untouched URIs, so prepare can compare it with the working copy to find
	 * where to resume.
	 */
	public static final String	M3U8_BAK_FILE		= "m3u8.bak";
	/**
	 * Any file in a task directory that starts with this prefix and does not end with
	 * DOWNLOAD_SUFFIX marks the task complete in loadTasks.
	 */
	public static final String	INDEX_PREFIX		= "index";
	public static final String	INDEX_M3U8_FILE		= "index.m3u8";
	public static final String	INDEX_MP4_FILE		= "index.mp4";
	/**
	 * An mp4 is written as index.download and renamed to index.mp4 only in onComplete, so an
	 * unfinished file never counts as complete.
	 */
	public static final String	DOWNLOAD_SUFFIX		= "download";
	/**
	 * Set as the hidden WebView's user agent in startWebResolve.
	 */
	private static final String	USER_AGENT_IPAD		= "Mozilla/5.0 (iPad; CPU OS 5_1 like Mac OS X; en-us) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9B176 Safari/7534.48.3";
	/**
	 * Created on the first getInstance call.
	 */
	private static OfflineDownloadManager	instance;

	/**
	 * Exposed to the page as "Methods"; the webHandler poll calls getHTML with the src of the
	 * page's first video and source elements.
	 */
	class JsBridge
	{
		public void getHTML(String url)
		{
			// Both polling scripts and each repeated poll may report a value, so only the first
			// usable URL is taken.
			if (!urlFound)
			{
				System.out.println("m3u8= " + url);
				// Accepts only non-empty values that start with http, compared in lower case, and
				// rejects the text "undefined".
				if (url != null && !url.equals("") && !url.toLowerCase().equals("undefined") && url.toLowerCase().startsWith("http"))
				{
					urlFound = true;
					// Follows Location headers with network calls before the URL is stored on the
					// task.
					url = resolveRedirect(url);
					// The task was attached as the WebView's tag in startWebResolve.
					DownloadTaskInfo info = (DownloadTaskInfo) webView.getTag();
					info.finalUrl = url;
					// Both pending timers are dropped so no further poll or timeout runs after the
					// URL is found; MSG_URL_FOUND then starts the download on the handler's
					// thread.
					webHandler.removeMessages(MSG_CHECK_URL);
					webHandler.removeMessages(MSG_TIMEOUT);
					webHandler.sendEmptyMessage(MSG_URL_FOUND);
				}
			}
		}
	}

	/**
	 * On-disk form of a task, copied field by field to and from DownloadTaskInfo; its field names,
	 * types and serialVersionUID must stay the same for existing meta files to read back.
	 */
	public static class OfflineMetaDataEx implements Serializable
	{
		/**
		 * If it changes, ObjectInputStream rejects older meta files, readMetaFile throws and
		 * loadTasks starts with an empty map.
		 */
		private static final long	serialVersionUID	= -9058820726666400715L;
		String						mDownloadKey;
		String						mOfflineCatalog;
		DOWNLOAD_STATE				mDownLoadState;
		DOWNLOAD_FILE				mFileType;		// 区分 m3u8/mp4 两种类型文件.
		String						mFinalUrl;		// 最终url
		/**
		 * Progress as a fraction from 0 to 1.
		 */
		float						mProcess;
		int							mTotalFileSize;
		String						mUrl;
		boolean						mAutoPasue;
		int							mSpeed;
		int							mCurFileSize;
	}

	/**
	 * Message codes for saveHandler only; webHandler has its own codes.
	 */
	private static final int	MSG_SAVE_CACHE	= 1;
	private static final int	MSG_RESUME		= 2;
	// META文件读写
	private HashMap<String, DownloadTaskInfo> readMetaFile() throws Exception
	{
		// Returns null when external storage is not mounted, an empty map when the meta file is
		// missing, and passes any read or cast failure on to loadTasks.
		HashMap<String, DownloadTaskInfo> newMap = null;
		try
		{

			if (AppUtils.isExternalStorageMounted())
			{
				HashMap<String, OfflineMetaDataEx> map = null;
				File metaFile = new File(AppConstants.OFFLINE_MAP_PATH);
				if (metaFile.exists())
				{
					FileInputStream fis = new FileInputStream(metaFile);
					try
					{
						ObjectInputStream ois = new ObjectInputStream(fis);
						map = (HashMap<String, OfflineMetaDataEx>) ois.readObject();
						ois.close();
					}
					finally
					{
						fis.close();
					}
				}
				// Created even when no meta file exists, so loadTasks goes on with no tasks
				// instead of returning early.
				newMap = new HashMap<String, DownloadTaskInfo>();
				// 存储的对象不一样
				if (map != null)
				{
					// The copies have no downloader or observer, since those are never saved.
					for (String key : map.keySet())
					{
						OfflineMetaDataEx oldInfo = map.get(key);
						DownloadTaskInfo newInfo = new DownloadTaskInfo();
						newInfo.key = oldInfo.mDownloadKey;
						newInfo.catalog = oldInfo.mOfflineCatalog;
						newInfo.state = oldInfo.mDownLoadState;
						newInfo.fileType = oldInfo.mFileType;
						newInfo.finalUrl = oldInfo.mFinalUrl;
						newInfo.progress = oldInfo.mProcess;
						newInfo.totalSize = oldInfo.mTotalFileSize;
						newInfo.url = oldInfo.mUrl;
						newInfo.autoPause = oldInfo.mAutoPasue;
						newInfo.speed = oldInfo.mSpeed;
						newInfo.downloadedSize = oldInfo.mCurFileSize;
						newMap.put(key, newInfo);
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}

		return newMap;
	}

	/**
	 * Overwrites the meta file with every task in the map, completed ones included; it runs from
	 * saveHandler through scheduleSave.
	 */
	private void saveMetaFile()
	{
		HashMap<String, DownloadTaskInfo> curMap = getTaskMap();
		if (curMap != null)
		{
			try
			{
				HashMap<String, OfflineMetaDataEx> newMap = new HashMap<String, OfflineMetaDataEx>();
				for (String key : curMap.keySet())
				{
					DownloadTaskInfo newInfo = curMap.get(key);
					OfflineMetaDataEx oldInfo = new OfflineMetaDataEx();
					oldInfo.mDownloadKey = newInfo.key;
					oldInfo.mOfflineCatalog = newInfo.catalog;
					oldInfo.mDownLoadState = newInfo.state;
					oldInfo.mFileType = newInfo.fileType;
					oldInfo.mFinalUrl = newInfo.finalUrl;
					oldInfo.mProcess = newInfo.progress;
					oldInfo.mTotalFileSize = newInfo.totalSize;
					oldInfo.mUrl = newInfo.url;
					oldInfo.mAutoPasue = newInfo.autoPause;
					oldInfo.mSpeed = newInfo.speed;
					oldInfo.mCurFileSize = newInfo.downloadedSize;
					newMap.put(key, oldInfo);
				}

				// Opening the stream truncates the old file; failures are only printed, and the
				// tasks in memory stay as they are.
				FileOutputStream fos = new FileOutputStream(AppConstants.OFFLINE_MAP_PATH);
				try
				{
					// The descriptor is taken first so the flushed bytes can be synced to storage
					// before the stream closes.
					FileDescriptor fd = fos.getFD();
					ObjectOutputStream bos = new ObjectOutputStream(fos);
					bos.writeObject(newMap);
					bos.flush();
					fd.sync();
					bos.close();
				}
				finally
				{
					fos.close();
				}
			}
			catch (FileNotFoundException ex)
			{
				ex.printStackTrace();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	// 传输相关
	public class DownloadTaskInfo
	{
		/**
		 * Map key of the task, also used to look up its cached video model when it completes.
		 */
		public String			key;
		/**
		 * Name of the task's directory under the video root, made from the key with
		 * FileUtils.cleanUrl.
		 */
		public String			catalog;
		/**
		 * Page loaded in the hidden WebView when finalUrl is empty.
		 */
		public String			url;
		/**
		 * Direct media URL; startDownload reads its suffix to choose m3u8 or mp4.
		 */
		public String			finalUrl;
		public DOWNLOAD_STATE	state;
		public DOWNLOAD_FILE	fileType;
		public boolean			autoPause;
		public float			progress;
		/**
		 * In bytes: the mp4 length from onLength, or the directory size when an m3u8 task
		 * finishes.
		 */
		public int				totalSize;
		public int				downloadedSize;
		/**
		 * Bytes per second, measured over the intervals in the onProgress methods.
		 */
		public int				speed;
		/**
		 * Set only while this task is the head and loading; cleared on pause, stop, error and
		 * completion.
		 */
		public FileDownloader	downloader;
		/**
		 * UI callback for this task; may be null, and every call checks it.
		 */
		public DownloadObserver	observer;
	}

	/**
	 * Stays null until loadTasks builds it, so getTaskMap tries to load again on each call until
	 * then.
	 */
	private HashMap<String, DownloadTaskInfo>	taskMap			= null;
	/**
	 * The head is the current task; the rest wait as IDLE until they reach the head.
	 */
	private LinkedList<DownloadTaskInfo>		taskQueue		= new LinkedList<DownloadTaskInfo>();
	private Context								appContext;
	private M3u8Downloader						m3u8Downloader;
	private M3u8FetchTask						fetchTask		= null;
	private UrlResolveTask						resolveTask		= null;
	/**
	 * Runs saves and wifi resumes on the thread whose Looper created the manager.
	 */
	private Handler								saveHandler		= new Handler()
																{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == MSG_SAVE_CACHE)
			{
				saveMetaFile();
			}
			else if (msg.what == MSG_RESUME)
			{
				resumeAutoTasks();
			}
		}
	};
	/**
	 * Tracks the last known wifi state so leaving wifi is handled once, on the first change away
	 * from it.
	 */
	private boolean								onWifi			= true;
	private ManagerListener						listener;
	/**
	 * Only used as the parent of the low disk space dialog; a weak reference does not keep a
	 * closed screen alive.
	 */
	private WeakReference<Activity>				activity		= new WeakReference<Activity>(null);
	/**
	 * Loading here may already requeue auto-paused tasks when the device is on wifi.
	 */
	private OfflineDownloadManager()
	{
		appContext = GameApplication.context;
		m3u8Downloader = new M3u8Downloader();
		loadTasks();
	}

	public void setListener(ManagerListener listener)
	{
		this.listener = listener;
	}

	public void setActivity(Activity activity)
	{
		this.activity = new WeakReference<Activity>(activity);
	}

	public static OfflineDownloadManager getInstance()
	{
		if (instance == null)
		{
			instance = new OfflineDownloadManager();
		}
		return instance;
	}

	/**
	 * Does nothing once the map is built, because loadTasks only works while taskMap is null.
	 */
	public void reload()
	{
		loadTasks();
	}

	private HashMap<String, DownloadTaskInfo> getTaskMap()
	{
		if (taskMap == null)
		{
			loadTasks();
		}
		return taskMap;
	}

	/**
	 * Keeps only meta entries whose directory still exists and marks each complete or paused from
	 * the files inside it, so a task left loading by an earlier run comes back paused with its
	 * autoPause flag kept.
	 */
	private void loadTasks()
	{
		if (taskMap == null)
		{
			try
			{
				HashMap<String, DownloadTaskInfo> map = readMetaFile();
				if (map == null)
					return;
				if (AppUtils.isExternalStorageMounted())
				{
					taskMap = new HashMap<String, OfflineDownloadManager.DownloadTaskInfo>();
					File root = new File(AppConstants.VIDEO_DIR);
					File[] files = root.listFiles();
					for (int i = 0; i < files.length; i++)
					{
						File file = files[i];
						if (file.isDirectory())
						{
							File[] subFiles = file.listFiles();
							boolean completed = false;
							for (int j = 0; j < subFiles.length; j++)
							{
								// For example index.mp4 or index.m3u8 mark a task complete, while
								// index.download, m3u8.dl and numbered .ts files do not.
								if (subFiles[j].getName().startsWith(INDEX_PREFIX) && !subFiles[j].getName().endsWith(DOWNLOAD_SUFFIX))
								{
									completed = true;
									break;
								}
							}
							String catalog = file.getName();
							// The directory name equals the task catalog, so the meta entry is
							// found by catalog rather than by key.
							DownloadTaskInfo task = findTaskByCatalog(catalog, map);
							if (task != null)
							{
								if (completed)
								{
									task.state = DOWNLOAD_STATE.DL_COMPLETE;
									task.progress = 1.0f;
									// Meta entries saved without a size get the directory size
									// instead.
									if (task.totalSize == 0)
										task.totalSize = (int) FileUtils.getVideoDirSize(task.catalog);
								}
								else
									task.state = DOWNLOAD_STATE.DL_PASUE;
								taskMap.put(task.key, task);
							}
						}
					}
				}
				if (taskMap != null && !taskMap.isEmpty())
				{
					// On wifi, tasks with autoPause set are put back in the queue right away.
					if (AppUtils.getNetworkType().equals("wifi"))
					{
						onWifi = true;
						resumeAutoTasks();
					}
				}

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// An unreadable meta file leaves no tasks to restore: start with none, so new ones are kept and saved.
				if (taskMap == null)
					taskMap = new HashMap<String, OfflineDownloadManager.DownloadTaskInfo>();
			}
		}
	}

	/**
	 * Linear scan that returns the first task with a matching catalog, or null.
	 */
	private DownloadTaskInfo findTaskByCatalog(String catalog, HashMap<String, DownloadTaskInfo> old)
	{
		if (catalog == null || old == null)
			return null;
		Set<String> keys = old.keySet();
		for (String key : keys)
		{
			DownloadTaskInfo task = old.get(key);
			if (catalog.equals(task.catalog))
				return task;
		}
		return null;
	}

	/**
	 * Any number of changes within 800 ms produce one save: a second call while a save is pending
	 * returns at once.
	 */
	public void scheduleSave()
	{
		if (saveHandler.hasMessages(MSG_SAVE_CACHE))
			return;
		Message msg = new Message();
		msg.what = MSG_SAVE_CACHE;
		saveHandler.sendMessageDelayed(msg, 800);
	}

	/**
	 * Returns the task for the key, new or existing; a completed task comes back untouched, and
	 * wifiOnly off wifi keeps the task out of the queue.
	 */
	public DownloadTaskInfo addDownload(String key, String url, String finalUrl, DownloadObserver observer, boolean autoPause, boolean wifiOnly)
	{
		boolean ret = true;
		DownloadTaskInfo info = getTask(key);
		if (info != null)
		{
			if (info.state == DOWNLOAD_STATE.DL_COMPLETE)
				return info;
			info.observer = observer;
			info.speed = 0;
			info.autoPause = autoPause;
			DownloadTaskInfo currentTask = currentTask();
			int index = taskQueue.indexOf(info);
			// When the task is already the head, only its observer, speed and autoPause change and
			// its download keeps going.
			if (currentTask != info)
			{
				// A queued task jumps the queue: the old head is stopped back to IDLE and stays
				// second, e.g. [A,B,C] with B added becomes [B,A,C] and B starts.
				if (index != -1)
				{
					stopCurrent();
					taskQueue.remove(index);
					taskQueue.addFirst(info);
				}
				else if (!wifiOnly || AppUtils.getNetworkType().equals("wifi"))
				{
					// A paused task is reset to IDLE and joins the end of the queue.
					info.state = DOWNLOAD_STATE.DL_IDLE;
					taskQueue.add(info);
				}
				else
					ret = false;
			}
		}
		else
		{
			info = new DownloadTaskInfo();
			info.speed = 0;
			info.url = url;
			info.autoPause = autoPause;
			info.key = key;
			info.finalUrl = finalUrl;
			info.observer = observer;
			info.progress = 0.0f;
			info.state = DOWNLOAD_STATE.DL_IDLE;
			// The task directory is made at once, so loadTasks can find this task after a restart.
			info.catalog = FileUtils.cleanUrl(key);
			File dlPath = new File(FileUtils.resolvePath("", info.catalog));
			dlPath.mkdir();
			HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
			if (taskMap != null)
				taskMap.put(key, info);
			// Off wifi the new task is kept in the map and saved but left out of the queue, and it
			// comes back paused after a restart.
			if (wifiOnly && !AppUtils.getNetworkType().equals("wifi"))
				ret = false;
			else
				taskQueue.add(info);
		}
		// Only acts when the head is idle, so adding to the tail never disturbs a running
		// download.
		startNext();
		scheduleSave();
		return info;
	}

	/**
	 * For the head, its download is cancelled, it leaves the queue and the next task starts; a
	 * waiting task is just taken out; an unqueued task is left as it is.
	 */
	public void pauseDownload(String key, boolean autoPause)
	{
		DownloadTaskInfo info = getTask(key);
		if (info != null)
		{
			DownloadTaskInfo currentTask = currentTask();
			int index = taskQueue.indexOf(info);
			if (info == currentTask)
			{
				pauseCurrent(autoPause);
				taskQueue.removeFirst();
				startNext();
			}
			else if (index != -1)
			{
				info.autoPause = autoPause;
				info.state = DOWNLOAD_STATE.DL_PASUE;
				taskQueue.remove(info);
			}
		}
	}

	/**
	 * Puts back every auto-paused, unfinished task that is not already queued; startNext runs only
	 * when the head is not already loading.
	 */
	public void resumeAutoTasks()
	{
		DownloadTaskInfo currentTask = currentTask();
		boolean pending = false;
		if (currentTask != null && currentTask.state == DOWNLOAD_STATE.DL_LOADING)
			pending = true;
		HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
		if (taskMap != null)
		{
			Set<String> keys = taskMap.keySet();
			for (String key : keys)
			{
				DownloadTaskInfo info = taskMap.get(key);
				if (info.autoPause && info.state != DOWNLOAD_STATE.DL_COMPLETE && taskQueue.indexOf(info) == -1)
				{
					info.state = DOWNLOAD_STATE.DL_IDLE;
					taskQueue.add(info);
				}
			}
			if (!pending)
				startNext();
		}
	}

	/**
	 * Marks the head and every waiting task paused with the given autoPause flag, cancels the
	 * head's download and empties the queue.
	 */
	public void pauseAll(boolean autoPause)
	{
		pauseCurrent(autoPause);
		for (int i = 0; i < taskQueue.size(); i++)
		{
			DownloadTaskInfo info = taskQueue.get(i);
			info.state = DOWNLOAD_STATE.DL_PASUE;
			info.autoPause = autoPause;
		}
		taskQueue.clear();
	}

	/**
	 * Counts the head as well as the waiting tasks.
	 */
	public int getPendingCount()
	{
		return taskQueue.size();
	}

	/**
	 * Removes the files and the map entry; if the task was the head, its download is stopped and
	 * the next task starts.
	 */
	public void deleteTask(String key)
	{
		DownloadTaskInfo info = getTask(key);
		if (info != null)
		{
			FileUtils.deleteRecursive(FileUtils.resolvePath("", info.catalog));
			HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
			if (taskMap != null)
				taskMap.remove(key);
			int index = taskQueue.indexOf(info);
			if (index == 0)
			{
				stopCurrent();
				taskQueue.removeFirst();
				startNext();
			}
			else if (index != -1)
				taskQueue.remove(index);
			scheduleSave();
		}
	}

	/**
	 * Same as deleteTask except that removing the head does not start the next task.
	 */
	public void cancelTask(String key)
	{
		DownloadTaskInfo info = getTask(key);
		if (info != null)
		{
			FileUtils.deleteRecursive(FileUtils.resolvePath("", info.catalog));
			HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
			if (taskMap != null)
				taskMap.remove(key);
			int index = taskQueue.indexOf(info);
			if (index == 0)
			{
				stopCurrent();
				taskQueue.removeFirst();
			}
			else if (index != -1)
				taskQueue.remove(index);
			scheduleSave();
		}
	}

	/**
	 * Deletes the whole video directory, including folders no task refers to, before the map and
	 * queue are emptied.
	 */
	public void clearAll()
	{
		FileUtils.deleteRecursive(AppConstants.VIDEO_DIR);
		stopCurrent();
		HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
		if (taskMap != null)
			taskMap.clear();
		taskQueue.clear();
		scheduleSave();
	}

	public DownloadTaskInfo getTask(String key)
	{
		HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
		DownloadTaskInfo info = null;
		if (taskMap != null)
			info = taskMap.get(key);
		return info;
	}

	/**
	 * Returns null unless the key names a completed task.
	 */
	public String getPlayablePath(String key)
	{
		String result = null;

			if (key != null)
			{
				HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
				DownloadTaskInfo info = null;
				if (taskMap != null)
					info = taskMap.get(key);
				if (info != null && info.state == DOWNLOAD_STATE.DL_COMPLETE)
				{
					if (info.fileType == DOWNLOAD_FILE.DL_M3U8)
					{
						String m3u8 = FileUtils.readFile(INDEX_M3U8_FILE, info.catalog);
						// Each ":8080" in index.m3u8 is swapped for the current
						// LocalVideoServer.PORT and the file is rewritten, so later calls find no
						// match and leave it unchanged.
						m3u8 = m3u8.replaceAll(":8080", ":" + LocalVideoServer.PORT);
						FileUtils.writeText(INDEX_M3U8_FILE, info.catalog, m3u8);
						result = "http://localhost:" + LocalVideoServer.PORT + "/" + info.catalog + "/" + INDEX_M3U8_FILE;
					}
					else
					{
						result = FileUtils.resolvePath(INDEX_MP4_FILE, info.catalog);
					}
				}
			}
		return result;
	}

	/**
	 * Called only for the queue head: onPaused comes from handleError, onTotalSize from
	 * setFileLength, onCompleted from finishCurrentTask.
	 */
	public interface DownloadObserver
	{
		public void onProgress(float progress, DownloadTaskInfo task);

		public void onTotalSize(DownloadTaskInfo task);

		public void onPaused(DownloadTaskInfo task);

		public void onCompleted(DownloadTaskInfo task);
	}
	
	/**
	 * onTaskStart fires when startNext sets the head loading; onNetworkLost fires when wifi is
	 * lost while tasks are queued.
	 */
	public interface ManagerListener
	{
		public void onTaskStart(DownloadTaskInfo task);
		public void onNetworkLost();
	}

	/**
	 * Detaches every task's observer; the ManagerListener is kept.
	 */
	public void clearListeners()
	{
		HashMap<String, DownloadTaskInfo> taskMap = getTaskMap();
		if (taskMap != null)
		{
			Set<String> keys = taskMap.keySet();
			for (String key : keys)
			{
				DownloadTaskInfo info = taskMap.get(key);
				info.observer = null;
			}
		}
	}
	
	public void bindObserver(String key, DownloadObserver ob)
	{
		DownloadTaskInfo info = getTask(key);
		if (info != null)
		{
			info.observer = ob;
		}
	}

	private void setProgress(float progress)
	{
		DownloadTaskInfo task = this.currentTask();
		if (task != null)
		{
			task.progress = progress;
			if (task.observer != null)
				task.observer.onProgress(progress, task);
		}
	}

	/**
	 * Acts only when the head is loading: it is paused with its observer told, removed from the
	 * queue, and the next task starts, so an error after a pause or stop changes nothing.
	 */
	private void handleError(FileDownloader downloader)
	{
		DownloadTaskInfo task = this.currentTask();
		if (task == null)
			return;
		if (task.state == DOWNLOAD_STATE.DL_LOADING)
		{
			task.state = DOWNLOAD_STATE.DL_PASUE;
			task.downloader = null;
			if (task.observer != null)
				task.observer.onPaused(task);
			taskQueue.removeFirst();
			startNext();
		}
	}

	private void setFileLength(int length)
	{
		DownloadTaskInfo task = this.currentTask();
		if (task != null)
		{
			task.totalSize = length;
			if (task.observer != null)
				task.observer.onTotalSize(task);
		}
	}

	/**
	 * Records the finish, sets the cached model's published time in seconds (1234567 ms gives
	 * "1234"), saves and leaves the queue; startNext runs even when the queue was empty.
	 */
	private void finishCurrentTask()
	{
		DownloadTaskInfo task = this.currentTask();
		if (task != null)
		{
			task.state = DOWNLOAD_STATE.DL_COMPLETE;
			task.progress = 1.0f;
			task.downloader = null;
			if (task.fileType == DOWNLOAD_FILE.DL_M3U8)
				task.totalSize = (int) FileUtils.getVideoDirSize(task.catalog);
			VideoDownloadCache cache = new VideoDownloadCache();
			GameVideoModel.GameVideoMasterModel model = cache.getCachedModel(task.key);
			if (model != null)
			{
				model.setPublished("" + (long) (System.currentTimeMillis() * 0.001));
				VideoDownloadCache.scheduleSave();
			}
			if (task.observer != null)
				task.observer.onCompleted(task);
			taskQueue.removeFirst();
			scheduleSave();
		}
		startNext();
	}

	private DownloadTaskInfo currentTask()
	{
		if (taskQueue.size() == 0)
			return null;
		return taskQueue.get(0);
	}

	/**
	 * Leaves the task in the queue; callers remove it.
	 */
	private void pauseCurrent(boolean autoPause)
	{
		DownloadTaskInfo info = currentTask();
		if (info != null)
		{
			info.state = DOWNLOAD_STATE.DL_PASUE;
			info.autoPause = autoPause;
			if (info.downloader != null)
			{
				info.downloader.cancel();
				info.downloader = null;
			}
		}
	}

	/**
	 * Sets IDLE rather than paused, so a stopped head that stays queued is started again by
	 * startNext.
	 */
	private void stopCurrent()
	{
		DownloadTaskInfo info = currentTask();
		if (info != null)
		{
			info.state = DOWNLOAD_STATE.DL_IDLE;
			if (info.downloader != null)
			{
				info.downloader.cancel();
				info.downloader = null;
			}
		}
	}

	/**
	 * Only an IDLE head starts; if disk space is short the head stays IDLE in the queue until
	 * something calls startNext again.
	 */
	public void startNext()
	{
		DownloadTaskInfo cur = currentTask();
		if (cur == null)
			return;
		if (cur.state == DOWNLOAD_STATE.DL_IDLE)
		{
			if (checkDiskSpace())
			{
				cur.state = DOWNLOAD_STATE.DL_LOADING;
				if (listener != null)
					listener.onTaskStart(cur);
				// With no direct URL the page is loaded in the hidden WebView; otherwise the
				// stored URL is resolved on a background task.
				if (cur.finalUrl == null || cur.finalUrl.equals(""))
					startWebResolve(cur);
				else
					startUrlResolve();
			}
		}
	}

	/**
	 * Any earlier resolve is cancelled, so only the latest one goes on to startDownload.
	 */
	private void startUrlResolve()
	{
		DownloadTaskInfo cur = currentTask();
		if (cur != null)
		{
			if (resolveTask != null)
			{
				resolveTask.cancel(true);
				resolveTask = null;
			}
			resolveTask = new UrlResolveTask(cur);
			resolveTask.execute(new Void[0]);
		}
	}

	/**
	 * Resets the shared speed baseline, and for an m3u8 reuses a working playlist from an earlier
	 * run, so segments already done are not fetched again.
	 */
	private void startDownload()
	{
		DownloadTaskInfo task = currentTask();
		if (task != null)
		{
			String type = getFileType(task.finalUrl);
			if (type.equals(M3U8_TYPE))
				task.fileType = DOWNLOAD_FILE.DL_M3U8;
			else
				task.fileType = DOWNLOAD_FILE.DL_MP4;
			lastBytes = 0;
			lastTime = 0;
			scheduleSave();
			if (task.fileType == DOWNLOAD_FILE.DL_M3U8)
			{
				// 首次保存m3u8
				String m3u8dl = FileUtils.resolvePath(M3U8_DL_FILE, task.catalog);
				File m3u8 = new File(m3u8dl);
				if (m3u8.exists())
					downloadM3u8(task);
				else
				{
					fetchTask = new M3u8FetchTask(task.finalUrl);
					fetchTask.execute(new Void[0]);
				}
			}
			else
			{
				// The last argument of start differs from the segment downloads, which pass false.
				String fileName = FileUtils.resolvePath(INDEX_PREFIX + "." + DOWNLOAD_SUFFIX, task.catalog);
				task.downloader = new FileDownloader(appContext, this);
				task.downloader.start(task.key, task.finalUrl, fileName, true);
			}
		}
	}

	/**
	 * Returns false when the value from getAvailableExternalBytes is at most 0.3 and shows a
	 * notice if a live screen is set.
	 */
	private boolean checkDiskSpace()
	{
		boolean result = true;
		float availableBytes = AppUtils.getAvailableExternalBytes();
		if (availableBytes <= 0.3f)
		{
			result = false;
			// The dialog needs a screen's window: the one that last asked for a download, while it is open.
			Activity screen = activity.get();
			if (screen == null || screen.isFinishing())
				return result;
			AlertDialog.Builder builder = new AlertDialog.Builder(screen);
			builder.setTitle("可用空间不足");
			builder.setMessage("请先删除一些已缓存视频再尝试");
			builder.setPositiveButton("知道了", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});
			builder.show();
		}
		return result;
	}

	private void downloadM3u8(DownloadTaskInfo task)
	{
		m3u8Downloader.prepare(task.catalog, this, task);
		m3u8Downloader.start();
	}

	/**
	 * Downloads the playlist text off the main thread, and finish then runs on the main thread
	 * through onPostExecute.
	 */
	public class M3u8FetchTask extends AsyncTask
	{
		private String	url		= "";
		private String	content	= null;

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetch((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			finish((Void) result);
		}

		public M3u8FetchTask(String url)
		{
			this.url = url;
		}

		/**
		 * Any failure is printed and leaves content null, which finish treats as an error.
		 */
		protected Void fetch(Void... arg0)
		{
			try
			{
				InputStream stream = HttpUtil.openStream(url, false);
				content = readContent(stream);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}

		/**
		 * Writes the playlist only while the head is still loading, so a task paused during the
		 * fetch does not go on; both copies start the same, so prepare resumes at segment 0.
		 */
		protected void finish(Void result)
		{
			super.onPostExecute(result);
			fetchTask = null;
			if (content == null || content.equals(""))
				handleError(null);
			else
			{
				DownloadTaskInfo task = currentTask();
				if (task != null && task.state == DOWNLOAD_STATE.DL_LOADING)
				{
					FileUtils.writeText(M3U8_DL_FILE, task.catalog, content);
					FileUtils.writeText(M3U8_BAK_FILE, task.catalog, content);
					downloadM3u8(task);
				}
			}
		}

		/**
		 * Reads a gzip stream by hand and turns it into text with the platform's default charset;
		 * other streams go to FileUtils.readStream.
		 */
		public String readContent(InputStream stream) throws IOException
		{
			String result = "";
			if (stream instanceof GZIPInputStream)
			{
				GZIPInputStream in = (GZIPInputStream) stream;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int read = -1;
				byte[] buff = new byte[1024];
				while ((read = in.read(buff)) > 0)
					os.write(buff, 0, read);
				in.close();
				os.close();
				result = os.toString();
			}
			else if (stream instanceof InputStream)
				result = FileUtils.readStream(stream);
			return result;
		}
	}

	/**
	 * One shared instance: prepare sets the task and resume point, then each segment is fetched to
	 * <index>.ts with this object as listener until the list ends.
	 */
	public class M3u8Downloader implements FileDownloader.DownloadListener
	{
		OfflineDownloadManager	manager;
		net.chilicat.m3u8.Playlist		playlist;
		net.chilicat.m3u8.Playlist		backup;
		String					catalog;
		/**
		 * Index of the segment being fetched; -1 means there is no valid point to start from.
		 */
		int						segIndex;
		String					content;
		DownloadTaskInfo		task;

		@Override
		public void onLength(int length)
		{
			// Segments report a total size of 0; the real size is read from the directory when the
			// task finishes.
			manager.setFileLength(0);
		}

		@Override
		public void onProgress(float progress)
		{
			// Each segment is an equal share: with 10 segments, segIndex 3 and progress 0.5,
			// overall progress is 0.1 × 3.5 = 0.35.
			float segProgress = 1.0f / (float) playlist.getElements().size() * (float) (segIndex + progress);
			if (lastTime == 0)
			{
				lastTime = System.currentTimeMillis();
				lastBytes = (int) FileUtils.getVideoDirSize(this.catalog);
				task.downloadedSize = lastBytes;
			}
			else
			{
				long stamp = System.currentTimeMillis();
				float diff = (float) (stamp - lastTime) / 1000.0f;
				// Speed is taken from the growth of the directory over more than 5 s, e.g.
				// 2,000,000 bytes in 5.5 s gives 363,636 bytes per second.
				if (diff > 5.0)
				{
					int total = (int) FileUtils.getVideoDirSize(this.catalog);
					task.speed = (int) ((total - lastBytes) / diff);
					task.downloadedSize = total;
					lastTime = stamp;
					lastBytes = total;
				}
			}
			manager.setProgress(segProgress);
		}

		@Override
		public void onError(Exception ex)
		{
			// A missing segment after the first is skipped and keeps its remote URI in the
			// playlist; any other failure pauses the task.
			boolean missing = false;
			if (ex != null && ex instanceof FileNotFoundException)
				missing = true;
			// 非首段的缺失分片直接跳过
			if (segIndex == 0 || !missing)
				manager.handleError(task.downloader);
			else
			{
				++segIndex;
				downloadNext();
			}
		}

		@Override
		public void onComplete()
		{
			net.chilicat.m3u8.Element segment = playlist.getElements().get(segIndex);
			String oldUrl = segment.getURI().toString();
			String newUrl;
			if (oldUrl.split("\\?").length > 1)
			{
				String params = oldUrl.split("\\?")[1];
				newUrl = "http://localhost:" + LocalVideoServer.PORT + "/" + catalog + "/" + segIndex + ".ts?" + params;
			}
			else
				newUrl = "http://localhost:" + LocalVideoServer.PORT + "/" + catalog + "/" + segIndex + ".ts";
			content = content.replace(oldUrl, newUrl);
			// Saved after each segment, so the working copy records how far the download got.
			FileUtils.writeText(M3U8_DL_FILE, catalog, content);
			++segIndex;
			downloadNext();
		}

		public void start()
		{
			downloadNext();
		}

		/**
		 * Finds the resume point from the last differing URI: with 5 segments and 0–2 rewritten,
		 * the scan from the end stops at 2 and resumes at 3; if all differ, or sizes or parsing
		 * fail, segIndex stays -1.
		 */
		public void prepare(String catalog, OfflineDownloadManager manager, DownloadTaskInfo task)
		{
			this.manager = manager;
			this.catalog = catalog;
			this.task = task;
			content = FileUtils.readFile(M3U8_DL_FILE, catalog);
			String oldContent = FileUtils.readFile(M3U8_BAK_FILE, catalog);
			segIndex = -1;
			try
			{
				backup = net.chilicat.m3u8.Playlist.parse(oldContent);
				playlist = net.chilicat.m3u8.Playlist.parse(content);
				if (!(backup == null || playlist == null))
				{
					if (backup.getElements().size() == playlist.getElements().size())
					{
						// 从后往前找出最后一个已替换为本地地址的分片
						segIndex = 0;
						for (int i = playlist.getElements().size() - 1; i >= 0; i--)
						{
							net.chilicat.m3u8.Element oldSeg = backup.getElements().get(i);
							net.chilicat.m3u8.Element newSeg = playlist.getElements().get(i);
							String oldUrl = oldSeg.getURI().toString();
							String newUrl = newSeg.getURI().toString();
							if (!oldUrl.equals(newUrl))
							{
								segIndex = i + 1;
								if (segIndex == playlist.getElements().size())
									segIndex = -1;
								break;
							}
						}
					}
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Fetches the next segment, finishes the task after the last one, or reports an error when
		 * segIndex is -1.
		 */
		private void downloadNext()
		{
			if (segIndex != -1 && segIndex < playlist.getElements().size())
			{
				net.chilicat.m3u8.Element segment = playlist.getElements().get(segIndex);
				String url = segment.getURI().toString();
				String filePath = FileUtils.resolvePath(segIndex + ".ts", catalog);
				task.downloader = new FileDownloader(appContext, this);
				task.downloader.start("", url, filePath, false);
			}
			else if (segIndex != -1)
			{
				String m3u8 = FileUtils.resolvePath(INDEX_M3U8_FILE, catalog);
				String m3u8dl = FileUtils.resolvePath(M3U8_DL_FILE, catalog);
				String m3u8bak = FileUtils.resolvePath(M3U8_BAK_FILE, catalog);
				// Renaming to index.m3u8 is what makes loadTasks treat this directory as complete.
				AppUtils.renameFile(m3u8dl, m3u8);
				AppUtils.deleteFile(m3u8bak);
				manager.finishCurrentTask();
			}
			else
				manager.handleError(task.downloader);
		}
	}

	/**
	 * Shared speed baseline for both the mp4 and the m3u8 listener; startDownload resets it to 0
	 * for each new download.
	 */
	private int				lastBytes	= 0;
	private long			lastTime	= 0;
	/**
	 * Replaces the task's finalUrl with the result of the URL helper's resolveMp4Url on a
	 * background thread, then calls startDownload on the main thread.
	 */
	public class UrlResolveTask extends AsyncTask
	{
		private DownloadTaskInfo	task	= null;

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetch((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			finish((Void) result);
		}

		public UrlResolveTask(DownloadTaskInfo task)
		{
			super();
			this.task = task;
		}

		protected Void fetch(Void... arg0)
		{
			task.finalUrl = YoukuUrlHelper.resolveMp4Url(task.finalUrl);
			return null;
		}

		protected void finish(Void result)
		{
			super.onPostExecute(result);
			resolveTask = null;
			startDownload();
		}
	}

	private Handler	webHandler			= new Handler()
										{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			// Polls every second until a URL is found; each poll asks the page for both the video
			// and the source element's src.
			if (msg.what == MSG_CHECK_URL && !urlFound)
			{
				webView.loadUrl("javascript:window.Methods.getHTML(document.getElementsByTagName('video')[0].src);");
				webView.loadUrl("javascript:window.Methods.getHTML(document.getElementsByTagName('source')[0].src);");
				webHandler.sendEmptyMessageDelayed(MSG_CHECK_URL, 1000l);
			}
			else if (msg.what == MSG_TIMEOUT)
			{
				webHandler.removeMessages(MSG_CHECK_URL);
				// Drops the WebView and reports an error, which pauses the head if it is still
				// loading.
				webView = null;
				onError(null);
			}
			else if (msg.what == MSG_URL_FOUND)
			{
				webHandler.removeMessages(MSG_CHECK_URL);
				webView = null;
				startDownload();
			}
		}
	};

	/**
	 * Follows Location headers until none is given or a URL points to itself; a failure at any
	 * step returns the last URL reached, e.g. A redirecting to B with no header returns B.
	 */
	public String resolveRedirect(String url)
	{
		String rtn = url;
		try
		{
			HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
			httpURLConnection.setInstanceFollowRedirects(false);
			String header = httpURLConnection.getHeaderField("Location");
			// Released before the header is read as a URL: the last response of a chain has none.
			httpURLConnection.disconnect();
			URL newUrl = new URL(header);
			rtn = newUrl.toString();

			if (!rtn.equals("") && !rtn.equals(url))
			{
				rtn = resolveRedirect(rtn);
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return rtn;
	}

	/**
	 * Each page start, redirects included, queues another poll in 1 s and a timeout in 30 s; only
	 * finding a URL clears the timeout, and the task rides along as the view's tag.
	 */
	private void startWebResolve(DownloadTaskInfo info)
	{
		webView = new WebView(appContext);
		webView.setVisibility(View.GONE);
		urlFound = false;
		WebSettings webSettings = webView.getSettings();
		webSettings.setUserAgentString(USER_AGENT_IPAD);
		webSettings.setJavaScriptEnabled(true);
		WebViewClient webviewClient = new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				webHandler.sendEmptyMessageDelayed(MSG_CHECK_URL, 1000l);
				webHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 30000l);
			}
		};
		webView.getSettings().setSaveFormData(true);
		webView.setWebViewClient(webviewClient);
		webView.requestFocus();
		webView.addJavascriptInterface(new JsBridge(), "Methods");
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				System.out.println("newProgress= " + newProgress);
			}
		});
		webView.setTag(info);
		webView.loadUrl(info.url);
	}

	/**
	 * Holds the only hidden WebView, so just one page resolve runs at a time.
	 */
	private WebView	webView;
	private boolean	urlFound	= false;

	/**
	 * Codes for webHandler; they share numbers with the saveHandler codes without clashing, since
	 * each handler reads only its own messages.
	 */
	private static final int	MSG_CHECK_URL	= 0;
	private static final int	MSG_TIMEOUT		= 1;
	private static final int	MSG_URL_FOUND	= 2;

	public String getFileType(String url)
	{
		String[] parts = url.split("\\?");
		if (parts != null && parts.length > 0)
		{
			if (parts[0].endsWith(M3U8_TYPE))
				return M3U8_TYPE;
			return MP4_TYPE;
		}
		return MP4_TYPE;
	}

	/**
	 * The mp4 FileDownloader reports the full file length here.
	 */
	@Override
	public void onLength(int length)
	{
		this.setFileLength(length);
	}
	/**
	 * Downloaded bytes follow from total size and progress: with 10,000,000 bytes, 0.3 then 0.5
	 * after 2.5 s gives (5,000,000 − 3,000,000) / 2.5 = 800,000 bytes per second, measured every 2
	 * s or more.
	 */
	@Override
	public void onProgress(float progress)
	{
		DownloadTaskInfo task = currentTask();
		if (task != null)
		{
			if (this.lastTime == 0)
			{
				this.lastTime = System.currentTimeMillis();
				this.lastBytes = (int) (task.totalSize * progress);
				task.downloadedSize = this.lastBytes;
			}
			else
			{
				long nowStamp = System.currentTimeMillis();
				int fileSize = (int) (task.totalSize * progress);
				task.downloadedSize = fileSize;
				float diff = (nowStamp - this.lastTime) / 1000.0f;
				if (diff > 2.0)
				{
					task.speed = (int) ((fileSize - this.lastBytes) / diff);
					this.lastTime = nowStamp;
					this.lastBytes = fileSize;
				}
			}
		}
		this.setProgress(progress);
	}
	@Override
	public void onError(Exception exception)
	{
		DownloadTaskInfo task = this.currentTask();
		if (task != null)
			this.handleError(task.downloader);
	}
	/**
	 * The mp4 is renamed from index.download to index.mp4 before the task is marked complete.
	 */
	@Override
	public void onComplete()
	{
		DownloadTaskInfo task = this.currentTask();
		if (task != null)
		{
			String fileName = FileUtils.resolvePath(INDEX_PREFIX + "." + DOWNLOAD_SUFFIX, task.catalog);
			String newName = FileUtils.resolvePath(INDEX_MP4_FILE, task.catalog);
			AppUtils.renameFile(fileName, newName);
			this.finishCurrentTask();
		}
	}
	/**
	 * On wifi, auto-paused tasks come back after 2 s through saveHandler; on leaving wifi the
	 * listener hears of it while tasks are still queued, before pauseAll empties the queue, and a
	 * null info counts as not wifi.
	 */
	public void onNetworkChanged(NetworkInfo info)
	{
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			onWifi = true;
			saveHandler.sendEmptyMessageDelayed(MSG_RESUME, 2000);
		}
		else if (onWifi)
		{
			onWifi = false;
			if (listener != null)
			{
				int count = getPendingCount();
				if (count > 0)
				{
					listener.onNetworkLost();
				}
			}
			pauseAll(true);
		}
	}
}
