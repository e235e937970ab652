/*
 * Reads text from a stream, joins the non-empty lines without separators, and re-encodes the
 * result as an in-memory byte stream using the platform charset.
 */
package com.evvenix.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtil {
    public static ByteArrayInputStream readLinesToStream(InputStream input) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuffer buffer = new StringBuffer();
        String line;
        buffer.setLength(0);

        try {
            // A read error is printed, and the text read so far is still returned. The input
            // stream is not closed here.
            while ((line = reader.readLine()) != null) {
                if (!line.equals("")) {
                    buffer.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return toStream(buffer.toString());

    }

    public static ByteArrayInputStream toStream(String xmltext) {
        return new ByteArrayInputStream(xmltext.getBytes());
    }
}
