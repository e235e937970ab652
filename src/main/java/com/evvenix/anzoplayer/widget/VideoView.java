/*
 * Plays one URI on this SurfaceView through a Vitamio MediaPlayer, keeping two states: the state
 * the player is actually in (mCurrentState) and the state callers last asked for (mTargetState).
 * Calls to start, pause and seek made before preparation are recorded and applied when the player
 * reports it is prepared. openVideo builds a fresh player, wires internal listeners that update
 * the state and forward to the client listeners, then prepares asynchronously, while the surface
 * callbacks attach or detach the display as the surface comes and goes. The controller and gesture
 * overlay use this view as their PlaybackControl. suspend and resume release and reopen the
 * player, carrying the position in mSeekWhenPrepared.
 */
package com.evvenix.anzoplayer.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCachingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnSeekCompleteListener;

/**
 * Player view over io.vov.vitamio.MediaPlayer. It starts playing once prepared unless paused
 * meanwhile, drives the MediaControllerView and turns scroll gestures into GestureOverlay calls.
 */
public class VideoView extends SurfaceView implements PlaybackControl, SurfaceHolder.Callback {
	/**
	 * ERROR, IDLE and PREPARING are the states in which isInPlaybackState refuses calls on the
	 * player; PREPARED, PLAYING, PAUSED and COMPLETED all let calls through.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	private Context mContext;
	private Uri mUri;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * What the player is really doing, as set by openVideo, release, start, pause and the player
	 * callbacks.
	 */
	private int mCurrentState = STATE_IDLE;
	/**
	 * What callers last asked for, kept across release(false) and reopen; onPrepared acts only on
	 * PLAYING, so a pause before preparation leaves the video stopped.
	 */
	private int mTargetState = STATE_IDLE;
	/**
	 * Position to seek to once prepared; 0 means no pending seek, so onPrepared skips the seek.
	 */
	private long mSeekWhenPrepared;
	/**
	 * Last percent from the buffering callback; getBufferedPosition falls back on it when no cache
	 * position was reported.
	 */
	private int mBufferPercentage;
	/** Last position reported through updateCacheProgress, -1 if none. */
	private long mCachedPosition = -1;
	private MediaControllerView mMediaController;
	private GestureOverlay mGestureOverlay;
	/**
	 * Created once; the null check keeps the same detector if initVideoView runs again.
	 */
	private GestureDetector mGestureDetector;
	// 0: none, 1: progress, 2: volume, 3: brightness (as GestureOverlay)
	private int mGestureType;

	/**
	 * The prepared, completion, error and buffering listeners are called through the internal
	 * listeners below, but the info, seek-complete and caching listeners are handed straight to
	 * the player in openVideo, so setting those after a video is opened only applies from the next
	 * open.
	 */
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnCachingUpdateListener mOnCachingUpdateListener;

	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}

	public void initVideoView(Context context) {
		mContext = context;
		// Registers surfaceCreated and surfaceDestroyed, which attach the display to a player that
		// exists at that moment.
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mCurrentState = STATE_IDLE;
		mTargetState = STATE_IDLE;
		if (mGestureDetector == null)
			mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	/**
	 * Opens uri and plays it once prepared. The quality flag is accepted as the callers pass it;
	 * the view itself does not depend on it.
	 */
	public void setVideoURI(Uri uri, boolean onlyOneQuality) {
		mUri = uri;
		// A new video starts from the beginning, and the PLAYING target makes onPrepared start it.
		mSeekWhenPrepared = 0;
		mTargetState = STATE_PLAYING;
		openVideo();
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		// Without a URI nothing is opened, which also makes resume do nothing before setVideoURI.
		if (mUri == null)
			return;
		// release(false) drops any earlier player but keeps mTargetState, so a wanted play
		// survives the reopen done by resume.
		release(false);
		mMediaPlayer = new MediaPlayer(mContext);
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
		mMediaPlayer.setOnInfoListener(mOnInfoListener);
		mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
		mMediaPlayer.setOnCachingUpdateListener(mOnCachingUpdateListener);
		mMediaPlayer.setDataSource(mContext, mUri);
		// If the surface does not exist yet, surfaceCreated attaches it later.
		if (mSurfaceHolder != null)
			mMediaPlayer.setDisplay(mSurfaceHolder);
		// prepareAsync returns at once; mPreparedListener moves the state on when preparation
		// ends, or mErrorListener on failure.
		mMediaPlayer.prepareAsync();
		mCurrentState = STATE_PREPARING;
		// The controller stays disabled until onPrepared enables it.
		if (mMediaController != null)
			mMediaController.setEnabled(false);
	}

	private void release(boolean clearTargetState) {
		if (mMediaPlayer != null) {
			// The player is reset before release, and the field is nulled so isInPlaybackState
			// turns false.
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentState = STATE_IDLE;
		// Only stopPlayback passes true; suspend and openVideo keep the target so playback can
		// resume.
		if (clearTargetState)
			mTargetState = STATE_IDLE;
		mBufferPercentage = 0;
		// Buffer and cache progress belonged to the dropped stream, so they restart at 0 and -1.
		mCachedPosition = -1;
	}

	private boolean isInPlaybackState() {
		// True from PREPARED onwards while a player exists; the public getters and the progress
		// gesture check it before touching the player.
		return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
				&& mCurrentState != STATE_PREPARING;
	}

	private OnPreparedListener mPreparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The state moves to PREPARED first, so the client listener and the seekTo and start
			// below reach the player.
			mCurrentState = STATE_PREPARED;
			if (mOnPreparedListener != null)
				mOnPreparedListener.onPrepared(mp);
			if (mMediaController != null)
				mMediaController.setEnabled(true);
			// Because the state is PREPARED, this seekTo goes straight to the player and clears
			// mSeekWhenPrepared; it runs before start so playback begins at the kept position.
			if (mSeekWhenPrepared != 0)
				seekTo(mSeekWhenPrepared);
			if (mTargetState == STATE_PLAYING)
				start();
			if (mMediaController != null)
				mMediaController.showDefault();
		}
	};

	private OnCompletionListener mCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The target moves to COMPLETED as well, so nothing restarts the video by itself.
			mCurrentState = STATE_COMPLETED;
			mTargetState = STATE_COMPLETED;
			if (mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(mp);
		}
	};

	private OnErrorListener mErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Both states become ERROR, so every getter returns its default and start only sets
			// the target.
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (mMediaController != null)
				mMediaController.hide();
			// Reports the error as handled only when a client listener exists and returns true.
			return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
		}
	};

	private OnBufferingUpdateListener mBufferingUpdateListener = new OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Stored before forwarding, so the client listener already reads the new value through
			// getBufferPercentage.
			mBufferPercentage = percent;
			if (mOnBufferingUpdateListener != null)
				mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
		}
	};

	public void setOnPreparedListener(OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	public void setOnCachingUpdateListener(OnCachingUpdateListener l) {
		mOnCachingUpdateListener = l;
	}

	/** Gives the controller this view as its player and anchors its panels here. */
	public void setMediaController(MediaControllerView controller) {
		// The previous controller is hidden before it is replaced.
		if (mMediaController != null)
			mMediaController.hide();
		mMediaController = controller;
		if (controller != null) {
			controller.setMediaPlayer(this);
			controller.showControllers(this);
			// The controller is enabled only if a video is already prepared; otherwise onPrepared
			// enables it.
			controller.setEnabled(isInPlaybackState());
			// Before the first layout the width is 0; onSizeChanged then passes the size.
			if (getWidth() > 0) {
				controller.setWidth(getWidth());
				controller.setHeight(getHeight());
			}
		}
	}

	public void setGestureOverlay(GestureOverlay overlay) {
		mGestureOverlay = overlay;
		if (overlay != null) {
			// The overlay gets this view as its player and as its wrap-content content.
			overlay.setMediaPlayer(this);
			overlay.setContent(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/** Position in ms up to which the stream is cached; shown by the controller. */
	public void updateCacheProgress(long cachedPosition) {
		mCachedPosition = cachedPosition;
	}

	@Override
	public void start() {
		// Before preparation only the target changes, and onPrepared calls start again.
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		// The player is paused only while it is actually playing; the PAUSED target still stops an
		// auto-start in onPrepared.
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
	}

	/** Before the player is prepared the seek is kept and made once it is. */
	@Override
	public void seekTo(long msec) {
		// A seek made while playable clears any pending one, so onPrepared will not repeat it.
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	@Override
	public long getCurrentPosition() {
		// 0 while no video is playable.
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public long getDuration() {
		// -1 while no video is playable; getBufferedPosition treats it as an unknown duration.
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	@Override
	public int getBufferPercentage() {
		// The percent counts only while a player exists.
		return mMediaPlayer != null ? mBufferPercentage : 0;
	}

	@Override
	public long getBufferedPosition() {
		// A reported cache position wins over the buffer percent.
		if (mCachedPosition >= 0)
			return mCachedPosition;
		long duration = getDuration();
		// For example, a duration of 200000 ms at 40 percent gives 80000 ms; multiplying before
		// dividing keeps the precision, and an unknown duration gives 0.
		return duration > 0 ? duration * mBufferPercentage / 100 : 0;
	}

	public void stopPlayback() {
		if (mMediaPlayer != null)
			mMediaPlayer.stop();
		// release(true) clears the target, so a later onPrepared or resume does not start
		// anything.
		release(true);
		if (mMediaController != null) {
			mMediaController.hide();
			mMediaController.dismissControllers();
		}
	}

	/** Releases the player; resume reopens the same video at the position it had. */
	public void suspend() {
		// The position must be read before release, since afterwards isInPlaybackState is false.
		keepPosition();
		release(false);
	}

	/**
	 * mContext is replaced because openVideo builds the next player with it.
	 */
	public void resume(Context context) {
		mContext = context;
		// After suspend this does nothing, since no player is left; called without suspend, it
		// keeps the live position before openVideo releases the player.
		keepPosition();
		openVideo();
	}

	private void keepPosition() {
		if (isInPlaybackState())
			mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
	}

	private void toggleMediaControlsVisibility() {
		if (mMediaController == null)
			return;
		if (mMediaController.isShowing())
			mMediaController.hide();
		else
			mMediaController.showDefault();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to the detector first, which turns it into tap and scroll callbacks.
		mGestureDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		// The gesture ends only when one was classified; resetting the type lets the next drag be
		// classified again.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGestureType != 0) {
			mGestureType = 0;
			// Dismissing ends the gesture; for a progress gesture the overlay seeks then.
			if (mGestureOverlay != null)
				mGestureOverlay.dismiss();
		}
		// Always true, so this view keeps getting the rest of every touch sequence.
		return true;
	}

	/**
	 * A horizontal drag moves the position, a vertical one the volume on the right half and the
	 * brightness on the left. Percent is the drag so far over the view's width or height.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			toggleMediaControlsVisibility();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Without a down event or a size there is nothing to measure against, and a zero size
			// would divide by zero below.
			if (mGestureOverlay == null || e1 == null || getWidth() == 0 || getHeight() == 0)
				return false;
			float moveX = e2.getX() - e1.getX();
			// Measured from the down point, with upward drags counted as positive.
			float moveY = e1.getY() - e2.getY();
			// The type is fixed on the first scroll and kept until the finger lifts. For a 1000 x
			// 600 view, a drag starting at x 700 that moves 20 px sideways and 150 px up is
			// vertical on the right half, so it becomes type 2 with percent 150 / 600 = 0.25.
			if (mGestureType == 0)
				mGestureType = Math.abs(moveX) > Math.abs(moveY) ? 1 : e1.getX() > getWidth() / 2 ? 2 : 3;
			// The progress gesture keeps its type before preparation but sends nothing to the
			// overlay.
			if (mGestureType == 1 && !isInPlaybackState())
				return false;
			float percent = mGestureType == 1 ? moveX / getWidth() : moveY / getHeight();
			mGestureOverlay.onGestureScroll(mGestureType, percent);
			return true;
		}
	};

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMediaController != null) {
			mMediaController.setWidth(w);
			mMediaController.setHeight(h);
			// Bars shown before the size was known were added with the old width: show them again.
			if (mMediaController.isShowing())
				post(mReshowController);
		}
	}

	private Runnable mReshowController = new Runnable() {
		@Override
		public void run() {
			// Checked again because the controller may have been hidden or replaced before the
			// posted run.
			if (mMediaController != null && mMediaController.isShowing()) {
				mMediaController.hide();
				mMediaController.showDefault();
			}
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is kept so openVideo can attach a player made later.
		mSurfaceHolder = holder;
		if (mMediaPlayer != null)
			mMediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is detached so it holds no destroyed surface; surfaceCreated attaches the
		// next one.
		mSurfaceHolder = null;
		if (mMediaPlayer != null)
			mMediaPlayer.setDisplay(null);
	}
}
