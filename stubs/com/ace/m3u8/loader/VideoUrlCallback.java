// Stand-in for the m3u8 loader library: told when VideoUrlLoader has settled the URL to play.
package com.ace.m3u8.loader;

public interface VideoUrlCallback {
	void onUrlReady();
}
