package adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the host framework's HTTP downloader, doing a real HTTP GET: the request goes out
 * on first use, download receives the body in the background while getReceiveSize tells how much
 * has come, and getContent gives the bytes received once that download is done.
 */
public class AdaDownloader {
    private final String url;
    private volatile HttpURLConnection connection;
    private InputStream input;
    private int contentSize = -1;
    private volatile int receiveSize;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private volatile Thread worker;
    private volatile boolean closed;

    public AdaDownloader(String url) {
        this.url = url;
    }

    private synchronized void open() {
        if (connection != null || closed) {
            return;
        }
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            input = connection.getInputStream();
            contentSize = connection.getContentLength();
        } catch (IOException e) {
            e.printStackTrace(System.out);
        }
    }

    /** The body's length from the reply; -1 when the reply gives none or the request failed. */
    public int getContentSize() {
        open();
        return contentSize;
    }

    /** Receives the body up to byte offset + length (length <= 0: to its end) in the background. */
    public synchronized void download(final int offset, final int length) {
        final Thread previous = worker;
        worker = new Thread(() -> {
            try {
                if (previous != null) {
                    previous.join();
                }
                open();
                long end = length > 0 ? (long) offset + length : Long.MAX_VALUE;
                byte[] buf = new byte[8192];
                while (input != null && !closed && receiveSize < end) {
                    int n = input.read(buf, 0, (int) Math.min(buf.length, end - receiveSize));
                    if (n < 0) {
                        break;
                    }
                    synchronized (content) {
                        content.write(buf, 0, n);
                    }
                    receiveSize += n;
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        });
        worker.start();
    }

    public int getReceiveSize() {
        return receiveSize;
    }

    /** The bytes received, after the last download has finished. */
    public byte[] getContent() {
        Thread w = worker;
        if (w != null) {
            try {
                w.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (content) {
            return content.toByteArray();
        }
    }

    public void close() {
        closed = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }
}
