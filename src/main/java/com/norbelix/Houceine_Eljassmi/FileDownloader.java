/*
 * Downloads one URL per request into a file on the IntentService worker thread, announcing each
 * stage as a local broadcast that repeats the request's extras so receivers can tell requests
 * apart. A cancel is handled in two places: onStartCommand records its time on the main thread at
 * once, and the queued download compares that record with its own timestamp before starting,
 * between buffers and after failures. Data is written to a .part file that is renamed onto the
 * target only after the whole body is read, so the target path never holds a partial download.
 */
package com.norbelix.Houceine_Eljassmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. A response whose content type is listed in UNACCEPTABLE_MIME_TYPES is an
 * error and writes no file.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.audioplayer.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /**
     * When each URI was last cancelled; a request made before that time is not downloaded.
     */
    private static final Map<String, Long> CANCELLED = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here on the main thread, so it reaches a download that is running or
     * queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP counts from now, so it also stops requests stamped up to this
        // moment; the intent still goes on to the queue, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                CANCELLED.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String url, long requested) {
        Long cancelled = CANCELLED.get(url);
        // A cancel stamped in the same millisecond as the request wins: request 1000 with cancel
        // 1000 gives true, with cancel 999 gives false.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP reads as 0, so any cancel ever recorded for its URL stops
        // it.
        long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (url == null || path == null) {
            report(request, "ERROR", EXTRA + "ERROR_MESSAGE", "Nothing to download");
            return;
        }
        if (isCancelled(url, requested)) {
            report(request, "CANCELLED", null, null);
            return;
        }
        File target = new File(path);
        // An existing file counts as done unless OVERWRITE is set, and no connection is opened.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            report(request, "DOWNLOADED", null, null);
            return;
        }
        report(request, "DOWNLOADING", null, null);
        // Writing to the .part file keeps the target untouched until the copy has finished.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                report(request, "ERROR", EXTRA + "ERROR_MESSAGE", "HTTP " + code + " for " + url);
                return;
            }
            // Parameters are dropped before matching, so "audio/mpeg; charset=x" compares as
            // "audio/mpeg", and a missing type compares as the empty string.
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                report(request, "ERROR", EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + type + " for " + url);
                return;
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            if (!copy(request, connection.getInputStream(), partial, total, url, requested)) {
                partial.delete();
                report(request, "CANCELLED", null, null);
            } else if (partial.renameTo(target)) {
                report(request, "DOWNLOADED", null, null);
            } else {
                // Thrown so the catch below deletes the part file and reports ERROR with this
                // message.
                throw new IOException("Cannot write " + path);
            }
        } catch (IOException e) {
            partial.delete();
            // An I/O failure after a cancel is reported as CANCELLED rather than ERROR.
            if (isCancelled(url, requested)) {
                report(request, "CANCELLED", null, null);
            } else {
                report(request, "ERROR", EXTRA + "ERROR_MESSAGE", e.getMessage());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false when the download was cancelled on the way.
     */
    private boolean copy(Intent request, InputStream in, File partial, long total, String url, long requested) throws IOException {
        long done = 0;
        // Because reported starts at 0, the first buffer always sends a PROGRESS; later ones go
        // out at most once per 250 ms.
        long reported = 0;
        try (InputStream input = in; OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before each write, so a cancel stops the copy within one 16 KB buffer.
                if (isCancelled(url, requested)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                    reported = now;
                    Intent progress = broadcast(request, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        }
        // A cancel that arrives after the last buffer still makes the caller discard the file.
        return !isCancelled(url, requested);
    }

    private Intent broadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver finds the FROM_URI, TO_PATH and TIMESTAMP
        // of the request the event concerns.
        intent.putExtras(request);
        return intent;
    }

    private void report(Intent request, String event, String extra, String value) {
        Intent intent = broadcast(request, event);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
