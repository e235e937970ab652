// Stand-in for the m3u8 parser library: one media segment of a playlist.
package net.chilicat.m3u8;

import java.net.URI;

public class a {
	private final URI uri;
	/** From #EXTINF: seconds (-1 if absent) and title (may be null). */
	final float duration;
	final String title;

	a(URI uri, float duration, String title) {
		this.uri = uri;
		this.duration = duration;
		this.title = title;
	}

	/** The segment URI exactly as written in the playlist. */
	public URI d() {
		return uri;
	}
}
