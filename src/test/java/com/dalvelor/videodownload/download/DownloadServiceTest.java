/*
 * Runs DownloadManager against a local Loopback server and checks the files it writes, the queue
 * stored by DownloadQueues and the static listeners it calls. Each test seeds the queue, starts
 * the service with the app's download intent and waits on a real clock until the service stops
 * itself, since transfers run off the main thread. Plain files, HLS playlists, interrupted segment
 * downloads, refused links and closed ports are covered. The listeners are static, so tearDown
 * must clear them and stop any download before the next test.
 */
package com.dalvelor.videodownload.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import app.helpers.AppUtils;
import com.dalvelor.videodownload.MaxApp;
import com.dalvelor.videodownload.download.lists.DownloadQueues;
import com.dalvelor.videodownload.download.lists.DownloadVideo;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import support.Loopback;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    static final String M3U = "application/vnd.apple.mpegurl", TS = "video/mp2t";
    Loopback web;
    Context app;
    /**
     * Counters for the queue-update, video-action and retry listeners; each call adds one.
     */
    final AtomicInteger updates = new AtomicInteger(), actions = new AtomicInteger(), retries = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        web = new Loopback();
        app = MaxApp.getInstance();
        // Registered before any service starts, so every queue change is counted from the first.
        DownloadManager.setQueueUpdateListener(updates::incrementAndGet);
    }

    @After
    public void tearDown() {
        DownloadManager.stopDownload();
        DownloadManager.setQueueUpdateListener(null);
        DownloadManager.setVideoActionListener(null);
        DownloadManager.setVideoRetryListener(null);
        web.close();
    }

    /**
     * Polls every 20 ms with real sleeps and fails after 500 tries, about 10 s.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }

    /**
     * Inserts at the top and saves at once, so the entry queued last is downloaded first.
     */
    void queue(String link, String name, boolean chunked) {
        DownloadQueues q = DownloadQueues.load(app);
        q.insertToTop(link, name, "mp4", null, "page", chunked, "site");
        q.save(app);
    }

    List<DownloadVideo> saved() {
        return DownloadQueues.load(app).getList();
    }

    DownloadManager start() {
        // Returns the service right after onStartCommand, while its download may still be running.
        return Robolectric.buildService(DownloadManager.class, MaxApp.getInstance().getDownloadIntent()).create().startCommand(0, 1).get();
    }

    void run() throws Exception {
        DownloadManager s = start();
        // isStoppedBySelf turns true once the service calls stopSelf.
        waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    /**
     * Output files keep the .mp4 type given in queue, for playlists too.
     */
    File file(String name) {
        return new File(AppUtils.getDownloadDirectory(app), name + ".mp4");
    }

    String text(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()));
    }

    /**
     * Holds, for each entry name, how many segments are already written; the interrupted test
     * reads 2 for h.
     */
    SharedPreferences progress() {
        return app.getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
    }

    @Test
    public void savedQueueLoadsWithEntriesInOrder() {
        // A fresh store has no top entry.
        assertNull(DownloadQueues.load(app).getTopVideo());
        queue("http://x/1", "one", false);
        queue("http://x/2", "two", true);
        List<DownloadVideo> list = saved();
        assertEquals(2, list.size());
        DownloadVideo top = list.get(0);
        // The later insert is on top, and all its fields come back after a save and load.
        assertEquals("two http://x/2 mp4 page site true", top.name + " " + top.link + " " + top.type + " " + top.page + " " + top.website + " " + top.chunked);
        assertEquals("one", list.get(1).name);
    }

    @Test
    public void plainFileDownloadsWholeThenResumesWithRange() throws Exception {
        DownloadManager.setVideoActionListener(actions::incrementAndGet);
        queue(web.put("/p.mp4", "video/mp4", "0123456789".getBytes()), "p", false);
        run();
        assertEquals("0123456789", text("p"));
        // With a video-action listener set, the finished entry is handed to it once and stays
        // queued; two queue updates were announced.
        assertEquals(1, actions.get());
        assertEquals(2, updates.get());
        assertEquals(1, saved().size());
        // Cutting the file to 4 bytes makes the next run request bytes=4- and append the rest.
        // Requests are logged as the path plus the Range value.
        Files.write(file("p").toPath(), "0123".getBytes());
        run();
        assertEquals("/p.mp4 bytes=4-", web.requests.get(1));
        assertEquals("0123456789", text("p"));
    }

    @Test
    public void chunkedEntriesFollowPlaylistsAndWithNoListenerTheQueueGoesOn() throws Exception {
        web.put("/v/a.ts", TS, "AA".getBytes());
        web.put("/v/b.ts", TS, "BB".getBytes());
        web.put("/v/c.ts", TS, "CC".getBytes());
        // Because each entry goes to the top, media runs first, then master, then whole.
        queue(web.put("/whole.mp4", "video/mp4", "WHOLE".getBytes()), "whole", true);
        // The master names a media playlist relative to itself, so segments resolve under /v/ and
        // both playlists yield the same AABBCC.
        queue(web.put("/master.m3u8", M3U, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=9\nv/media.m3u8\n".getBytes()), "master", true);
        queue(web.put("/v/media.m3u8", M3U, "#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n#EXTINF:1,\nc.ts\n#EXT-X-ENDLIST\n".getBytes()), "media", true);
        run();
        assertEquals("AABBCC", text("media"));
        assertEquals("AABBCC", text("master"));
        // A chunked entry whose link is not a playlist is fetched as one file.
        assertEquals("WHOLE", text("whole"));
        // With no action listener, each finished entry leaves the queue and its segment count is
        // removed.
        assertTrue(saved().isEmpty());
        assertFalse(progress().contains("media"));
    }

    @Test
    public void stopLeavesWholeSegmentsAndRestartFetchesOnlyTheRest() throws Exception {
        web.put("/a.ts", TS, "AA".getBytes());
        web.put("/b.ts", TS, "BB".getBytes());
        AtomicInteger sent = new AtomicInteger();
        // Accepts one connection, sends a header promising a huge body plus 999 bytes, then
        // trickles one byte every 50 ms, so the third segment never completes.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (slow; Socket c = slow.accept()) {
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 99999999\r\n\r\n" + "x".repeat(999)).getBytes());
                sent.set(1);
                for (; ; Thread.sleep(50)) c.getOutputStream().write('x');
            } catch (Exception e) {
            }
        }).start();
        String list = "#EXTM3U\na.ts\nb.ts\n";
        queue(web.put("/m.m3u8", M3U, (list + "http://127.0.0.1:" + slow.getLocalPort() + "/c.ts\n").getBytes()), "h", true);
        DownloadManager s = start();
        waitFor(() -> sent.get() == 1);
        // Gives the reader time to take partial data from c before the stop.
        Thread.sleep(300);
        DownloadManager.stopDownload();
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        // Only whole segments stay in the file, the count 2 is saved and the entry stays queued.
        assertEquals("AABB", text("h"));
        assertEquals(2, progress().getInt("h", 0));
        assertEquals(1, saved().size());
        // The playlist now points c.ts at the normal server. The restart loads the playlist and
        // only c.ts, with no Range header, because a and b are counted as done.
        web.put("/m.m3u8", M3U, (list + "c.ts\n").getBytes());
        web.put("/c.ts", TS, "CC".getBytes());
        web.requests.clear();
        run();
        assertEquals("[/m.m3u8 -, /c.ts -]", web.requests.toString());
        assertEquals("AABBCC", text("h"));
    }

    @Test
    public void refusedLinkCallsRetryListenerOrLeavesTheQueueAndNetworkFailureKeepsIt() throws Exception {
        DownloadManager.setVideoActionListener(actions::incrementAndGet);
        DownloadManager.setVideoRetryListener(retries::incrementAndGet);
        // url gives a link with nothing served behind it.
        queue(web.url("/gone.mp4"), "gone", false);
        run();
        // A refusal with a retry listener set calls that listener once and keeps the entry.
        assertEquals(1, retries.get());
        assertEquals(0, actions.get());
        assertEquals(1, saved().size());
        DownloadManager.setVideoRetryListener(null);
        // Without a retry listener, the same refusal drops the entry.
        run();
        assertTrue(saved().isEmpty());
        // Opening and closing a socket gives a port nothing listens on, so the connection fails.
        // That failure keeps the entry and does not reach the action listener.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        queue("http://127.0.0.1:" + closed.getLocalPort() + "/x.mp4", "x", false);
        run();
        assertEquals(1, saved().size());
        assertEquals(0, actions.get());
    }
}
