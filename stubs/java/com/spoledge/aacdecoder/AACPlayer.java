// Stand-in for the aacdecoder library's AAC stream player (native; no registry serves it). It opens
// the stream URL on its own thread, reports the stream's Content-Type and start, reads the stream until
// stopped or ended, then reports the stop, or the exception through the callback. It decodes nothing.
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AACPlayer {

    private final PlayerCallback callback;
    private volatile boolean stopped;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        stopped = false;
        new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }, "AACPlayer").start();
    }

    private void play(String url) {
        try {
            URLConnection conn = new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            try {
                callback.playerMetadata("Content-Type", String.valueOf(conn.getContentType()));
                if (stopped) {
                    return;
                }
                callback.playerStarted();
                byte[] buffer = new byte[4096];
                while (!stopped && in.read(buffer) != -1) {
                    callback.playerPCMFeedBuffer(true, 0, 0);
                }
            } finally {
                in.close();
            }
            callback.playerStopped(0);
        } catch (Exception e) {
            callback.playerException(e);
        }
    }

    public void stop() {
        stopped = true;
    }
}
