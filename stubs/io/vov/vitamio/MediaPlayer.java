// Stand-in for the Vitamio media player: no decoding. prepareAsync checks that the source can be
// opened, then the player runs a playback clock over a fixed 60 s duration.
package io.vov.vitamio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;
	public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;
	private static final int MEDIA_ERROR_UNKNOWN = 1;
	private static final int MEDIA_ERROR_IO = -1004;
	private static final long SOURCE_DURATION = 60 * 1000;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	public interface OnCachingUpdateListener {
		void onCachingUpdate(MediaPlayer mp, long[] segments);

		void onCachingSpeed(MediaPlayer mp, int speed);

		void onCachingStart(MediaPlayer mp);

		void onCachingComplete(MediaPlayer mp);

		void onCachingNotAvailable(MediaPlayer mp, int info);
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Uri source;
	/** Bumped by stop/reset so results of an earlier prepare are dropped. */
	private int generation;
	private boolean prepared, playing;
	private long duration, position, startedAt;
	private float speed = 1f;

	private OnPreparedListener onPrepared;
	private OnCompletionListener onCompletion;
	private OnErrorListener onError;
	private OnInfoListener onInfo;
	private OnBufferingUpdateListener onBufferingUpdate;
	private OnSeekCompleteListener onSeekComplete;

	private final Runnable completionCheck = new Runnable() {
		@Override
		public void run() {
			if (!playing)
				return;
			if (getCurrentPosition() < duration) {
				scheduleCompletion();
				return;
			}
			position = duration;
			playing = false;
			if (onCompletion != null)
				onCompletion.onCompletion(MediaPlayer.this);
		}
	};

	public MediaPlayer(Context context) {
		this.context = context;
	}

	public void setDataSource(Context context, Uri uri) {
		source = uri;
	}

	/**
	 * Ignores the holder, so nothing is ever drawn; Vitamio renders the decoded video onto the
	 * surface it is given.
	 */
	public void setDisplay(SurfaceHolder holder) {
	}

	/** Opens the source off the main thread; results are reported on the main Looper. */
	public void prepareAsync() {
		if (source == null)
			throw new IllegalStateException("no data source");
		final int gen = ++generation;
		final Uri uri = source;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gen == generation)
					info(MEDIA_INFO_BUFFERING_START, 0);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int failure = open(uri);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (gen != generation)
							return;
						if (failure != 0) {
							boolean handled = onError != null && onError.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, failure);
							if (!handled && onCompletion != null)
								onCompletion.onCompletion(MediaPlayer.this);
							return;
						}
						prepared = true;
						// Every source that opens gets the same 60 s length here, while Vitamio
						// reports the duration of the media itself.
						duration = SOURCE_DURATION;
						position = 0;
						if (onPrepared != null)
							onPrepared.onPrepared(MediaPlayer.this);
						if (gen != generation)
							return;
						info(MEDIA_INFO_BUFFERING_END, 0);
						if (onBufferingUpdate != null)
							onBufferingUpdate.onBufferingUpdate(MediaPlayer.this, 100);
					}
				});
			}
		}, "MediaPlayer-open").start();
	}

	/** 0 if the source opens, else the error extra: the HTTP status or MEDIA_ERROR_IO. */
	private int open(Uri uri) {
		String scheme = uri.getScheme();
		try {
			if (scheme == null || "file".equals(scheme)) {
				File file = new File(uri.getPath());
				return file.isFile() && file.canRead() ? 0 : MEDIA_ERROR_IO;
			}
			if ("http".equals(scheme) || "https".equals(scheme)) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
				try {
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					int code = conn.getResponseCode();
					return code == HttpURLConnection.HTTP_OK ? 0 : code;
				} finally {
					conn.disconnect();
				}
			}
			if ("content".equals(scheme)) {
				InputStream in = context.getContentResolver().openInputStream(uri);
				if (in == null)
					return MEDIA_ERROR_IO;
				in.close();
			}
			return 0;
		} catch (Exception e) {
			return MEDIA_ERROR_IO;
		}
	}

	private void info(int what, int extra) {
		if (onInfo != null)
			onInfo.onInfo(this, what, extra);
	}

	private void scheduleCompletion() {
		handler.removeCallbacks(completionCheck);
		long left = (long) Math.ceil((duration - getCurrentPosition()) / speed);
		handler.postDelayed(completionCheck, Math.max(0, left));
	}

	public void start() {
		if (!prepared || playing)
			return;
		if (position >= duration)
			position = 0;
		playing = true;
		startedAt = SystemClock.uptimeMillis();
		scheduleCompletion();
	}

	public void pause() {
		if (!playing)
			return;
		position = getCurrentPosition();
		playing = false;
		handler.removeCallbacks(completionCheck);
	}

	public void seekTo(long msec) {
		if (!prepared)
			return;
		position = Math.max(0, Math.min(msec, duration));
		if (playing) {
			startedAt = SystemClock.uptimeMillis();
			scheduleCompletion();
		}
		final int gen = generation;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gen == generation && onSeekComplete != null)
					onSeekComplete.onSeekComplete(MediaPlayer.this);
			}
		});
	}

	/**
	 * Here the speed only scales the position clock; in Vitamio it changes the pace of the decoded
	 * audio and video.
	 */
	public void setPlaybackSpeed(float speed) {
		if (speed <= 0)
			return;
		boolean wasPlaying = playing;
		pause();
		this.speed = speed;
		if (wasPlaying)
			start();
	}

	/** Nothing is buffered by the stand-in, so the size has no effect. */
	public void setBufferSize(long bufSize) {
	}

	public boolean isPlaying() {
		return playing;
	}

	public long getCurrentPosition() {
		if (!playing)
			return position;
		long elapsed = (long) ((SystemClock.uptimeMillis() - startedAt) * speed);
		return Math.min(duration, position + elapsed);
	}

	public long getDuration() {
		return duration;
	}

	public void stop() {
		pause();
		prepared = false;
		generation++;
	}

	public void reset() {
		stop();
		source = null;
		duration = 0;
		position = 0;
	}

	public void release() {
		reset();
		handler.removeCallbacksAndMessages(null);
		onPrepared = null;
		onCompletion = null;
		onError = null;
		onInfo = null;
		onBufferingUpdate = null;
		onSeekComplete = null;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPrepared = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletion = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onError = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		onInfo = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		onBufferingUpdate = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		onSeekComplete = listener;
	}

	/** The stand-in keeps no cache, so caching is never reported. */
	public void setOnCachingUpdateListener(OnCachingUpdateListener listener) {
	}
}
