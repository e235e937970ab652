/*
 * Downloads one remote file into a local file on Android and reports progress to a
 * DownloadListener. start runs FileLengthTask, which probes the length with a GET, presizes the
 * file and then starts one ChunkDownloadThread per chunk (one for the whole file here). The thread
 * writes through RandomAccessFile, saves its byte count in ChunkStore so a later resumed run can
 * continue, and posts numbered messages to the Handler, which maps them to listener calls. pause,
 * resume and cancel flip volatile flags. A paused thread waits on the ChunkStore object's monitor
 * until resume or cancel notifies it.
 */
package com.evvenix.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载器
 */
public class FileDownloader {

    /**
     * Set by FileLengthTask from Content-Length and set to 0 after the probe when the server gives
     * no length. It is read by the chunk threads and by the Handler's ratio.
     */
    private int fileLength;
    /**
     * Running byte total of the current run, including the stored progress of resumed chunks. It
     * is sent as done in each progress message.
     */
    private int downloaded;

    private volatile boolean paused = false;
    private volatile boolean cancelled = false;
    private DownloadListener listener = null;

    private Handler handler;
    private ChunkStore storage;

    private FileLengthTask fileTask = null;

    /**
     * 构建文件下载器
     * 
     * @param context
     *            应用程序的上下文
     * @param listener
     *            用户监听下载过程的监听器
     */
    public FileDownloader(Context context, DownloadListener listener) {
        this.storage = new ChunkStore(context);
        this.listener = listener;

        // A Handler made with no Looper argument binds to the constructing thread's Looper, so the
        // downloader must be built on a Looper thread and every listener call runs there. The
        // codes are 0 length, 1 progress, 2 error with the exception in obj, and 3 complete; once
        // cancelled, every message is dropped.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!cancelled) {
                    if (msg.what == 0) {
                        int fileLen = msg.getData().getInt("fileLen", 0);
                        if (FileDownloader.this.listener != null) {
                            FileDownloader.this.listener.onLength(fileLen);
                        }
                    } else if (msg.what == 1) {
                        int done = msg.getData().getInt("done", 0);
                        float ratio = 0.0f;
                        // A fileLength of 0 means the length is unknown, so the ratio stays 0
                        // instead of dividing by zero. For example, done 5120 of 10240 gives 0.5.
                        if (fileLength != 0) {
                            ratio = (float) done / (float) fileLength;
                        }
                        if (FileDownloader.this.listener != null) {
                            FileDownloader.this.listener.onProgress(ratio);
                        }
                    } else if (msg.what == 2) {
                        Exception e = (Exception) msg.obj;
                        if (FileDownloader.this.listener != null) {
                            FileDownloader.this.listener.onError(e);
                        }
                    } else if (msg.what == 3) {
                        if (FileDownloader.this.listener != null) {
                            FileDownloader.this.listener.onComplete();
                        }
                    }
                }
            }
        };
    }

    /**
     * url is the remote URL and localPath the target file, matching FileLengthTask's (key, url,
     * path) order. A pending length probe is cancelled first.
     */
    public void start(String key, String url, String localPath, boolean resume) {
        // Cancelling the old task does not reach chunk threads it already started.
        if (fileTask != null) {
            fileTask.cancel(true);
            fileTask = null;
        }
        fileTask = new FileLengthTask(key, url, localPath, resume);
        fileTask.execute();
    }

    /**
     * 强制取消下载
     */
    public void cancel() {
        // Sets the flag and wakes a paused thread; chunk threads stop after their next read.
        cancelled = true;
        synchronized (storage) {
            storage.notifyAll();
        }
    }

    /**
     * 暂停下载
     */
    public void pause() {
        // Threads see the flag only after their next read. That buffer is held and written once
        // they are resumed.
        paused = true;
    }

    /**
     * 继续下载
     */
    public void resume() {
        paused = false;
        // notifyAll must be called on the object the threads wait on, ChunkStore, while holding
        // its lock.
        synchronized (storage) {
            storage.notifyAll();
        }
    }

    private final class ChunkDownloadThread extends Thread {
        private String key;
        private boolean resumeDownload;
        private URL url = null;
        private File file = null;
        private int chunkSize = 0;
        private int index = 0;

        public ChunkDownloadThread(String key, URL url, File file, int chunkSize, int index, boolean resume) {
            this.key = key;
            this.url = url;
            this.file = file;
            this.chunkSize = chunkSize;
            this.index = index;
            resumeDownload = resume;
        }

        @Override
        public void run() {
            // A stored chunk under the same key and index holds earlier progress. Its bytes join
            // the shared total so the ratio starts from where it stopped.
            ChunkInfo chunk = storage.getChunk(key, index);
            if (chunk != null) {
                downloaded += chunk.getDownloaded();
            } else {
                chunk = new ChunkInfo(key, index, 0);
                storage.addChunk(chunk);
            }

            // With chunkSize 1000, index 0 and 300 stored bytes, start is 0, offset is 300 and end
            // is 999, so the request asks for bytes=300-999.
            int start = chunkSize * index;
            int offset = start + chunk.getDownloaded();

            int end = (index + 1) * chunkSize - 1;

            try {
                // rws mode makes each write of content or metadata go synchronously to the storage
                // device.
                RandomAccessFile threadFile = new RandomAccessFile(file, "rws");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent", "AppleCoreMedia/1.0.0.9B206 (iPod; U; CPU OS 5_1_1 like Mac OS X; zh_cn)");
                conn.setReadTimeout(30 * 1000);
                if (resumeDownload) {
                    // Without a known length the range stays open-ended: bytes=300-.
                    conn.setRequestProperty("Range", "bytes=" + offset + "-" + (end >= 0 ? end : ""));
                    threadFile.seek(offset);
                } else {
                    // Without resume, the total and the chunk's count restart and writing begins at
                    // the start of the file.
                    downloaded = 0;
                    chunk.setDownloaded(0);
                    threadFile.seek(0);
                }

                InputStream inStream = conn.getInputStream();

                // Reads up to 10 KB at a time. For each buffer the order is read, check cancel,
                // wait while paused, write, then persist and report, so the stored count is raised
                // only after its bytes are written.
                int bufSize = 10 * 1024;
                byte[] buffer = new byte[bufSize];
                while (true) {
                    int count = inStream.read(buffer);
                    // End of stream closes both streams, sends code 3 and stores fileLength under
                    // the chunk's key.
                    if (count == -1) {
                        inStream.close();
                        threadFile.close();
                        Message msg = new Message();
                        msg.what = 3;
                        handler.sendMessage(msg);
                        storage.saveFileLength(chunk.getKey(), fileLength);
                        return;
                    }

                    // A cancel drops the buffer just read and ends the thread without a completion
                    // message. The stored count stays at the last written byte.
                    if (cancelled) {
                        inStream.close();
                        threadFile.close();
                        return;
                    }

                    if (paused) {
                        synchronized (storage) {
                            // Checked again under the lock, so a resume() or cancel() in between
                            // is not missed.
                            while (paused && !cancelled) {
                                try {
                                    // An interrupt is only printed; the while loop re-checks the
                                    // flags and waits again if still paused.
                                    storage.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    threadFile.write(buffer, 0, count);
                    downloaded += count;

                    chunk.setDownloaded(chunk.getDownloaded() + count);

                    storage.updateChunk(chunk);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.getData().putInt("done", downloaded);

                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Any failure, whether HTTP or file, is posted as code 2 so onError runs on the
                // Handler's thread.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = e;
                handler.sendMessage(msg);
                e.printStackTrace();
            }

        }
    }

    private class FileLengthTask extends AsyncTask<Void, Integer, Void> {

        String path;
        String url;
        String key;
        boolean resumeDownload;

        public FileLengthTask(String key, String url, String path, boolean resume) {
            super();
            this.key = key;
            this.url = url;
            this.path = path;
            this.resumeDownload = resume;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a background thread; results reach the listener only through the Handler.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.addRequestProperty("User-Agent", "AppleCoreMedia/1.0.0.9B206 (iPod; U; CPU OS 5_1_1 like Mac OS X; zh_cn)");
                conn.setConnectTimeout(30 * 1000);

                // getContentLength gives -1 when the server sends no length, which is turned into
                // 0 below once the file is opened.
                if (conn.getResponseCode() == 200) {
                    fileLength = conn.getContentLength();
                    conn.disconnect();

                    // The length is stored only when the target file does not exist yet; opening
                    // it in rws mode below creates it.
                    File file = new File(path);
                    if (!file.exists()) {
                        storage.saveFileLength(key, fileLength);
                    }

                    RandomAccessFile threadFile = new RandomAccessFile(file, "rws");
                    if (fileLength > 0) {
                        threadFile.setLength(fileLength);
                    } else {
                        fileLength = 0;
                    }
                    threadFile.close();

                    Message msg = new Message();
                    msg.what = 0;
                    msg.getData().putInt("fileLen", fileLength);
                    handler.sendMessage(msg);

                    // 只用一个分片，由一个线程下载整个文件
                    int num = 1;
                    // Rounds up so the chunks cover the whole file: 10240 bytes in one chunk gives
                    // 10240. With fileLength 0, chunkSize is 0 and the thread's end becomes -1.
                    int chunkSize = (fileLength + num - 1) / num;
                    if (!cancelled) {
                        // Each run counts its total anew; resumed chunks add their stored bytes.
                        downloaded = 0;
                        for (int i = 0; i < num; i++) {
                            new ChunkDownloadThread(key, url, file, chunkSize, i, resumeDownload).start();
                        }
                    }
                } else if (conn.getResponseCode() == 404) {
                    // Non-200 answers are thrown so the catch reports them as code 2. A 404
                    // becomes FileNotFoundException, and any other code becomes
                    // IllegalArgumentException with the code in the message.
                    throw new FileNotFoundException("404 path: " + this.url);
                } else {
                    throw new IllegalArgumentException(conn.getResponseCode() + " path: " + this.url);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = e;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread once doInBackground returns, which is after the chunk thread
            // starts, not after it finishes. A later start then finds no task to cancel.
            FileDownloader.this.fileTask = null;
        }
    }

    /**
     * 下载文件接口
     */
    public interface DownloadListener {
        /**
         * 下载进度通知回调
         * 
         * @param ratio
         *            下载进度的浮点型数字
         */
        public void onProgress(float ratio);

        /**
         * 下载长度变化回调
         * 
         * @param total
         *            当前下载的总长度
         */
        public void onLength(int total);

        /**
         * 下载出现异常回调
         * 
         * @param e
         *            代表错误的异常类对象
         */
        public void onError(Exception e);

        /**
         * 下载完成回调
         */
        public void onComplete();
    }
}
