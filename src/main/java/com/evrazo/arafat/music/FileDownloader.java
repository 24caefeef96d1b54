/*
 * Streams one URL to a local file per request on the IntentService worker thread, refusing listed
 * MIME types before reading the body. Start, progress and outcome go out as local broadcasts built
 * by result(). The cache workers also use result(), so every reply repeats the extras of its
 * request.
 */
package com.evrazo.arafat.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI (http, https or file) into TO_PATH on its worker thread. Each broadcast
 * (DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR) carries the extras that it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.music.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.example.music.extra.FROM_URI");
        String accept = intent.getStringExtra("com.example.music.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.music.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(intent.getStringExtra("com.example.music.extra.TO_PATH"));
        // DOWNLOADING goes out before any connection is tried, so even a request that fails at
        // once sends it before ERROR.
        broadcast(result(BROADCAST_PREFIX + "DOWNLOADING", intent));
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it ends in
            // the ERROR branch like a network failure.
            URLConnection connection = new URL(from).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getContentType() connects and reads the headers. Only the part before any ';' is
            // compared, so text/html; charset=utf-8 matches text/html.
            String type = connection.getContentType();
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + " of " + from);
            }
            // getContentLength() gives -1 when no length is sent, so TOTAL_BYTES may be -1 while
            // PROGRESS_BYTES keeps growing.
            long total = connection.getContentLength();
            long bytes = 0;
            // FileOutputStream replaces any earlier file at that path, and both streams close
            // before DOWNLOADED is sent.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A broadcast follows every read of up to 65,536 bytes, so a 1,000,000-byte
                    // body sends at least 16 PROGRESS broadcasts.
                    broadcast(result(BROADCAST_PREFIX + "PROGRESS", intent)
                            .putExtra("com.example.music.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.example.music.extra.TOTAL_BYTES", total));
                }
            }
            broadcast(result(BROADCAST_PREFIX + "DOWNLOADED", intent));
        } catch (IOException e) {
            // Any failure, a refused type included, removes the file at TO_PATH before ERROR is
            // sent along with the exception text.
            file.delete();
            broadcast(result(BROADCAST_PREFIX + "ERROR", intent).putExtra("com.example.music.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    // A worker's result: the given action, carrying the extras that the worker was started with.
    static Intent result(String action, Intent intent) {
        // putExtras copies every extra of the request, so a receiver can tell requests apart by
        // the extras that it put in.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
