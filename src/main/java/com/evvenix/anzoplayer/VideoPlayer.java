/*
 * Plays one video full-screen in landscape with Vitamio. The launching intent supplies standard,
 * high and super-definition URLs, and the "PLAY_SETTING" preferences keep a resume position per
 * item and the last chosen definition. onCreate runs loadIntentData before initPlayer, because the
 * quality panel, the title and the first URL all depend on fields set there. startPlayback either
 * opens the URL at once or first resolves an m3u8 address through VideoUrlLoader, whose callback
 * reaches openVideo on the UI thread. Player errors step the definition down from super to high to
 * standard before ending in a dialog, and the listener callbacks drive the buffering overlay and
 * the isChange flag.
 */
package com.evvenix.anzoplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

import com.ace.m3u8.loader.VideoUrlCallback;
import com.ace.m3u8.loader.VideoUrlLoader;
import com.evvenix.anzoplayer.widget.ErrorReportPanel;
import com.evvenix.anzoplayer.widget.ErrorReportPanel.ErrorReportListener;
import com.evvenix.anzoplayer.widget.GestureOverlay;
import com.evvenix.anzoplayer.widget.MediaControllerView;
import com.evvenix.anzoplayer.widget.MediaControllerView.OnBackListener;
import com.evvenix.anzoplayer.widget.QualityPanel;
import com.evvenix.anzoplayer.widget.QualityPanel.QualitySelectedListener;
import com.evvenix.anzoplayer.widget.VideoView;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCachingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnSeekCompleteListener;

/**
 * 视频播放界面
 */
public class VideoPlayer extends Activity implements
		OnBufferingUpdateListener, OnCachingUpdateListener, OnCompletionListener,
		OnErrorListener, OnInfoListener, OnSeekCompleteListener {
	public static final String logTag = VideoPlayer.class.getName();
	private ProgressBar progressBar;
	private TextView downloadRateView, loadRateView;
	private String path;
	private String itemId;
	private String title;
	private String hdUrl;
	private String shdUrl;
	private String videoType;
	private String playSwitch;
	/**
	 * Position to seek to on the next openVideo. It comes from preferences at start, from the
	 * current position on a quality switch, and from onPause.
	 */
	private long savedPosition = 0;// 暂停位置
	private String m3u8Url;
	private VideoView mVideoView;
	// 控制视频相关按钮的面板
	private MediaControllerView mediaController;
	private long lastBackPressTime = 0;// 点击返回按钮的时间
	private String from;
	private String isShowWebPlayer;
	private String defaultType = "sd";
	private VideoUrlCallback videoCallBack;
	private String videoMediaUrl = "";
	private String definition = "sd";
	/**
	 * Returned to the caller by finish; only the error report panel sets it.
	 */
	private int resultCode;
	/**
	 * Which sources exist: index 0 is standard, 1 is high and 2 is super definition. QualityPanel
	 * reads it in initControls, so it must be filled before initPlayer runs.
	 */
	private boolean hasDefinitionInfo[] = { false, false, false };
	private VideoUrlLoader videoMediaUrlHelper;
	/**
	 * Counts buffering stalls that no seek caused; when it reaches 3, the slow-network toast is
	 * shown once.
	 */
	private int loadCount = 0;

	private boolean loadCompleted = false;
	private boolean loadSpeedToastShown = false;
	private boolean isError = false;
	/**
	 * Cleared in onStop and checked in onResume, so the player is rebuilt after the activity has
	 * been in the background.
	 */
	private boolean isRunning = true;
	/**
	 * Set by finish so that a URL-loader callback arriving later does not reopen the video.
	 */
	private boolean end = false;
	private boolean noSaveVideoPosition = false;
	private static int REQUEST_VITAMIO = 103;
	/**
	 * Buffer sizes in bytes, applied in onPrepared: 131072 for standard and 262144 for high and
	 * super definition.
	 */
	private static int BUFFER_SIZE = 1024 * 128;
	private static int BUFFER_SIZE_HD = 1024 * 256;
	private static int BUFFER_SIZE_SHD = 1024 * 256;

	private boolean isChange = false;//正在切换清晰度
	private boolean onlyOneQuality = false;
	private static int VITAMIO = 102;
	private int bufferSize = BUFFER_SIZE;

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onCreate(Bundle icicle) {
		// Window features and flags are requested before setContentView, which Android requires
		// for requestWindowFeature.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(icicle);

		setContentView(R.layout.videobuffer);
		// When the Vitamio libraries are not ready yet, setup is skipped here and done in
		// onActivityResult for the REQUEST_VITAMIO request instead.
		boolean isVitamioInit = LibsChecker.checkVitamioLibs(this, REQUEST_VITAMIO);
		if (isVitamioInit) {
			//加载视频信息
			loadIntentData();
			initPlayer();
		}
	}

	private void initPlayer() {
		mVideoView = (VideoView) findViewById(R.id.buffer);
		initControls();
		mVideoView.setOnInfoListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnBufferingUpdateListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnSeekCompleteListener(this);
		mVideoView.setOnCachingUpdateListener(this);
		// Speed and buffer size are set on every preparation, so the bufferSize in effect at that
		// moment applies each time a URL is opened.
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 设置为一倍速度
				mp.setPlaybackSpeed(1.0f);
				mp.setBufferSize(bufferSize);
			}
		});

		// The loader signals readiness without passing the URL, so the URL is read back through
		// getUrl. openVideo touches views, hence the post to the UI thread.
		videoCallBack = new VideoUrlCallback() {
			@Override
			public void onUrlReady() {
				videoMediaUrl = videoMediaUrlHelper.getUrl();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!end) {
							openVideo();
						}
					}
				});
			}
		};
		videoMediaUrlHelper = new VideoUrlLoader(videoCallBack);
		startPlayback();
	}
	/**
	 * 获取播放地址信息
	 */
	private void loadIntentData() {
		progressBar = (ProgressBar) findViewById(R.id.probar);

		downloadRateView = (TextView) findViewById(R.id.download_rate);
		loadRateView = (TextView) findViewById(R.id.load_rate);
		loadRateView.setVisibility(View.VISIBLE);
		loadRateView.setText("正在加载,请稍候");
		itemId = getIntent().getStringExtra("itemid");
		title = getIntent().getStringExtra("title");
		path = getIntent().getStringExtra("url");
		hdUrl = getIntent().getStringExtra("hd_url");
		shdUrl = getIntent().getStringExtra("shd_url");
		videoType = getIntent().getStringExtra("video_type");
		playSwitch = getIntent().getStringExtra("play_switch");
		from = getIntent().getStringExtra("from_url");
		isShowWebPlayer = getIntent().getStringExtra("isShowWebPlayer");
		videoMediaUrl = path;
		// Positions are stored under the item id, in the same preferences file as DEFAULT_TYPE. A
		// value of 0 means nothing is stored.
		if (getSavedPosition(itemId) != 0)
			savedPosition = getSavedPosition(itemId);
		SharedPreferences pre = getSharedPreferences("PLAY_SETTING", MODE_PRIVATE);
		String quality = pre.getString("DEFAULT_TYPE", "");
		videoMediaUrl = path;
		// Example: with "shd" stored, an empty shdUrl and a non-empty hdUrl, the high URL plays as
		// "hd" with the 262144-byte buffer. With "hd" stored but no hdUrl, no branch changes
		// anything, so path plays as "sd" with 131072 bytes.
		if(!"".equals(quality)){
			defaultType = quality;//将最后一次选择的清晰度作为默认播放视频
			//播放默认清晰度的视频
			if (defaultType.equals("hd") && hdUrl != null && !"".equals(hdUrl)) {
				videoMediaUrl = hdUrl;
				definition = defaultType;
				bufferSize = BUFFER_SIZE_HD;
			} else if (defaultType.equals("shd") && shdUrl != null && !"".equals(shdUrl)) {
				videoMediaUrl = shdUrl;
				definition = defaultType;
				bufferSize = BUFFER_SIZE_SHD;
			} else {
				if(defaultType.equals("shd")){
					if(TextUtils.isEmpty(shdUrl)){
						//如果最后的选择是超清，但是没有超清，播放高清
						if (!TextUtils.isEmpty(hdUrl)) {
							videoMediaUrl = hdUrl;
							definition = "hd";
						}
						//控制bufferSize
						bufferSize = BUFFER_SIZE_HD;
					}
				}
			}
		}
		// 可选的清晰度初始化
		if (path != null && !"".equals(path))
			hasDefinitionInfo[0] = true;
		if (hdUrl != null && !"".equals(hdUrl))
			hasDefinitionInfo[1] = true;
		if (shdUrl != null && !"".equals(shdUrl))
			hasDefinitionInfo[2] = true;
	}

	/**
	 * 初始化控制面板
	 */
	private void initControls() {
		// The panel gets the availability flags and reports two values: the definition to play now
		// and the one to remember as the default.
		QualityPanel qualityPanel = new QualityPanel(this,
				hasDefinitionInfo);
		qualityPanel.setOnSelectListener(new QualitySelectedListener() {
			@Override
			public void onQualityChanged(String definition,String defaultDefinition) {
				// A second switch is refused while the first is still loading. isChange is cleared
				// by the buffering, download-rate and buffering-update callbacks.
				if(isChange){
					Toast.makeText(VideoPlayer.this, "当前正在切换清晰度，请稍候在操作", Toast.LENGTH_LONG).show();
					return;
				}

				if (definition != null && !definition.equals(VideoPlayer.this.definition)) {
					VideoPlayer.this.definition = definition;
					// If the requested URL is missing, resolveUrlForDefinition falls back to "sd"
					// and rewrites the definition field itself.
					videoMediaUrl = resolveUrlForDefinition(VideoPlayer.this.definition);
					mediaController.setTitle(title + getDefinitionLabel(VideoPlayer.this.definition));
					// The position is captured before startPlayback, so openVideo seeks the new
					// source to where the old one had reached.
					savedPosition = mVideoView.getCurrentPosition(); // 记住当前position
					loadRateView.setVisibility(View.VISIBLE);
					loadRateView.setText("正在切换清晰度,请稍候");
					isChange = true;
					startPlayback();
				}
				// The default is saved whether or not the current definition changed;
				// loadIntentData reads it on the next launch.
				if(defaultDefinition != null && !defaultDefinition.equals(VideoPlayer.this.defaultType)){
					VideoPlayer.this.defaultType = defaultDefinition;
					SharedPreferences pre = getSharedPreferences("PLAY_SETTING", MODE_PRIVATE);
					Editor editor = pre.edit();
					editor.putString("DEFAULT_TYPE", VideoPlayer.this.defaultType);
					editor.commit();
				}
			}

		});
		ErrorReportPanel errorReportPanel = new ErrorReportPanel(this);
		errorReportPanel.setOnErrorReportListener(new ErrorReportListener() {
			@Override
			public void onErrorReported(int resultCode) {
				VideoPlayer.this.resultCode = resultCode;
			}
		});
		RelativeLayout vg = (RelativeLayout) findViewById(R.id.video_layout);
		mediaController = new MediaControllerView(this, vg);
		mediaController.setErrorReportController(errorReportPanel);
		mediaController.setSettingController(qualityPanel);
		mediaController.setBackListener(new OnBackListener() {
			@Override
			public void onBack() {
				// The position is saved before finish, because finish stops playback.
				if (noSaveVideoPosition == false)
					savePosition(itemId);
				finish();
			}
		});
		mVideoView.setMediaController(mediaController);
		mediaController.setTitle(title + getDefinitionLabel(definition));
		mVideoView.setGestureOverlay(new GestureOverlay(this));
		mediaController.hideWebPlayView();
	}


	/**
	 * Offline videos get no label. A null value, or anything other than "hd" or "shd", is labelled
	 * standard.
	 */
	protected String getDefinitionLabel(String definition) {
		if (videoType != null && videoType.equals("offline")) {
			return "";
		}
		if (definition == null) {
			return " 【标清】";
		}
		if (definition.equals("shd")) {
			return " 【超清】";
		} else if (definition.equals("hd")) {
			return " 【高清】";
		} else {
			return " 【标清】";
		}
	}

	/**
	 * Only m3u8 URLs with play_switch "1" go through the loader, which calls back later; every
	 * other URL opens at once. A null videoMediaUrl makes endsWith throw, the catch only prints
	 * it, and nothing plays.
	 */
	private void startPlayback() {
		try {
			//判断需要播放的视频的地址是否是m3u8的地址，如果是并且开关开启，先解析地址再播放
			if (!videoMediaUrl.endsWith(".m3u8")){
				openVideo();
			} else {
				if(playSwitch != null && playSwitch.equals("1")){
					videoMediaUrlHelper.load(this, videoMediaUrl);
				} else {
					openVideo();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method opens the media.
	 */
	private void openVideo() {
		//如果没有高清地址，也没有超清地址，只有标清地址
		if (!(hdUrl != null && !"".equals(hdUrl)) && path != null && !(shdUrl != null && !"".equals(shdUrl))) {
			// Set when neither hdUrl nor shdUrl is non-empty and path is non-null; nothing in this
			// class resets it to false.
			onlyOneQuality = true;
		}
		mVideoView.setVideoURI(Uri.parse(videoMediaUrl), onlyOneQuality);
		mVideoView.requestFocus();
		// Zero means there is no position to resume, so a fresh play starts from the beginning.
		if (savedPosition != 0) {
			try {
				mVideoView.seekTo(savedPosition);
			} catch (Exception ex) {
				Log.e(logTag, ex.getMessage(), ex);
			}
		}
		mediaController.showDefault();
	}

	public String getDefaultDefinition() {
		return defaultType;
	}

	public String getCurrentDefinition() {
		return definition;
	}

	/**
	 * A null or empty URL for the requested quality falls back to path and "sd". This also updates
	 * the title and the definition field.
	 */
	private String resolveUrlForDefinition(String definition) {
		String url = path;
		// The definition field is overwritten here as well, so after a fallback it names the
		// source that actually plays.
		if (!TextUtils.isEmpty(hdUrl) && "hd".equals(definition)) {
			url = hdUrl;
			mediaController.setTitle(title + getDefinitionLabel("hd"));
			VideoPlayer.this.definition = "hd";
		} else if (!TextUtils.isEmpty(shdUrl) && "shd".equals(definition)) {
			url = shdUrl;
			mediaController.setTitle(title + getDefinitionLabel("shd"));
			VideoPlayer.this.definition = "shd";
		} else {
			mediaController.setTitle(title + getDefinitionLabel("sd"));
			VideoPlayer.this.definition = "sd";
		}
		return url;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Set before super.finish(), which hands the result to the caller.
		setResult(resultCode);
		super.finish();
		// After this, onUrlReady skips openVideo for any loader result that arrives late.
		end = true;
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Example: presses at 10000 ms and 11500 ms exit. If the second press comes at 12500 ms
		// instead, it only shows the toast again and becomes the new first press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按下两次才能退出
			if (lastBackPressTime != 0
					&& System.currentTimeMillis() - lastBackPressTime <= 2000) {
				if (noSaveVideoPosition == false)
					savePosition(itemId);
				finish();
			} else {
				Toast.makeText(VideoPlayer.this, "再次点击返回键退出播放",
						Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			// Unlike the two back paths, this save does not check noSaveVideoPosition.
			case -110:
				savePosition(itemId);
				Toast.makeText(VideoPlayer.this, "您的网络设置有问题，请稍后重试！",
						Toast.LENGTH_LONG).show();
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				if (mVideoView.isPlaying()) {
					mVideoView.pause();

					progressBar.setVisibility(View.VISIBLE);
					downloadRateView.setText("");
					loadRateView.setText("正在缓冲,请稍候");
					downloadRateView.setVisibility(View.VISIBLE);
					loadRateView.setVisibility(View.VISIBLE);
					isChange = false;
					// A seek sets loadCompleted, so the first stall after it is not counted. For
					// example, three stalls with no seek raise loadCount to 3 and show the toast,
					// which appears once per activity and suggests changing quality only when not
					// on "sd".
					if (!loadSpeedToastShown){
						if(loadCompleted){
							loadCompleted = false;
						} else {
							loadCount++;
						}
						if(loadCount >= 3){
							if(!definition.equals("sd")){
								Toast.makeText(this, "当前网速较慢，建议暂停缓冲或者更改清晰度后进行观看", Toast.LENGTH_LONG).show();
								loadSpeedToastShown = true;
							} else {
								Toast.makeText(this, "当前网速较慢，建议暂停缓冲后进行观看", Toast.LENGTH_LONG).show();
								loadSpeedToastShown = true;
							}
						}
					}

				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				mVideoView.start();
				progressBar.setVisibility(View.GONE);
				downloadRateView.setVisibility(View.GONE);
				loadRateView.setVisibility(View.GONE);
				isChange = false;
				break;
			case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
				// extra is shown as the download rate in kb/s.
				downloadRateView.setText(extra + "kb/s" + "  ");
				loadRateView.setVisibility(View.GONE);
				isChange = false;
				break;
		}
		// Returning true marks every info event as handled, including codes not listed above.
		return true;
	}

	/**
	 * Buffering listener
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// While playback is stopped, the percentage replaces the loading text.
		if (mp.isPlaying()) {
			loadRateView.setVisibility(View.GONE);
			isChange = false;
		} else {
			loadRateView.setText(percent + "%");
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Toast.makeText(VideoPlayer.this, "播放结束", Toast.LENGTH_LONG).show();
		mediaController.updateTime();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Failure fallback runs shd, then hd, then sd. If hdUrl is null or empty,
		// resolveUrlForDefinition returns path, which is why the message compares the result with path.
		if (definition.equals("shd")) {// 当前清晰度为超清时，切换到高清
			videoMediaUrl = resolveUrlForDefinition("hd");
			startPlayback();
			if(videoMediaUrl.equals(path)){
				Toast.makeText(VideoPlayer.this, "该视频的超清源失效，正在为您切换标清源", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(VideoPlayer.this, "该视频的超清源失效，正在为您切换高清源", Toast.LENGTH_LONG).show();
			}
		} else if (definition.equals("hd")) {
			videoMediaUrl = resolveUrlForDefinition("sd");
			startPlayback();
			Toast.makeText(VideoPlayer.this, "该视频的高清源失效，正在为您切换标清源", Toast.LENGTH_LONG).show();
		} else {
			// isError is set only when the dialog is confirmed; later standard-definition errors
			// then show nothing. Confirming also keeps the controller visible for 60 seconds.
			if (isError == false) {
				new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("该视频源地址已失效，我们会尽快处理，请您稍后再尝试播放")
						.setPositiveButton("确定", new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isError = true;
								mediaController.show(60 * 1000);
								progressBar.setVisibility(View.GONE);
							}
						}).setCancelable(false).show();
			}
		}
		// Returning true marks the error as handled.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Marks the next buffering stall as caused by the seek, so onInfo does not count it.
		loadCompleted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Landscape is forced on every resume.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		try {
			// This runs after onStop. The view is reinitialized and the source reopened, seeking
			// to the savedPosition captured in onPause.
			if (isRunning == false && mVideoView != null) {

				mVideoView.pause();

				progressBar.setVisibility(View.VISIBLE);
				downloadRateView.setText("");
				loadRateView.setText("");
				downloadRateView.setVisibility(View.VISIBLE);
				loadRateView.setVisibility(View.VISIBLE);
				if (mVideoView != null) {
					mVideoView.initVideoView(this);
					openVideo();
				}
				isRunning = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 获取上次播放位置
	 */
	private long getSavedPosition(String key) {
		SharedPreferences prefs = getSharedPreferences("PLAY_SETTING",
				Context.MODE_PRIVATE);
		// Returns 0 when nothing is stored under the key.
		return prefs.getLong(key, 0);
	}

	/**
	 * 记住播放位置
	 */
	private void savePosition(String key) {
		Log.e("setVideoLastPosition", "" + mVideoView.getCurrentPosition());
		// A position equal to the duration is not stored, so a finished video does not resume at
		// its end; nor is 0, which means nothing has played yet, so the earlier position stays.
		if (mVideoView != null && mVideoView.getCurrentPosition() != 0 && mVideoView.getCurrentPosition() != mVideoView.getDuration()) {
			SharedPreferences prefs = getSharedPreferences("PLAY_SETTING", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			editor.putLong(key, mVideoView.getCurrentPosition());
			editor.commit();// 提交数据
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A position of 0 is skipped, so a position loaded from preferences is not overwritten
		// before playback has begun.
		if (mVideoView != null && mVideoView.getCurrentPosition() != 0) {
			mVideoView.pause();
			savedPosition = mVideoView.getCurrentPosition();

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		isRunning = false;
	}

	private String getKey(String key) {
		switch (definitionIndex) {
			case 0:
				key = key + "_" + "sd";
				break;
			case 1:
				key = key + "_" + "hd";
				break;
			case 2:
				key = key + "_" + "shd";
				break;
			default:
				key = key + "_" + "sd";
		}
		return key;
	}

	private int definitionIndex = 0;

	@Override
	public void onCachingUpdate(MediaPlayer mp, long[] segmentCached) {
		Log.d("TAG", "onCachingUpdate()");
		// Only the last element of segmentCached is passed on as cache progress.
		Log.d("TAG", "segments size: " + segmentCached[segmentCached.length - 1]);
		mVideoView.updateCacheProgress(segmentCached[segmentCached.length - 1]);
	}

	@Override
	public void onCachingSpeed(MediaPlayer mp, int speed) {
		Log.d("TAG", "onCachingSpeed()");
		Log.d("TAG", "speed: " + speed);
	}

	@Override
	public void onCachingStart(MediaPlayer mp) {
		Log.d("TAG", "onCachingStart()");
	}

	@Override
	public void onCachingComplete(MediaPlayer mp) {
		Log.d("TAG", "onCachingComplete()");
	}

	@Override
	public void onCachingNotAvailable(MediaPlayer mp, int availableSpeed) {
		Log.d("TAG", "onCachingNotAvailable()");
		Log.d("TAG", "info: " + availableSpeed);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Completes the setup that onCreate deferred when the Vitamio check started this request.
		if (REQUEST_VITAMIO == requestCode) {
			loadIntentData();
			initPlayer();
		}
	}

}
