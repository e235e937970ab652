// Stand-in for the m3u8 loader library: told when M3u8Loader has settled the URL to play.
package com.ace.m3u8.loader;

public interface M3u8Listener {
	void onLoaded();
}
