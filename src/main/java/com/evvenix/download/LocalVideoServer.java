/*
 * Serves files from AppPaths.VIDEO_DIR over plain HTTP/1.0 on the loopback interface. start binds
 * the socket and runs the accept loop on a daemon thread. Each connection gets its own thread,
 * which reads only the request line, maps its path to a file, and sends a 200 with the file's
 * length and bytes, or a 404, then closes the socket.
 */
package com.evvenix.download;

import com.evvenix.anzoplayer.AppPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the video folder at http://localhost:18888/, the address that finished m3u8 downloads
 * name in their local playlists (see OfflineDownloadManager.getPlayablePath).
 */
public class LocalVideoServer implements Runnable {
    public static final int PORT = 18888;
    private ServerSocket serverSocket;

    private LocalVideoServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * Starts serving once per process; a port already taken means it is being served.
     */
    public static void start() {
        try {
            // Backlog of 8, loopback only; if the port is already bound, the constructor throws
            // and no thread starts.
            Thread thread = new Thread(new LocalVideoServer(new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"))));
            // As a daemon, the thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                // The first accept failure ends the loop for good.
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // Takes the second token of the request line and drops any query: "GET /a/b.ts?x=1
            // HTTP/1.1" gives "/a/b.ts". Headers are never read.
            String path = reader.readLine().split(" ")[1].split("\\?")[0];
            // The leading slash is cut, so VIDEO_DIR must end with a separator for the paths to
            // join.
            File file = new File(AppPaths.VIDEO_DIR + path.substring(1));
            OutputStream out = client.getOutputStream();
            if (file.isFile()) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + file.length() + "\r\n\r\n").getBytes());
                InputStream in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                // Copies in 8 KB blocks until read returns -1 at end of file.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                in.close();
            } else {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
            // Closing the socket ends the response; the socket stays open when an exception is
            // thrown before this point.
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
