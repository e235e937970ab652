/*
 * Plays a video from intent-supplied URLs in a full-screen landscape activity, with sd, hd and shd
 * sources picked from a saved default and switchable from a quality panel. After the native
 * library check, loadIntentExtras chooses currentUrl and qualityAvailable, then initPlayer builds
 * the controller, registers this activity as the player's listener and calls playCurrent.
 * playCurrent either sends an .m3u8 URL through M3u8Loader, whose callback later calls
 * seekBackAndResume, or calls seekBackAndResume directly to set the URI and seek back near
 * lastPosition. Positions are stored per item id in PLAY_SETTING, and errors step the quality
 * down.
 */
package com.evvenix.anzoplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.anzoplayer.widget.ErrorReportPanel;
import com.evvenix.anzoplayer.widget.GestureOverlay;
import com.evvenix.anzoplayer.widget.MediaControllerView;
import com.evvenix.anzoplayer.widget.QualityPanel;
import com.evvenix.anzoplayer.widget.VideoView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnSeekCompleteListener;

/**
 * The activity is itself the player's buffering, completion, error, info and seek listener, so all
 * these callbacks share the fields below.
 */
public class VideoPlayerLocal extends Activity implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
        OnInfoListener, OnSeekCompleteListener {
    /**
     * Result code used when the home key closes system dialogs; that result's intent carries
     * resultCode under video_error.
     */
    private static int RESULT_HOME_KEY = 102;
    public final static String TAG = VideoPlayerLocal.class.getName();
    private String url;
    private String hdUrl;
    private String shdUrl;
    private String title;
    private String fromUrl;
    private String videoType;
    private String itemId;
    private String playSwitch;

    /**
     * Cleared in onStop and by the home-key or recent-apps broadcast; onResume reloads the video
     * only while it is false, then sets it again.
     */
    private boolean running = true;

    private VideoView videoView;
    private MediaControllerView controller;
    private ProgressBar progressBar;
    private TextView downloadRateView, loadRateView;
    /**
     * Starts at 0 and is replaced by whatever the error report panel reports; finish and the
     * receiver pass it to setResult.
     */
    private int resultCode;

    /**
     * Resume point in milliseconds: loaded for the item, refreshed on pause, quality switch and
     * system-dialog broadcasts, and read by seekBackAndResume.
     */
    private long lastPosition;
    private com.ace.m3u8.loader.M3u8Loader m3u8Loader;
    /**
     * Advanced on each completion; the next playlist element plays only while playlist is non-null
     * and the index is within its size.
     */
    private int segmentIndex;
    private com.ace.m3u8.loader.M3u8Listener m3u8Listener;
    /**
     * Must be non-null before playCurrent, because endsWith is called on it; a null throws inside
     * playCurrent's try and is only printed.
     */
    private String currentUrl = "";
    private String currentType = "sd";
    private String defaultType = "sd";
    private net.chilicat.m3u8.Playlist playlist = null;
    private static int REQUEST_CHECK_LIBS = 103;
    private String showWebPlayer;
    /**
     * Flags for sd, hd and shd in that order, each true for a non-empty URL; QualityPanel receives
     * this array and seekBackAndResume derives its second setVideoURI argument from it.
     */
    private boolean[] qualityAvailable = {false, false, false};
    /**
     * Counts buffering starts not caused by a seek; reaching 3 triggers a one-time slow-network
     * toast.
     */
    private int stallCount = 0;
    /**
     * Set by onSeekComplete so that the next buffering start consumes it instead of counting as a
     * stall.
     */
    private boolean isSeekComplete = false;
    /**
     * Once the slow-network toast has shown, stall counting stops for the rest of the session.
     */
    private boolean isShowAlert = false;
    /**
     * Set only when the sd failure dialog is confirmed; later sd errors then show nothing.
     */
    private boolean error_show = false;
    /**
     * When true, leaving via the back key or back button skips storing the position.
     */
    private boolean skipSave = false;
    /**
     * Passed to setBufferSize in the prepared callback.
     */
    private int bufferSize = 51200;
    /**
     * Set in finish so a playlist load that completes afterwards does not start playback.
     */
    private boolean finishing = false;

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before setContentView, so these run first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(icicle);
        setContentView(R.layout.videobuffer);

        // When the check returns false, setup is left to onActivityResult, which runs the same two
        // calls once a result for REQUEST_CHECK_LIBS arrives.
        if (!LibsChecker.checkVitamioLibs(this, REQUEST_CHECK_LIBS))
            return;

        // Must come before initPlayer: initController reads title, currentType and
        // qualityAvailable set here.
        loadIntentExtras();
        initPlayer();
    }

    /**
     * Runs from onCreate or onActivityResult; it wires the view and listeners, creates the
     * playlist loader and starts the first play.
     */
    private void initPlayer() {
        videoView = (VideoView) findViewById(R.id.buffer);

        // videoView must already be assigned, since initController attaches the controller to it.
        initController();

        videoView.setOnInfoListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnBufferingUpdateListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnSeekCompleteListener(this);

        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setPlaybackSpeed(1.0f);
                mp.setBufferSize(bufferSize);
            }
        });

        // The loader's play URL replaces currentUrl, and playback is started on the UI thread
        // because the callback touches views.
        m3u8Listener = new com.ace.m3u8.loader.M3u8Listener() {
            @Override
            public void onLoaded() {
                currentUrl = m3u8Loader.getPlayUrl();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!finishing)
                            seekBackAndResume();
                    }
                });

            }
        };

        // Created after the listener because the constructor takes it; the listener reads
        // m3u8Loader only when called, by which time it is assigned.
        m3u8Loader = new com.ace.m3u8.loader.M3u8Loader(m3u8Listener);

        playCurrent();
    }

    private void loadIntentExtras() {
        // Binds the progress and rate views that the info and buffering callbacks update.
        progressBar = (ProgressBar) findViewById(R.id.probar);
        downloadRateView = (TextView) findViewById(R.id.download_rate);
        loadRateView = (TextView) findViewById(R.id.load_rate);

        itemId = getIntent().getStringExtra("itemid");
        // Stored position for this item id, or 0 when none is saved.
        lastPosition = getLastPosition(itemId);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        hdUrl = getIntent().getStringExtra("hd_url");
        shdUrl = getIntent().getStringExtra("shd_url");
        videoType = getIntent().getStringExtra("video_type");
        playSwitch = getIntent().getStringExtra("play_switch");
        fromUrl = getIntent().getStringExtra("from_url");
        showWebPlayer = getIntent().getStringExtra("isShowWebPlayer");

        SharedPreferences sh = getSharedPreferences("PLAY_SETTING", MODE_PRIVATE);
        String default_type = sh.getString("DEFAULT_TYPE", "");

        currentUrl = url;

        // A saved default only leaves the sd URL when its source exists: default shd with no shd
        // URL but an hd URL plays hd; with neither, currentUrl stays url and currentType stays sd.
        if (!"".equals(default_type)) {
            defaultType = default_type;
            if (defaultType.equals("hd") && hdUrl != null && !"".equals(hdUrl)) {
                currentUrl = hdUrl;
                currentType = defaultType;
            }
            else if(defaultType.equals("shd") && shdUrl != null && !"".equals(shdUrl)) {
                currentUrl = shdUrl;
                currentType = defaultType;
            }
            else if (defaultType.equals("shd") && TextUtils.isEmpty(shdUrl) && !TextUtils.isEmpty(hdUrl)) {
                currentUrl = hdUrl;
                currentType = "hd";
            }
        }

        // Index 0 is sd, 1 is hd and 2 is shd.
        if (url != null && !"".equals(url)) {
            qualityAvailable[0] = true;
        }

        if (hdUrl != null && !"".equals(hdUrl)) {
            qualityAvailable[1] = true;
        }

        if (shdUrl != null && !"".equals(shdUrl)) {
            qualityAvailable[2] = true;
        }
    }

    /**
     * Builds the quality and error panels, attaches both to the controller and hands the
     * controller and a gesture overlay to videoView.
     */
    private void initController() {
        final QualityPanel qualityPanel = new QualityPanel(this, qualityAvailable);
        qualityPanel.setOnSelectListener(new QualityPanel.QualitySelectedListener() {
            @Override
            public void onQualityChanged(String quality, String defaultQuality) {
                // Switching reloads from the current position; getUrlForType may fall back to sd
                // and overwrite currentType with what actually plays.
                if (quality != null && !quality.equals(currentType)) {
                    currentType = quality;
                    currentUrl = getUrlForType(currentType);
                    controller.setTitle(title + getQualityLabel(currentType));
                    lastPosition = videoView.getCurrentPosition();
                    playCurrent();
                }
                // The default is saved separately from the switch, so choosing a new default alone
                // leaves the playing source unchanged.
                if (defaultQuality != null && !defaultQuality.equals(defaultType)) {
                    defaultType = defaultQuality;
                    SharedPreferences sh = getSharedPreferences("PLAY_SETTING", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sh.edit();
                    editor.putString("DEFAULT_TYPE", defaultType);
                    editor.commit();
                }
            }
        });

        final ErrorReportPanel errorPanel = new ErrorReportPanel(this);

        errorPanel.setOnErrorReportListener(new ErrorReportPanel.ErrorReportListener() {
            @Override
            public void onErrorReported(int resultCode) {
                VideoPlayerLocal.this.resultCode = resultCode;
            }
        });

        controller = new MediaControllerView(this, (RelativeLayout) findViewById(R.id.video_layout));
        controller.setErrorReportController(errorPanel);
        controller.setSettingController(qualityPanel);
        controller.setBackListener(new MediaControllerView.OnBackListener() {
            @Override
            public void onBack() {
                // Same save-then-finish path as a double back-key press.
                if(!skipSave) {
                    saveLastPosition(itemId);
                }
                finish();
            }
        });

        videoView.setMediaController(controller);
        controller.setTitle(title + getQualityLabel(currentType));
        videoView.setGestureOverlay(new GestureOverlay(this));
        controller.hideWebPlayView();

    }

    /**
     * Offline videos get no label; otherwise shd and hd get their own labels, and sd, null or any
     * other value gets the standard-definition label.
     */
    protected String getQualityLabel(String quality) {
        String qualityLable = " 【标清】";
        if (videoType != null && videoType.equals("offline")) {
            qualityLable = "";
        } else if (quality != null && quality.equals("shd")) {
            qualityLable = " 【超清】";
        } else if (quality != null && quality.equals("hd")) {
            qualityLable = " 【高清】";
        }
        return qualityLable;
    }

    /**
     * An .m3u8 URL goes through the loader only when play_switch is "1", and playback then waits
     * for m3u8Listener; every other case plays currentUrl at once.
     */
    private void playCurrent() {
        try {
            if (currentUrl.endsWith(".m3u8")) {
                if (playSwitch != null && playSwitch.equals("1")) {
                    m3u8Loader.load(this, currentUrl);
                } else {
                    seekBackAndResume();
                }
            } else {
                seekBackAndResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void seekBackAndResume() {
        // The second argument is true only when neither an hd nor an shd source exists.
        videoView.setVideoURI(Uri.parse(currentUrl), !qualityAvailable[1] && !qualityAvailable[2]);
        videoView.requestFocus();

        // Resumes 3000 ms before the stored point, e.g. 65000 seeks to 62000; at 0 no seek is made
        // and the controller is not shown.
        if (lastPosition != 0) {
            try {
                videoView.seekTo(lastPosition - 3000);
                controller.showDefault();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    public String getDefaultType() {
        return defaultType;
    }

    public String getCurrentType() {
        return currentType;
    }

    /**
     * Also sets currentType and the title. A null or empty URL for the requested type falls back to
     * sd, so currentType can end up lower than asked.
     */
    private String getUrlForType(String urlType) {
        String urlReturn;
        if (!TextUtils.isEmpty(hdUrl) && "hd".equals(urlType)) {
            controller.setTitle(title + getQualityLabel("hd"));
            urlReturn = hdUrl;
            currentType = "hd";
        } else if (!TextUtils.isEmpty(shdUrl) && "shd".equals(urlType)) {
            controller.setTitle(title + getQualityLabel("shd"));
            urlReturn = shdUrl;
            currentType = "shd";
        } else {
            controller.setTitle(title + getQualityLabel("sd"));
            urlReturn = url;
            currentType = "sd";
        }
        return urlReturn;
    }

    @Override
    public void finish() {
        // Set before super.finish(), which hands the result to the caller.
        setResult(resultCode);
        super.finish();
        // videoView is null when the library check returned early from onCreate, hence the guard
        // before stopping playback.
        finishing = true;
        if (videoView != null)
            videoView.stopPlayback();
    }

    private long lastBackPressTime;

    /**
     * Back needs two presses within 2000 ms: presses at 0 and 1500 ms exit, while presses at 0 and
     * 2500 ms only show the toast again and restart the window. The first press never exits, since
     * lastBackPressTime starts at 0.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (lastBackPressTime != 0 && (System.currentTimeMillis() - lastBackPressTime <= 2000)) {
                if(!skipSave) {
                    saveLastPosition(itemId);
                }
                finish();
            } else {
                Toast.makeText(VideoPlayerLocal.this, "再次点击返回键退出播放", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            }
            result = true;
        } else {
            // Keys other than back get the default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Code -110 stores the position and shows a network-problem toast.
        switch (what) {
            case -110:
                saveLastPosition(itemId);
                Toast.makeText(VideoPlayerLocal.this, "您的网络设置有问题，请稍后重试！", Toast.LENGTH_LONG).show();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Only a buffering start during playback pauses, shows the spinner and counts, so
                // a start while paused changes nothing.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    progressBar.setVisibility(View.VISIBLE);
                    downloadRateView.setText("");
                    loadRateView.setText("");
                    downloadRateView.setVisibility(View.VISIBLE);
                    loadRateView.setVisibility(View.VISIBLE);
                    if (!isShowAlert) {
                        // A buffering start right after a seek consumes the flag instead of
                        // counting; three unseeked stalls reach 3 and toast once, and the message
                        // suggests a quality change only when not on sd.
                        if (isSeekComplete) {
                            isSeekComplete = false;
                        } else {
                            stallCount++;
                        }
                        if (stallCount >= 3 && !currentType.equals("sd")) {
                            Toast.makeText(VideoPlayerLocal.this, "当前网速较慢，建议暂停缓冲或者更改清晰度后进行观看", Toast.LENGTH_LONG).show();
                            isShowAlert = true;
                        } else if (stallCount >= 3 && currentType.equals("sd")) {
                            Toast.makeText(VideoPlayerLocal.this, "当前网速较慢，建议暂停缓冲后进行观看", Toast.LENGTH_LONG).show();
                            isShowAlert = true;
                        }
                    }
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Restarts playback and hides all buffering views whenever buffering ends.
                videoView.start();
                progressBar.setVisibility(View.GONE);
                downloadRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
                break;
            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                // extra carries the rate shown with a kb/s suffix; the view is cleared at each
                // buffering start.
                downloadRateView.setText(extra + "kb/s" + "  ");
                break;
        }

        // Every info event, handled or not, is reported as handled.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Progress percent is shown only while the player is not playing.
        if (mp.isPlaying()) {
            loadRateView.setVisibility(View.GONE);
        } else {
            loadRateView.setText(percent + "%");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Toast.makeText(VideoPlayerLocal.this, "播放结束", Toast.LENGTH_LONG).show();
        controller.updateTime();
        // The index advances on every completion, even when no playlist is set.
        segmentIndex++;
        if (playlist != null && segmentIndex < playlist.getElements().size()) {
            currentUrl = playlist.getElements().get(segmentIndex).getURI().toString();
            seekBackAndResume();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors step down shd → hd → sd. getUrlForType("hd") returns the sd URL when hdUrl is
        // null or empty, hence the check against url for the message.
        if (currentType.equals("shd")) {
            currentUrl = getUrlForType("hd");
            playCurrent();
            if (currentUrl.equals(url)) {
                Toast.makeText(VideoPlayerLocal.this, "该视频的超清源失效，正在为您切换标清源", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(VideoPlayerLocal.this, "该视频的超清源失效，正在为您切换高清源", Toast.LENGTH_LONG).show();
            }
        } else if (currentType.equals("hd")) {
            currentUrl = getUrlForType("sd");
            playCurrent();
            Toast.makeText(VideoPlayerLocal.this, "该视频的高清源失效，正在为您切换标清源", Toast.LENGTH_LONG).show();
        } else {
            // At sd there is no lower source, so a non-cancelable dialog is shown; once confirmed,
            // later errors are silent.
            if(!error_show) {
                new AlertDialog.Builder(this).setTitle("提示").setMessage("该视频源地址已失效，我们会尽快处理，请您稍后再尝试播放").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        error_show = true;
                        // Keeps the controller visible for 60000 ms so the user can leave.
                        controller.show(60 * 1000);
                        progressBar.setVisibility(View.GONE);
                    }
                }).setCancelable(false).show();
            }
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        isSeekComplete = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forces landscape on every resume unless it is already requested.
        if (!(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Runs only after onStop or a system-dialog broadcast cleared running; it reloads the URI
        // and seeks back to lastPosition captured in onPause or the receiver.
        if (!running && videoView != null) {
            videoView.pause();
            progressBar.setVisibility(View.VISIBLE);
            downloadRateView.setText("");
            loadRateView.setText("");
            videoView.resume(this);
            downloadRateView.setVisibility(View.VISIBLE);
            loadRateView.setVisibility(View.VISIBLE);
            seekBackAndResume();
            running = true;
        }
    }

    private SystemDialogReceiver homeKeyReceiver;

    /**
     * Returns 0 when nothing is stored for the key.
     */
    private long getLastPosition(String itemid) {
        SharedPreferences sh = getSharedPreferences("PLAY_SETTING", MODE_PRIVATE);
        return sh.getLong(itemid, 0L);
    }

    /**
     * A position equal to the duration is not stored, so a finished video keeps its earlier
     * position; nor is 0, which means nothing has played yet. Keys share the file with DEFAULT_TYPE.
     */
    private void saveLastPosition(String itemid) {
        Log.e("setVideoLastPosition", videoView.getCurrentPosition() + "");
        if (videoView != null && videoView.getCurrentPosition() != 0 && (videoView.getCurrentPosition() != videoView.getDuration())) {
            SharedPreferences sh = getSharedPreferences("PLAY_SETTING", MODE_PRIVATE);
            SharedPreferences.Editor editor = sh.edit();
            editor.putLong(itemid, videoView.getCurrentPosition());
            editor.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A position of 0 means nothing has played, so lastPosition keeps its stored value and the
        // player is not paused.
        if (videoView != null && videoView.getCurrentPosition() != 0) {
            videoView.pause();
            lastPosition = videoView.getCurrentPosition();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new receiver is registered on each start and unregistered in onStop, keeping each
        // registration paired with one stop.
        homeKeyReceiver = new SystemDialogReceiver();

        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(homeKeyReceiver);
        running = false;

    }

    /**
     * Handles close-system-dialogs broadcasts, using the reason extra to tell the home key from
     * recent apps.
     */
    class SystemDialogReceiver extends BroadcastReceiver {

        static final String REASON_KEY = "reason";
        static final String REASON_HOME_KEY = "homekey";
        final static String REASON_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Intent intentResult = new Intent();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

                String reason = intent.getStringExtra(REASON_KEY);
                if (reason != null) {
                    // The position is captured for any non-null reason, before either branch.
                    lastPosition = videoView.getCurrentPosition();
                    if (reason.equals(REASON_HOME_KEY)) {
                        if (videoView != null)
                            videoView.suspend();
                        // The home key suspends playback, returns RESULT_HOME_KEY with resultCode
                        // as video_error and clears running so onResume reloads.
                        intentResult.putExtra("video_error", resultCode);
                        VideoPlayerLocal.this.setResult(RESULT_HOME_KEY, intentResult);
                        running = false;
                    } else if (reason.equals(REASON_RECENT_APPS)) {
                        String model = android.os.Build.MODEL;
                        // Recent apps suspends and sets the plain result, except on models whose
                        // name contains MI, where playback continues and running stays true.
                        if (model == null || "".equals(model) || !model.contains("MI")) {
                            if (videoView != null) {
                                videoView.suspend();
                            }
                            VideoPlayerLocal.this.setResult(resultCode);
                            running = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setup runs after the library check returns, whatever its result code.
        if (REQUEST_CHECK_LIBS == requestCode) {
            loadIntentExtras();
            initPlayer();
        }
    }

}
