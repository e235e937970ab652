// Stand-in for the m3u8 loader library: fetches a playlist and, for a master playlist, picks its
// first variant stream as the URL to play.
package com.ace.m3u8.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class M3u8Loader {
	private final M3u8Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile String playUrl;

	public M3u8Loader(M3u8Listener listener) {
		this.listener = listener;
	}

	/**
	 * Loads off the main thread and reports onLoaded on the main Looper. If the playlist cannot
	 * be fetched, the URL itself stays the one to play.
	 */
	public void load(Context context, final String url) {
		playUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String resolved = resolve(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						playUrl = resolved;
						if (listener != null)
							listener.onLoaded();
					}
				});
			}
		}, "M3u8Loader").start();
	}

	public String getPlayUrl() {
		return playUrl;
	}

	private static String resolve(String url) {
		try {
			String[] lines = fetch(url).split("\r?\n|\r");
			if (lines.length == 0 || !lines[0].replace("\uFEFF", "").trim().startsWith("#EXTM3U"))
				return url;
			boolean variant = false;
			for (String raw : lines) {
				String line = raw.trim();
				if (line.startsWith("#EXT-X-STREAM-INF"))
					variant = true;
				else if (variant && !line.isEmpty() && !line.startsWith("#"))
					return new URI(url).resolve(line).toString();
			}
		} catch (Exception e) {
			// unreachable or malformed: play the URL as given
		}
		return url;
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
