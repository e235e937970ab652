package com.evvenix.base;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * On Android URLConnection.getContent() gives the body stream, which ImageLoader and DiskCache read;
 * the JVM would decode a picture into an image source instead. install() makes the JVM answer as
 * Android does (once per JVM).
 */
public class AndroidUrlContent {
    public static void install() {
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }
}
