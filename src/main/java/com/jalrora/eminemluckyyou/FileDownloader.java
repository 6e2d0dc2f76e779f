/*
 * A started, unbound service that takes intents carrying FROM_URI. A plain start runs a new
 * Download on its own thread unless one is already running for that URI, and a CANCEL start sets
 * the running download's cancelled flag. The static map is shared by onStartCommand on the main
 * thread and by the workers, which remove their own entry when they finish; the service stops
 * itself whenever the map is empty. Each Download connects, checks the HTTP status and content
 * type, and copies the body into the file while reporting progress. Then it deletes the file on
 * failure or cancel and sends one final broadcast.
 */
package com.jalrora.eminemluckyyou;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH on a worker thread and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED. Every broadcast carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.jalrora.eminemluckyyou.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.jalrora.eminemluckyyou.FileDownloader.broadcast.";
    private static final String EXTRA = "com.jalrora.eminemluckyyou.extra.";

    /** Running downloads by source URI, kept for the whole process so that a CANCEL finds them. */
    private static final Map<String, Download> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        // An intent without FROM_URI starts nothing and cancels nothing.
        if (fromUri != null && fromUri.length() > 0) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download running = downloads.get(fromUri);
                if (running != null) {
                    // Only the flag is set; the worker sees it before its next read, so the read
                    // in progress finishes first. A cancel for a URI that is not running does
                    // nothing.
                    running.cancelled = true;
                }
            } else if (!downloads.containsKey(fromUri)) {
                Download download = new Download(intent);
                downloads.put(fromUri, download);
                new Thread(download, "FileDownloader").start();
            }
        }
        if (downloads.isEmpty()) {
            // stopSelf(startId) stops only if no newer start command has arrived, so a start that
            // comes in meanwhile keeps the service running.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** One download, run on its own thread. */
    private final class Download implements Runnable {
        private final Context context = getApplicationContext();
        private final String fromUri;
        private final String toPath;
        private final String acceptHeader;
        private final String cacheFile;
        private final boolean autoplay;
        private final PendingIntent autoplayIntent;
        private final ArrayList<String> unacceptableMimeTypes;
        /**
         * Written on the main thread and read in the copy loop on the worker, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            cacheFile = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        }

        @Override
        public void run() {
            String error = null;
            URLConnection connection = null;
            // A null TO_PATH becomes an empty path, and the write step then throws, so the
            // download ends as ERROR.
            File file = new File(toPath != null ? toPath : "");
            try {
                // DOWNLOADING is sent before connecting, so even a connection that fails produces
                // DOWNLOADING followed by ERROR.
                send(broadcast("DOWNLOADING"));
                connection = new URL(fromUri).openConnection();
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    // Any status outside 200–299 becomes an IOException; for example, a 404 ends
                    // as ERROR with "HTTP 404" and the server's message.
                    int code = http.getResponseCode();
                    if (code < 200 || code > 299) {
                        throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                    }
                }
                String type = connection.getContentType();
                if (type != null && unacceptableMimeTypes != null) {
                    // Parameters and case are stripped, so "Audio/MPEG; charset=x" is looked up as
                    // "audio/mpeg"; list entries must be lower case with no parameters to match.
                    type = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes.contains(type)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
                // An unknown length (-1) becomes 0, and receivers get that as TOTAL_BYTES.
                long total = Math.max(connection.getContentLengthLong(), 0);
                // If the directories cannot be made, the stream below cannot be opened, and the
                // download ends as ERROR.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    // Holds the byte count of the last PROGRESS sent. Starting at -1 means an
                    // empty body still gets one PROGRESS with 0 bytes.
                    long reported = -1;
                    long lastReport = 0;
                    int count;
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        // Progress is reported at most four times a second, and once at the end.
                        if (SystemClock.uptimeMillis() - lastReport >= 250) {
                            lastReport = SystemClock.uptimeMillis();
                            reported = progress(done, total);
                        }
                    }
                    // For example, if the last timed report said 900000 and the body ends at
                    // 1000000, one more PROGRESS is sent with 1000000; if the last report already
                    // equals the total, nothing more is sent.
                    if (!cancelled && reported != done) {
                        progress(done, total);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An exception with no message is described by its toString().
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // The connection is closed on success, error and cancel alike, after the streams
                // are closed.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
            if (cancelled || error != null) {
                // A partial file is deleted even when the cancel arrived after the last read.
                file.delete();
            }
            // Removed before the result is sent, so a new request for the URI is taken at once.
            downloads.remove(fromUri, this);
            // A cancel takes precedence over an error, so a cancelled download reports only
            // CANCELLED.
            if (cancelled) {
                send(broadcast("CANCELLED"));
            } else if (error != null) {
                send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
            } else {
                // AUTOPLAY and AUTOPLAY_INTENT are passed on only with DOWNLOADED.
                Intent downloaded = broadcast("DOWNLOADED").putExtra(EXTRA + "AUTOPLAY", autoplay);
                if (autoplayIntent != null) {
                    downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                }
                send(downloaded);
            }
            if (downloads.isEmpty()) {
                // The worker that leaves the map empty stops the service.
                stopSelf();
            }
        }

        private long progress(long done, long total) {
            send(broadcast("PROGRESS")
                    .putExtra(EXTRA + "PROGRESS_BYTES", done)
                    .putExtra(EXTRA + "TOTAL_BYTES", total));
            // Returns the count it reported, which the caller keeps to avoid a duplicate final
            // report.
            return done;
        }

        private Intent broadcast(String name) {
            Intent broadcast = new Intent(BROADCAST + name);
            // A receiver's IntentFilter must include the DEFAULT category to receive these
            // broadcasts.
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
            broadcast.putExtra(EXTRA + "TO_PATH", toPath);
            broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile);
            return broadcast;
        }

        private void send(Intent broadcast) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
        }
    }
}
