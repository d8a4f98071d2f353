/*
 * Exercises the Link tab of ActivityHome against a Loopback that serves an mp4, an HLS playlist
 * and an HTML page. search() types a link and taps search. res() then hands a URL to the WebView
 * client's onLoadResource as if the page had loaded it, joins any MediaResolver threads and idles
 * the main looper so found media appear as rows in recycler_quality. The tests check the name
 * field, row order, download queueing, player launch, the 15 s timeout and back handling.
 */
package ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.media.MediaResolver;
import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.activitys.ActivityExoPlayer;
import com.dalvelor.videodownload.activitys.ActivityHome;
import com.dalvelor.videodownload.download.DownloadManager;
import com.dalvelor.videodownload.download.lists.DownloadQueues;
import com.dalvelor.videodownload.download.lists.DownloadVideo;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import support.Loopback;

@RunWith(RobolectricTestRunner.class)
public class LinkTabTest {
    /**
     * The colon, slashes and " - " tail let the tests check how the name field is cleaned.
     */
    static final String LINK = "https://www.xvideos.com/v1/Hot: clip - XVIDEOS.COM";
    Loopback lb;
    ActivityHome a;
    String vid, hls, page;

    @Before
    public void up() throws Exception {
        lb = new Loopback();
        vid = lb.put("/v.mp4", "video/mp4", new byte[64]);
        hls = lb.put("/p.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n".getBytes());
        page = lb.put("/p.html", "text/html", "<html></html>".getBytes());
        // A Play installer keeps ActivityHome from replacing its content with the install dialog.
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.dalvelor.videodownload", "com.android.vending");
        a = Robolectric.buildActivity(ActivityHome.class).setup().get();
        idle();
    }

    @After
    public void down() {
        lb.close();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    void search(String link) {
        ((EditText) v(R.id.editTextlink)).setText(link);
        v(R.id.bttSearch).performClick();
        idle();
    }

    void res(String url) throws Exception {
        WebView w = v(R.id.webLink);
        shadowOf(w).getWebViewClient().onLoadResource(w, url);
        // Joins every live MediaResolver for up to 9 s each; finished ones are not listed, so only
        // resolutions still running are waited on.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MediaResolver) t.join(9000);
        idle();
    }

    RecyclerView rv() {
        return v(R.id.recycler_quality);
    }

    void name(String n) {
        ((EditText) v(R.id.editTextVideo)).setText(n);
    }

    void click(int id) {
        click(0, id);
    }

    void click(int row, int id) {
        // Needs the row laid out; findViewHolderForAdapterPosition returns null for rows that are
        // not shown.
        rv().findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
        idle();
    }

    String play(int row) {
        click(row, R.id.progressAssistido);
        // Each call takes the next started activity off the shadow's queue, so successive calls
        // read successive launches.
        return shadowOf(a).getNextStartedActivity().getStringExtra("keyplay");
    }

    /**
     * Depth-first search of the view tree for a TextView showing exactly s.
     */
    boolean shows(View x, String s) {
        if (x instanceof TextView && s.equals(((TextView) x).getText().toString())) return true;
        if (x instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) x).getChildCount(); i++)
                if (shows(((ViewGroup) x).getChildAt(i), s)) return true;
        return false;
    }

    boolean shows(int res) {
        return shows(a.getWindow().getDecorView(), a.getString(res));
    }

    void found() throws Exception {
        search(LINK);
        res(vid);
    }

    @Test
    public void videoResourcesFillNameAndAddRows() throws Exception {
        search(LINK);
        assertEquals(LINK, shadowOf((WebView) v(R.id.webLink)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, v(R.id.loadLink).getVisibility());
        assertEquals(View.GONE, v(R.id.editTextlink).getVisibility());
        // An HTML resource is not treated as a video and leaves the panel hidden.
        res(page);
        assertEquals(View.GONE, v(R.id.layoutLinkPlusView).getVisibility());
        res(vid);
        // Robolectric's WebView title is its URL
        assertEquals("httpswwwxvideoscomv1Hot clip", ((EditText) v(R.id.editTextVideo)).getText().toString());
        assertEquals(View.VISIBLE, v(R.id.layoutLinkPlusView).getVisibility());
        assertEquals(View.GONE, v(R.id.loadLink).getVisibility());
        assertEquals(1, rv().getChildCount());
        assertEquals(LINK, ((TextView) rv().getChildAt(0).findViewById(R.id.epsName)).getText().toString());
        res(hls);
        res(page);
        String w = lb.put("/w.mp4", "video/mp4", new byte[9]);
        res(w);
        // The second HTML page adds no row, leaving three rows with the newest on top: w, then
        // hls, then vid.
        assertEquals(3, rv().getChildCount());
        assertEquals(w + hls + vid, play(0) + play(1) + play(2));
    }

    @Test
    public void invalidLinkLoadsNothing() {
        // A link the tab does not accept shows link_inva, loads nothing and keeps the input
        // visible.
        search("http://example.com/v1");
        assertTrue(shows(R.string.link_inva));
        assertNull(shadowOf((WebView) v(R.id.webLink)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, v(R.id.editTextlink).getVisibility());
    }

    @Test
    public void noVideoIn15sRestoresForm() throws Exception {
        // the second search gets its own 15 s
        for (int n = 0; n < 2; n++) {
            search("https://m.site/watch?v=1");
            res(page);
            // Allows up to 25 s of real time for the 15 s timeout to restore the form.
            long end = System.currentTimeMillis() + 25000;
            while (v(R.id.loadLink).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                idle();
            }
            assertTrue(shows(R.string.video_not));
            assertEquals(View.VISIBLE, v(R.id.editTextlink).getVisibility());
            assertEquals("", ((EditText) v(R.id.editTextlink)).getText().toString());
            assertEquals(View.VISIBLE, v(R.id.bttSearch).getVisibility());
            assertEquals(View.GONE, v(R.id.loadLink).getVisibility());
        }
    }

    @Test
    public void downloadQueuesFoundLinkAndStartsService() throws Exception {
        found();
        click(R.id.downloadEp);
        // Without the storage permission a message is shown, nothing is queued and no service
        // starts.
        assertTrue(shows(R.string.not_permission));
        assertNull(DownloadQueues.load(a).getTopVideo());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        name("My: clip");
        click(R.id.downloadEp);
        DownloadVideo d = DownloadQueues.load(a).getTopVideo();
        assertEquals(vid, d.link);
        // The colon typed in the name is removed before queueing.
        assertEquals("My clip", d.name);
        assertEquals("ts", d.type);
        assertTrue(d.chunked);
        assertEquals(DownloadManager.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        // Queueing closes the result panel, so found() has to search again before the next
        // download.
        assertEquals(View.GONE, v(R.id.layoutLinkPlusView).getVisibility());
        found();
        name("");
        click(R.id.downloadEp);
        // An empty name field is queued as "video".
        assertEquals("video", DownloadQueues.load(a).getTopVideo().name);
    }

    @Test
    public void playAndMoreOpenTheLink() throws Exception {
        found();
        click(R.id.progressAssistido);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityExoPlayer.class.getName(), i.getComponent().getClassName());
        assertEquals(vid, i.getStringExtra("keyplay"));
        // The player also gets the searched link under "name_link", next to the media URL in
        // "keyplay".
        assertEquals(LINK, i.getStringExtra("name_link"));
        click(R.id.moreEp);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(vid, i.getDataString());
    }

    @Test
    public void backClosesPanelThenAsksToExit() throws Exception {
        found();
        a.onBackPressed();
        idle();
        // The first back only closes the result panel and brings back the form, without a dialog;
        // the second one asks to exit.
        assertEquals(View.GONE, v(R.id.layoutLinkPlusView).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.editTextlink).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        a.onBackPressed();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }
}
