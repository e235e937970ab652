// Stand-in for the m3u8 parser library: a parsed playlist (#EXTM3U header and segment URI lines).
package net.chilicat.m3u8;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
	private final List<Element> elements = new ArrayList<Element>();

	/**
	 * Parses the playlist in the named file if one exists, else the argument as playlist text.
	 * Returns null for null.
	 */
	public static Playlist parse(String pathOrText) throws ParseException {
		if (pathOrText == null)
			return null;
		String text = pathOrText;
		File file = new File(pathOrText);
		if (pathOrText.indexOf('\n') < 0 && file.isFile()) {
			try {
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ParseException("cannot read " + pathOrText, e);
			}
		}
		return parseText(text);
	}

	private static Playlist parseText(String text) throws ParseException {
		String[] lines = text.split("\r?\n|\r");
		Playlist playlist = new Playlist();
		boolean header = false;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].replace("\uFEFF", "").trim();
			if (line.isEmpty())
				continue;
			if (!header) {
				if (!line.startsWith("#EXTM3U"))
					throw new ParseException("not an #EXTM3U playlist");
				header = true;
			} else if (!line.startsWith("#")) {
				try {
					playlist.elements.add(new Element(new URI(line)));
				} catch (URISyntaxException e) {
					throw new ParseException("bad URI at line " + (i + 1), e);
				}
			}
		}
		if (!header)
			throw new ParseException("empty playlist");
		return playlist;
	}

	/** The segments in playlist order. */
	public List<Element> getElements() {
		return elements;
	}
}
