/*
 * An Android Service that downloads queue entries one at a time on a worker thread. Each
 * onStartCommand stops the running transfer and starts a fresh thread, and the static worker field
 * decides which thread may still act. Every loop and read checks isCurrent, and stopDownload
 * clears worker and disconnects the open connection to break a blocked read. Plain links are
 * copied with a Range resume. Chunked links are fetched as HLS playlists whose segments are
 * appended one by one, with the count done kept in the downloadInProgress preferences. Statically
 * registered listeners hear when the queue changes and when an entry ends.
 */
package com.dalvelor.videodownload.download;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import app.config.WebConfig;
import app.helpers.AppUtils;

import com.dalvelor.videodownload.download.lists.DownloadQueues;
import com.dalvelor.videodownload.download.lists.DownloadVideo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the saved queue's top entry into AppUtils.getDownloadDirectory()/name.type on a worker
 * thread. Each start works on whatever entry is first in the queue at that moment.
 */
public class DownloadManager extends Service {

    public interface QueueUpdateListener {
        void onQueueUpdated();
    }

    public interface VideoActionListener {
        void onVideoActionRequested();
    }

    public interface VideoRetryListener {
        void onVideoRetryRequested();
    }

    /**
     * Static, so screens can register without binding. They are called on the worker thread.
     */
    private static QueueUpdateListener queueUpdateListener;
    private static VideoActionListener videoActionListener;
    private static VideoRetryListener videoRetryListener;

    /**
     * The thread that owns the transfer; any other worker sees it is no longer current and stops.
     */
    private static volatile Thread worker;
    /**
     * The connection opened last, by any thread; stopDownload disconnects it so a worker blocked
     * in a read fails out.
     */
    private static volatile HttpURLConnection connection;

    /**
     * Thrown when the server answers a request with an error status.
     */
    private static class RefusedException extends IOException {
    }

    public static void setQueueUpdateListener(QueueUpdateListener listener) {
        queueUpdateListener = listener;
    }

    public static void setVideoActionListener(VideoActionListener listener) {
        videoActionListener = listener;
    }

    public static void setVideoRetryListener(VideoRetryListener listener) {
        videoRetryListener = listener;
    }

    /**
     * Stops the transfer; the part already written stays on disk.
     */
    public static void stopDownload() {
        // Cleared before the disconnect, so a transfer that ends because of it counts as stopped,
        // not finished. downloadQueue then breaks before clearing its progress or calling a
        // listener.
        worker = null;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start always cancels the old transfer and begins again from whatever is first in
        // the saved queue.
        stopDownload();
        Thread thread = new Thread(() -> downloadQueue(startId));
        worker = thread;
        thread.start();
        // The system does not restart the service after a kill; the saved queue and progress let
        // the next start resume.
        return START_NOT_STICKY;
    }

    private static boolean isCurrent() {
        // Compares thread identity. After stopDownload sets worker to null, every thread is stale.
        return worker == Thread.currentThread();
    }

    private void downloadQueue(int startId) {
        DownloadVideo video = DownloadQueues.load(this).getTopVideo();
        while (video != null && isCurrent()) {
            // Notified before and after each entry, so the list can show the entry starting and
            // ending.
            notifyQueueUpdated();
            boolean refused = false;
            try {
                download(video);
            } catch (RefusedException e) {
                // An error status from the server marks the entry refused instead of ending the
                // service.
                refused = true;
            } catch (IOException e) {
                // A network failure only stops the service; the entry stays for the next start.
                break;
            } finally {
                notifyQueueUpdated();
            }
            if (!isCurrent()) {
                break;
            }
            // The segment count is keyed by name and cleared once the entry finished or was
            // refused, so a later entry with the same name starts at segment 0.
            getSharedPreferences("downloadInProgress", MODE_PRIVATE).edit().remove(video.name).apply();
            // With a listener registered, the service stops after one entry and leaves the queue
            // unchanged for the listener's side to handle.
            if (refused && videoRetryListener != null) {
                videoRetryListener.onVideoRetryRequested();
                break;
            } else if (!refused && videoActionListener != null) {
                videoActionListener.onVideoActionRequested();
                break;
            }
            // Nobody listens: the service drops the entry itself and goes on with the next one.
            DownloadQueues queues = DownloadQueues.load(this);
            if (!queues.getList().isEmpty()) {
                queues.getList().remove(0);
                queues.save(this);
            }
            video = queues.getTopVideo();
        }
        if (isCurrent()) {
            // Only the current thread clears worker; a stale one must not erase a newer thread's
            // claim.
            worker = null;
        }
        // stopSelf(startId) stops the service only if no later start arrived, so a superseded
        // thread leaves the newer run alone.
        stopSelf(startId);
    }

    private void download(DownloadVideo video) throws IOException {
        // The target file is named from the entry, so renaming an entry changes which file is
        // resumed or written.
        File file = new File(AppUtils.getDownloadDirectory(this), video.name + "." + video.type);
        if (!video.chunked) {
            // Plain links resume from the bytes already on disk.
            HttpURLConnection c = open(video.link, file.length());
            int status = c.getResponseCode();
            // 416 answers a Range that starts at or past the end: the file is already whole and
            // nothing is written.
            if (status == 416) {
                c.disconnect();
                return;
            }
            // Appends only on 206. A 200 means the server ignored the range and sent the whole
            // file, which then replaces what was on disk.
            copy(c, file, status == HttpURLConnection.HTTP_PARTIAL);
            return;
        }
        // Chunked entries always fetch the link from the start; a reply that is not a playlist is
        // saved as one whole file.
        HttpURLConnection c = open(video.link, 0);
        String type = c.getContentType();
        if (type == null || !type.toLowerCase().contains("mpegurl")) {
            copy(c, file, false);
            return;
        }
        // The URL after redirects; relative lines in the playlist resolve against it.
        URL base = c.getURL();
        String playlist = readText(c);
        List<URL> uris = playlistUris(base, playlist);
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            // A master playlist: its first variant is the media playlist to fetch.
            if (uris.isEmpty()) {
                // A master playlist with no variant counts as a refusal.
                throw new RefusedException();
            }
            c = open(uris.get(0).toString(), 0);
            base = c.getURL();
            uris = playlistUris(base, readText(c));
        }
        SharedPreferences progress = getSharedPreferences("downloadInProgress", MODE_PRIVATE);
        int done = progress.getInt(video.name, 0);
        // Resumes at the saved count. Example: with 10 segments and 4 done, the loop fetches
        // indices 4 to 9.
        for (int i = done; i < uris.size() && isCurrent(); i++) {
            // A segment is written only when whole, so a restart never appends part of one twice.
            byte[] segment = read(open(uris.get(i).toString(), 0));
            if (isCurrent()) {
                // Segment 0 truncates and later ones append, so a fresh start overwrites an old
                // file of the same name.
                try (OutputStream out = new FileOutputStream(file, i > 0)) {
                    out.write(segment);
                }
                // commit, not apply, writes the count to disk before the next segment is fetched.
                progress.edit().putInt(video.name, i + 1).commit();
            }
        }
    }

    private static List<URL> playlistUris(URL base, String playlist) throws IOException {
        List<URL> uris = new ArrayList<>();
        // Every line that is not blank and not a # tag is a URI, resolved against base. Example:
        // "seg1.ts" in a playlist at .../v/index.m3u8 becomes .../v/seg1.ts. trim also removes a
        // trailing \r.
        for (String line : playlist.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                uris.add(new URL(base, line));
            }
        }
        return uris;
    }

    private static HttpURLConnection open(String link, long from) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Published before the response is awaited, so stopDownload can also disconnect a connect
        // that is still pending.
        connection = c;
        c.setRequestProperty("User-Agent", WebConfig.USER_AGENT);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // A from of 0 sends no Range header and asks for the whole resource.
        if (from > 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int status = c.getResponseCode();
        // 416 passes through for download to treat as already complete; any other status of 400 or
        // more becomes RefusedException.
        if (status >= 400 && status != 416) {
            c.disconnect();
            throw new RefusedException();
        }
        return c;
    }

    private static String readText(HttpURLConnection c) throws IOException {
        return new String(read(c), StandardCharsets.UTF_8);
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Buffers the whole body in memory; used for playlists and single segments.
        try (InputStream in = c.getInputStream()) {
            transfer(in, out);
        } finally {
            c.disconnect();
        }
        return out.toByteArray();
    }

    private static void copy(HttpURLConnection c, File file, boolean append) throws IOException {
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
            transfer(in, out);
        } finally {
            c.disconnect();
        }
    }

    private static void transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // isCurrent is checked before each read, so a stale thread stops within one 8 KiB buffer.
        // For copy, what was already written stays on disk.
        for (int n; isCurrent() && (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private static void notifyQueueUpdated() {
        if (queueUpdateListener != null) {
            queueUpdateListener.onQueueUpdated();
        }
    }
}
