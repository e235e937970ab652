/*
 * Operations a player exposes for control: start, pause and seek, plus position, duration and
 * buffering queries.
 */
package com.evvenix.anzoplayer.widget;

public interface PlaybackControl {
	public void start();

	public void seekTo(long seek);

	public void pause();

	public long getCurrentPosition();

	public long getDuration();

	public boolean isPlaying();

	public int getBufferPercentage();

	public long getBufferedPosition();
}
