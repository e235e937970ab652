/*
 * Builds the top and bottom playback bars from layouts and ids looked up by name, and adds them to
 * or removes them from a parent RelativeLayout. show adds the bars once, refreshes the play/pause
 * icon, starts the progress loop while playing, and restarts the auto-hide timer. A touch on
 * either bar calls show, so the bars stay up while in use. The handler runs the progress loop
 * about once per second and stops it while the user drags the seek bar or the bars are hidden.
 * Seek-bar progress is in thousandths of the duration, and dragSeekEnabled chooses between seeking
 * during the drag (with sound muted) and seeking once on release. Popup panels registered under
 * fixed keys are opened from the top bar's buttons and shown or dismissed together.
 */
package com.evvenix.anzoplayer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvenix.anzoplayer.Logger;

import io.vov.vitamio.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放界面Controller
 *
 */
public class MediaControllerView {
    private static final String TAG = MediaControllerView.class.getName();
    /**
     * The auto-hide delay in milliseconds, used by taps, touches and showDefault.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int MSG_NONE = 0;
    private static final int MSG_HIDE = 1;
    private static final int MSG_UPDATE_PROGRESS = 2;
    
    private Context               context;
    /**
     * Keys are "setting_controller" and "error_report_controller"; the click handlers cast them to
     * QualityPanel and ErrorReportPanel, so a registered panel must be of that type.
     */
    private Map<String, PopupLayout> controllers = new HashMap<String, PopupLayout>();
    private RelativeLayout        parentLayout;
    private View topView;
    private TextView settingButton;
    private TextView errorReportButton;
    private TextView episodeNameView;
    private ImageButton backButton;
    private TextView            webPlayView;

    private View bottomView;
    private ImageButton     playPauseButton;
    private TextView currentTimeView,totalTimeView;
    private SeekBar     seekBar;
    private PlaybackControl mediaPlayer;
    /**
     * If true, the player seeks on every user progress change while muted; if false, it seeks once
     * when the drag ends.
     */
    private boolean                dragSeekEnabled = false;
    private boolean                showing = false;
    /**
     * True between the start and end of a seek-bar drag; updateProgress and the progress loop
     * stand down while it is set.
     */
    private boolean                seeking;
    private int                    width = 0, height = 0;
    private OnBackListener backListener;
    private OnWebPlayListener webPlayListener;
    private String title; 
    private AudioManager    audioManager;
    /**
     * The last duration read by updateProgress, used to turn seek-bar progress into milliseconds.
     */
    private long                   duration;

    public MediaControllerView(Context context, RelativeLayout parentLayout) {
        this.context = context;
        this.parentLayout = parentLayout;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        initViews();
    }
    
    public View getTopView() {
        return topView;
    }

    public void setTopView(View topView) {
        this.topView = topView;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_HIDE:
                hide();
                break;
            case MSG_UPDATE_PROGRESS:
                long position = updateProgress();
                if (!seeking && showing) {
                    msg = obtainMessage(MSG_UPDATE_PROGRESS);
                    // The delay lines the next tick up with the next whole second of playback,
                    // e.g. at 12345 ms it waits 655 ms. The loop only reschedules itself while the
                    // bars are shown and no drag is in progress.
                    sendMessageDelayed(msg, 1000 - (position % 1000));
                    updatePlayPauseImage();
                }
                break;
            }
        }
    };

    /**
     * 初始化播放栏中控件
     */
    private void initViews() {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Views are inflated without a parent, so show can attach them later with its own layout
        // params.
        topView = inflate.inflate(context.getResources().getIdentifier("mediacontroller_top", "layout", context.getPackageName()), null);
        topView.setOnTouchListener(touchListener);
        settingButton = (TextView)topView.findViewById(context.getResources().getIdentifier("episode_setting", "id", context.getPackageName()));
        settingButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                QualityPanel settingController = (QualityPanel)controllers.get("setting_controller");
                if (settingController != null) {
                    settingController.showQualityPanel();
                }
            }
        });
        errorReportButton = (TextView)topView.findViewById(context.getResources().getIdentifier("error_report", "id", context.getPackageName()));
        errorReportButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ErrorReportPanel errorReportController = (ErrorReportPanel)controllers.get("error_report_controller");
                if (errorReportController != null) {
                    errorReportController.showReportPanel();
                }
            }
        });
        episodeNameView =(TextView)topView.findViewById(context.getResources().getIdentifier("episode_name","id", context.getPackageName()));
        if(title!=null)
            episodeNameView.setText("test");
        backButton=(ImageButton)topView.findViewById(context.getResources().getIdentifier("back_btn","id", context.getPackageName()));
        backButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            if (backListener != null) {
               backListener.onBack();
            }
        }
    });
        webPlayView = (TextView) topView.findViewById(context.getResources().getIdentifier("web_play", "id", context.getPackageName()));
        webPlayView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (webPlayListener != null) {
                    webPlayListener.onWebPlay();
                }
            }
        });
        bottomView = inflate.inflate(context.getResources().getIdentifier("mediacontroller_bottom", "layout", context.getPackageName()), null);
        bottomView.setOnTouchListener(touchListener);
        playPauseButton = (ImageButton) bottomView.findViewById(context.getResources().getIdentifier("mediacontroller_play_pause", "id",context.getPackageName()));
        if (playPauseButton != null) {
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseClickListener);
        }
        seekBar = (SeekBar) bottomView.findViewById(context.getResources().getIdentifier("mediacontroller_seekbar", "id",context.getPackageName()));
        if (seekBar != null) {
            if (seekBar instanceof SeekBar) {
                seekBar.setOnSeekBarChangeListener(seekBarListener);
            }
            // Progress runs from 0 to 1000, so a value of 250 on a 600000 ms duration means 150000
            // ms.
            seekBar.setMax(1000);
        }
        totalTimeView =(TextView)bottomView.findViewById(context.getResources().getIdentifier("mediacontroller_time_total", "id",context.getPackageName()));
        currentTimeView =(TextView)bottomView.findViewById(context.getResources().getIdentifier("mediacontroller_time_current", "id",context.getPackageName()));
    }

    /**
     * 设置画质选择Controller
     * @param settingController
     */
    public void setSettingController(PopupLayout settingController) {
        if (settingController != null) {
            controllers.put("setting_controller", settingController);
        }
    }
    
    /**
     * 设置错误反馈Controller
     * @param errorReportController
     */
    public void setErrorReportController(PopupLayout errorReportController) {
        if (errorReportController != null) {
            controllers.put("error_report_controller", errorReportController);
        }
    }
    
    /**
     * 设置OnBackListener
     * @param backListener
     */
    public void setBackListener(OnBackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * 设置OnWebPlayListener
     * @param webPlayListener
     */
    public void setWebPlayListener(OnWebPlayListener webPlayListener) {
        this.webPlayListener = webPlayListener;
    }

    /**
     * 设置标题
     * @param title 标题
     */
    public void setTitle(String title) {
        // Null or empty titles are ignored and the previous text stays.
        if (title != null && !"".equals(title)) {
            episodeNameView.setText(title);
        }
    }

    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            // show is called after the toggle, so the icon reflects the new state and the hide
            // timer restarts.
            show(DEFAULT_TIMEOUT);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seeking = true;
            // The one-hour timeout keeps the bars up for the whole drag, and removing
            // MSG_UPDATE_PROGRESS stops the loop from moving the thumb under the user's finger.
            show(60 * 60 * 1000);// 拖动期间保持显示一小时
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            if (dragSeekEnabled) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
            Logger.error("onStartTrackingTouch");
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
            // Only user drags count, so the setProgress calls from updateProgress never cause a
            // seek.
            if (fromuser) {
            	
                long newposition = duration * progress / 1000L;
                String time = StringUtils.generateTime(newposition);
                Logger.error("onProgressChanged-time=" + time + "newposition" + newposition);
                if (dragSeekEnabled) {
                    mediaPlayer.seekTo(newposition);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(time);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!dragSeekEnabled) {
                // In release mode the seek uses the final thumb position, converted with the
                // stored duration.
                mediaPlayer.seekTo(duration * seekBar.getProgress() / 1000L);
            }
            Logger.error("onStopTrackingTouch-seekTo" + (duration * seekBar.getProgress() / 1000L));
            // Cleared before show(), which queues the refresh that restarts the progress loop.
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            show(DEFAULT_TIMEOUT);
            // The unmute runs whatever dragSeekEnabled is set to, so a drag always ends with sound
            // on.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            seeking = false;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the touch, so it does not reach views under the bars; each
            // touch restarts the hide timer.
            show(DEFAULT_TIMEOUT);
            return true;
        }
    };

    /**
     * 将当前时间显示为总时长
     */
    public void updateTime(){
        if(currentTimeView!=null){
            // This shows the total duration as the current time, as at the end of playback.
            currentTimeView.setText(StringUtils.generateTime(duration));
        }
    }
    /**
     * 设置PlaybackControl
     * @param mediaPlayer PlaybackControl
     */
    public void setMediaPlayer(PlaybackControl mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // The icon is refreshed at once, so it matches the new player's state.
        updatePlayPauseImage();
    }
    
    public void showDefault() {
        show(DEFAULT_TIMEOUT);
    }
    
    /**
     * 展示
     * @param timeout 超时时间
     */
    public void show(int timeout) {
    	Logger.error("show");
        // The views are added only when not yet shown, which keeps them from being added to the
        // parent twice. The width is the value last passed to setWidth, which starts at 0.
        if (!showing && parentLayout != null) {
            if (playPauseButton != null) {
                playPauseButton.requestFocus();
            }
            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);      
            parentLayout.addView(topView, layoutparams);
            layoutparams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            parentLayout.addView(bottomView, layoutparams);
            showing = true;
        }
        updatePlayPauseImage();
        // While playing, the progress loop fills in both times and the bar; when paused, only the
        // buffered (secondary) progress is refreshed.
        if (mediaPlayer!=null&&mediaPlayer.isPlaying()) {
            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        } else {
             if (duration > 0) {
                    long cacheSize = mediaPlayer.getBufferedPosition();
                    seekBar.setSecondaryProgress((int) (cacheSize * 1000 / duration));
             }
        }
        // A timeout of 0 leaves the bars up with no auto-hide; any other value replaces the
        // earlier hide message, so the delay counts from this call.
        if (timeout != 0) {
            handler.removeMessages(MSG_HIDE);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE), timeout);
        }
    }

    /**
     * 隐藏播放Controller
     */
    public void hide() {
    	Logger.error("hide");
        if (showing && parentLayout != null) {
            // Removing the pending update ends the progress loop until the next show.
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            parentLayout.removeView(topView);
            parentLayout.removeView(bottomView);
            showing = false;
        }
    }

    /**
     * Controller是否显示
     * @return 是否显示
     */
    public boolean isShowing() {
        return showing;
    }
    
    /**
     * 根据媒体播放器状态更新进度条和时间信息等
     * @return 当前播放位置
     */
    private long updateProgress() {
        long position = 0;
        // During a drag nothing is read and 0 is returned, which leaves the thumb and time text as
        // the user set them.
        if (mediaPlayer!=null&&!seeking) {
             position = mediaPlayer.getCurrentPosition();
            long duration = mediaPlayer.getDuration();
            if (seekBar != null && duration > 0) {
                // Both bars are in thousandths: 150000 of 600000 ms gives 250, and 300000 ms
                // buffered gives a secondary progress of 500.
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
                long cacheSize = mediaPlayer.getBufferedPosition();
                seekBar.setSecondaryProgress((int) (cacheSize * 1000 / duration));
                Logger.error("position=" + position + "duration=" + duration + "cacheSize=" + cacheSize + "pos=" + 1000L * position / duration);
            }
        // The field is updated on each tick, so seek-bar conversions use the latest duration read
        // from the player.
        this.duration = duration;
            if (totalTimeView != null) {
                totalTimeView.setText(StringUtils.generateTime(this.duration));
            }
            if (currentTimeView != null) {
                currentTimeView.setText(StringUtils.generateTime(position));
            }
            Logger.error(StringUtils.generateTime(position));
        }
        return position;
    }
    
    public void showControllers(View anchor){
        // HashMap order is not fixed, so panels are set up in no particular order.
        for (Map.Entry<String, PopupLayout> entry : controllers.entrySet()) {
            PopupLayout controller = entry.getValue();
            if (controller != null) {
                controller.setContent(anchor, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
        }
    }
    
    public void dismissControllers(){
        for (Map.Entry<String, PopupLayout> entry : controllers.entrySet()) {
            PopupLayout controller = entry.getValue();
            if (controller != null) {
                controller.dismiss();
            }
        }
    }

    /**
     * 刷新播放暂停按钮图片
     */
    private void updatePlayPauseImage() {
        if (playPauseButton != null &&mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                playPauseButton.setImageResource(context.getResources().getIdentifier("mediacontroller_pause", "drawable", context.getPackageName()));
            } else {
                playPauseButton.setImageResource(context.getResources().getIdentifier("mediacontroller_play", "drawable", context.getPackageName()));
            }
        }
    }

    /**
     * 播放或暂停
     */
    private void togglePlayPause() {
        // The player must already be set through setMediaPlayer before this runs.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayPauseImage();
    }

    /**
     * 设置播放栏中控件是否可用
     * @param enabled true为启用
     */
    public void setEnabled(boolean enabled) {
        // Only the play/pause button and the seek bar change; the top bar's buttons stay as they
        // are.
        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }

    /**
     * 设置播放栏宽度
     * @param width 宽度
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 设置播放栏高度
     * @param height 高度
     */
    public void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * 隐藏网页播放按钮
     */
    public void hideWebPlayView() {
        if (webPlayView != null) {
            webPlayView.setVisibility(View.GONE);
        }
    }
    
    /**
     * 返回回调
     * 
     *
     */
    public interface OnBackListener {
        /**
         * 点击返回回调
         */
        void onBack();
    }
    
    /**
     * 网页播放回调
     * 
     *
     */
    public interface OnWebPlayListener {
        /**
         * 网页播放回调
         */
        void onWebPlay();
    }
  
}
