// Stand-in for the m3u8 loader library: resolves a video URL through M3u8Loader.
package com.ace.m3u8.loader;

import android.content.Context;

public class VideoUrlLoader {
	private final M3u8Loader loader;

	public VideoUrlLoader(final VideoUrlCallback callback) {
		loader = new M3u8Loader(new M3u8Listener() {
			@Override
			public void onLoaded() {
				if (callback != null)
					callback.onUrlReady();
			}
		});
	}

	public void load(Context context, String url) {
		loader.load(context, url);
	}

	public String getUrl() {
		return loader.getPlayUrl();
	}
}
