/*
 * Shows a centered popup while a swipe gesture changes the playback position, the music-stream
 * volume or the window brightness. onGestureScroll stores the gesture type (1 progress, 2 volume,
 * 3 brightness), shows the popup and hands the percent to one adjuster. On its first call in a
 * gesture, each adjuster captures a starting value and switches the popup to the matching layout;
 * it then adds percent to that start rather than to the last result. Volume and brightness take
 * effect at once. Progress only stores seekPosition, and dismiss performs the seek and resets
 * every baseline so the next gesture starts fresh.
 */
package com.evvenix.anzoplayer.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvenix.anzoplayer.R;

/**
 * 手势Controller
 *
 */
public class GestureOverlay extends PopupLayout {

    /**
     * -1 means no gesture baseline has been read yet; dismiss puts it back to -1.
     */
    private int                    startVolume = -1;
    /**
     * The scale for screenBrightness, so a window value maps directly to a 0..1 index.
     */
    private float                  maxBrightness = 1f;
    /**
     * -1 until the first brightness call reads the window's value.
     */
    private float                  startBrightness = -1;
    /**
     * Once set by formatting a duration of an hour or more, it stays set until dismiss, so the
     * position text uses the same hours format as the duration text.
     */
    private boolean                showHours = false;
    /**
     * The target of the pending seek in milliseconds; -1 also marks the first progress call of a
     * gesture.
     */
    private long                   seekPosition = -1;
    private long                   duration;
    private String                 durationText;
    private AudioManager    audioManager;
    // 0: 无, 1: 进度, 2: 音量, 3: 亮度
    private int                    gestureType = 0;
    /**
     * Cached once and used as the divisor that turns the stream volume into a 0..1 index.
     */
    private int                   maxVolume;
    private LinearLayout volumeBrightnessLayout, progressLayout;
    private ImageView        iconView;
    private TextView volumeBrightnessText, progressText;
    private PlaybackControl mMediaPlayer;

    public GestureOverlay(Context context) {
        super(context);
    }

    @Override
    public void configureLayout() {
        // The audio manager is needed before maxVolume can be read below.
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        layoutName = "mediacontroller_slide_window";
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void bindViews(View content) {
        volumeBrightnessLayout = (LinearLayout) content
                .findViewById(R.id.float_volume_brightness_layout);
        progressLayout = (LinearLayout) content.findViewById(R.id.float_progress_layout);
        iconView = (ImageView) content.findViewById(R.id.float_volume_brightness_image);
        volumeBrightnessText = (TextView) content.findViewById(R.id.float_volume_brightness_text);
        progressText = (TextView) content.findViewById(R.id.float_progress_text);
    }
    
    public void showCentered(){
        // With center gravity, a y offset of -120 places the popup 120 pixels above the center.
        super.show(Gravity.CENTER, 0, -120);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void applyLayoutFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                // The method is looked up and called by reflection; if that fails, the exception
                // is swallowed and the popup keeps its default window type.
                PopupWindow.class.getMethod("setWindowLayoutType", new Class[] { int.class }).invoke(popupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public void dismiss() {
        // The reset only runs for a popup that was shown, but super.dismiss is called either way.
        if(showing){
        	// 进度手势结束时跳转到选定位置
            if (gestureType == 1) {
                // The seek happens here, once, when the gesture ends, not on every scroll event.
                mMediaPlayer.seekTo(seekPosition);
            }
            startVolume = -1;
            startBrightness = -1;
            seekPosition = -1;
            showHours = false;
            gestureType = 0;
        }
        super.dismiss();
    }
    public void setMediaPlayer(PlaybackControl mMediaPlayer) {
        this.mMediaPlayer = mMediaPlayer;
    }
    /**
     * 手势回调处理
     * 
     * @param gestureType 手势类型
     * @param percent 手势完成百分比
     */
    public void onGestureScroll(int gestureType, float percent) {
        this.gestureType = gestureType;
        // The popup is shown before the adjusters run, because each adjuster returns early when
        // showing is false.
        showCentered();
        // 根据手势类型及百分比，设置Overlay的显示
        switch (gestureType) {
        case 1:
            adjustProgress(percent);
            break;
        case 2:
            adjustVolume(percent);
            break;
        case 3:
            adjustBrightness(percent);
            break;
        default:
            break;
        }
    }
    /**
     * 调节音量
     * 
     * @param percent 百分比
     */
    private void adjustVolume(float percent) {
        if (!showing)
            return;

        // Only the first call of a gesture reads the stream volume, so later calls measure percent
        // from the same start.
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0)
                startVolume = 0;
            volumeBrightnessLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }

        float index = (float)startVolume / maxVolume;
        index = (float)(Math.round(index * 100)) / 100; // 调整为只保留两位小数
        // Multiplying by 100 and dividing by 100 leaves percent unchanged, so this adds percent to
        // the start index. For example, maxVolume 15 and startVolume 6 give 0.4; percent 0.25
        // gives 0.65, volume round(9.75) = 10, and the text "65%".
        index = index + (percent * 100) / 100;
        index = index <= 0 ? 0 : index > 1 ? 1 : index;

        int volume = Math.round(index * maxVolume);
        if (volume <= 0) {
            iconView.setImageResource(R.drawable.video_sound_no_hint);
        } else {
            iconView.setImageResource(R.drawable.video_sound_hint);
        }
        // %02d pads small values, so an index of 0.05 shows "05%", while a full index shows
        // "100%".
        volumeBrightnessText.setText(String.format("%02d", ((int)(index * 100))) + "%");

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
    /**
     * 调节屏幕亮度
     * 
     * @param percent 百分比
     */
    private void adjustBrightness(float percent) {
        if (!showing)
            return;

        if (startBrightness == -1) {
            startBrightness = ((Activity)context).getWindow().getAttributes().screenBrightness;
            // A screenBrightness of -1 means the window follows the system setting, so that value
            // and very low ones start from 0.02 instead.
            if (startBrightness <= 0.02f) // 这里屏幕亮度值可能为-1或者0或者0.xx
                startBrightness = 0.02f;
            volumeBrightnessLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }

        float index = startBrightness / maxBrightness;
        index = (float)(Math.round(index * 100)) / 100; // 调整为只保留两位小数
        index = index + (percent * 100) / 100;
        // The lower clamp is 0.02, not 0, so the window is never set to zero brightness. For
        // example, a start of 0.5 with percent -0.6 gives -0.1, which becomes 0.02 and "02%".
        index = index <= 0 ? 0.02f : index > 1 ? 1f : index;

        float brightness = index * maxBrightness;
        WindowManager.LayoutParams lpa = ((Activity)context).getWindow().getAttributes();
        lpa.screenBrightness = brightness;
        ((Activity)context).getWindow().setAttributes(lpa);

        iconView.setImageResource(R.drawable.video_brightness_hint);
        volumeBrightnessText.setText(String.format("%02d", ((int)(index * 100))) + "%");
    }

    /**
     * 调节播放进度
     * 
     * @param percent 百分比
     */
    private void adjustProgress(float percent) {
        if (!showing)
            return;
        if (seekPosition == -1) {
            // The duration is read and formatted once per gesture, and formatting it may set
            // showHours before any position is formatted.
            duration = mMediaPlayer.getDuration();
            durationText = formatTime(duration);

            volumeBrightnessLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }

        // The base is the live playback position, rounded to hundredths of the duration. For
        // example, 150000 of 600000 ms gives 0.25; percent 0.1 gives 0.35, a seekPosition of
        // 210000, and the text "03 : 30/10 : 00".
        float index = (float)(Math.round((double)mMediaPlayer.getCurrentPosition() / duration * 100)) / 100; // 调整为只保留两位小数
        index = index + (percent * 100) / 100;
        seekPosition = (long)(index * duration);
        // The target is clamped to the range 0 to duration.
        seekPosition = seekPosition < 0 ? 0 : seekPosition > duration ? duration : seekPosition;
        String text = formatTime(seekPosition);
        progressText.setText(text + "/" + durationText);
    }

    /**
     * 格式化时间显示
     * 
     * @param time 时间(毫秒)
     * @return 格式化后的时间
     */
    private String formatTime(long time) {
        // The time is split into hours, minutes and seconds with long arithmetic; 3725000 ms gives
        // 1, 2 and 5.
        int hour = (int)Math.floor(time / (1000 * 3600));
        int minute = (int)Math.floor(time % (1000 * 3600) / (1000 * 60));
        int second = (int)Math.ceil(time % (1000 * 3600) % (1000 * 60) / 1000);

        // Only formatting the duration itself can turn hours on.
        if (time == duration && hour > 0) 
            showHours = true;

        if (showHours) 
            return String.format("%1$02d : %2$02d : %3$02d", hour, minute, second);
        else
            return String.format("%1$02d : %2$02d", minute, second);
    }
}
