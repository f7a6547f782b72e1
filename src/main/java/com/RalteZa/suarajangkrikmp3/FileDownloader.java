package com.RalteZa.suarajangkrikmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file per intent over HTTP into TO_PATH and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR with the extras AudioCacheService.FileDownloaderReceiver reads.
 * A response whose content type is in UNACCEPTABLE_MIME_TYPES is refused and nothing is written.
 * CANCEL with FROM_URI stops the running download of that URI.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.RalteZa.suarajangkrikmp3.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.RalteZa.suarajangkrikmp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.RalteZa.suarajangkrikmp3.extra.";

    /**
     * Written on the main thread by onStartCommand, read on the worker thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker is busy with the download, so a cancel must act here, before it is queued;
        // the queued cancel intent then does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        cancelled = false;
        currentUri = uri;
        try {
            download(intent, uri, path, autoPlay);
        } finally {
            currentUri = null;
        }
    }

    private void download(Intent intent, String uri, String path, boolean autoPlay) {
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", uri, path, autoPlay, "HTTP " + code + " " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcast("ERROR", uri, path, autoPlay, "Unacceptable content type " + type + ": " + uri);
                return;
            }
            broadcast("DOWNLOADING", uri, path, autoPlay, null);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", uri, path, autoPlay, null);
            } else {
                broadcast("DOWNLOADED", uri, path, autoPlay, null);
            }
        } catch (IOException e) {
            // A partly written file is no cached file.
            file.delete();
            broadcast("ERROR", uri, path, autoPlay, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, String uri, String path, boolean autoPlay, String message) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", path);
        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        if (message != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
