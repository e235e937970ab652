// Stand-in for the m3u8 parser library: one media segment of a playlist.
package net.chilicat.m3u8;

import java.net.URI;

public class Element {
	private final URI uri;

	Element(URI uri) {
		this.uri = uri;
	}

	/** The segment URI exactly as written in the playlist. */
	public URI getURI() {
		return uri;
	}
}
