/*
 * Drives the home activity's downloads list under Robolectric. The saved queue, the files in the
 * download directory and the faked running-service list are all set up before the activity starts.
 * Helpers seed DownloadQueues, write files, build the activity, find rows, tap buttons and read a
 * view tree back as one string of TextView contents. Each test then checks the stored queue, the
 * files and the visible views after an action. Tests that need real transfers serve content from a
 * Loopback server and start DownloadManager directly, then poll the main looper until a message
 * appears.
 */
package app.download.progress;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.helpers.AppUtils;

import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.activitys.ActivityExoPlayer;
import com.dalvelor.videodownload.activitys.ActivityHome;
import com.dalvelor.videodownload.download.DownloadManager;
import com.dalvelor.videodownload.download.lists.DownloadQueues;
import com.dalvelor.videodownload.download.lists.DownloadVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import support.Loopback;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
    Application app;
    ActivityHome a;

    @Before
    public void setUp() {
        // Runs before every test, so each activity start reads the same installer package and
        // settings preference.
        app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName("com.dalvelor.videodownload", "com.android.vending");
        app.getSharedPreferences("settings", 0).edit().putString("fb", "pluss").apply();
    }

    /**
     * Takes name, size, link triples and walks them from the last to the first, inserting each at
     * the top, so the first triple ends up first. For example, queue("a","1000","","b",null,"")
     * inserts b, then a, and saves the order a, b. The argument count must be a multiple of three;
     * any leading leftovers are skipped. Each entry gets the page "pg" plus its name, which the
     * refused-download message repeats.
     */
    void queue(String... v) {
        DownloadQueues q = DownloadQueues.load(app);
        for (int i = v.length - 3; i >= 0; i -= 3) q.insertToTop(v[i + 2], v[i], "ts", v[i + 1], "pg" + v[i], false, "w");
        q.save(app);
    }

    /**
     * Joins the names of the stored queue in order, so three entries read back as, for example,
     * "bac", and an empty queue reads as "".
     */
    String saved() {
        String s = "";
        for (DownloadVideo v : DownloadQueues.load(app).getList()) s += v.name;
        return s;
    }

    /**
     * Opens in append mode, so calling it twice for one name grows the file; the progress test
     * relies on 1000 + 1000 = 2000 bytes.
     */
    File file(String name, int bytes) throws Exception {
        File f = new File(AppUtils.getDownloadDirectory(app), name + ".ts");
        try (FileOutputStream o = new FileOutputStream(f, true)) { o.write(new byte[bytes]); }
        return f;
    }

    /**
     * Replaces the ActivityManager's running-service list. With on, it holds one entry naming
     * DownloadManager; otherwise it is empty. Tests set it before the step whose branch depends on
     * it.
     */
    void running(boolean on) {
        List<ActivityManager.RunningServiceInfo> l = new ArrayList<>();
        if (on) {
            l.add(new ActivityManager.RunningServiceInfo());
            l.get(0).service = new ComponentName(app, DownloadManager.class);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(l);
    }

    /**
     * setup() takes the activity through create, start and resume; the looper is then drained once
     * so that posted work, such as binding the list, has run.
     */
    void start() {
        a = Robolectric.buildActivity(ActivityHome.class).setup().get();
        idle(0);
    }

    /**
     * Advances the paused main looper's clock by ms, running every task due by then; zero runs
     * only what is already due.
     */
    void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    RecyclerView list() { return a.findViewById(R.id.downloadsList); }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so asking
     * for a missing row fails with a NullPointerException.
     */
    View row(int i) { return list().findViewHolderForAdapterPosition(i).itemView; }

    void tap(View v) { v.performClick(); idle(0); }

    void click(int row, int id) { tap(row(row).findViewById(id)); }

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    void ok() { tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE)); }

    /**
     * Walks the tree depth first, writing each TextView's text followed by "|". Buttons and check
     * boxes are TextViews, so labels such as Rename and Delete appear too, while other leaf views
     * add nothing.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        String s = "";
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    boolean shows(String s) { return text(a.getWindow().getDecorView()).contains(s); }

    String button() { return ((TextView) a.findViewById(R.id.downloadsStartPauseButton)).getText().toString(); }

    @Test
    public void rowsShowNameExtensionAndProgress() throws Exception {
        queue("a", "1000", "", "b", null, "");
        file("a", 55);
        file("b", 3000);
        running(true);
        start();
        // 55 of 1000 bytes is 5.5%, shown as "05.50%". The substring ends one character past "%"
        // so that it keeps the following "|" and drops whatever the row shows after it.
        assertEquals("a|.ts|Rename|Delete|" + Formatter.formatFileSize(app, 55) + " / " + Formatter.formatFileSize(app, 1000) + " 05.50%|", text(row(0)).substring(0, text(row(0)).indexOf("%") + 2));
        // The bar holds a whole percent, so 5.5 comes out as 5.
        assertEquals(5, ((ProgressBar) row(0).findViewById(R.id.downloadProgressBar)).getProgress());
        // With no size known, b shows only its current size in short form and an indeterminate
        // bar.
        assertTrue(text(row(1)).startsWith("b|.ts|Rename|Delete|" + Formatter.formatShortFileSize(app, 3000) + "|"));
        assertTrue(((ProgressBar) row(1).findViewById(R.id.downloadProgressBar)).isIndeterminate());
    }

    @Test
    public void startAndPauseDriveTheService() throws Exception {
        queue("a", "1000", "");
        start();
        // No running service has been faked yet, so the button offers Start.
        assertEquals("Start", button());
        tap(a.findViewById(R.id.downloadsStartPauseButton));
        assertEquals(DownloadManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Pause", button());
        // The service now reads as running, so the next tap takes the pause path and stops it.
        running(true);
        tap(a.findViewById(R.id.downloadsStartPauseButton));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals("Start", button());
    }

    @Test
    public void emptyQueueShowsNoDownloadsAndNoStart() {
        start();
        assertTrue(shows(a.getString(R.string.semDownload)));
        assertEquals(View.GONE, a.findViewById(R.id.downloadsStartPauseButton).getVisibility());
    }

    @Test
    public void deleteRemovesEntryAndFileOnlyWithTheBoxTicked() throws Exception {
        queue("a", "1000", "", "b", "1000", "");
        File fa = file("a", 10), fb = file("b", 10);
        // An in-progress count stored under a's name must be cleared when a is deleted.
        app.getSharedPreferences("downloadInProgress", 0).edit().putInt("a", 3).apply();
        start();
        click(0, R.id.deleteDownloadItem);
        CheckBox box = dialog().findViewById(R.id.showNoticeCheckbox);
        // The box starts unticked on the first delete.
        assertFalse(box.isChecked());
        box.setChecked(true);
        ok();
        assertEquals("b", saved());
        assertFalse(fa.exists());
        assertFalse(app.getSharedPreferences("downloadInProgress", 0).contains("a"));
        // The dialog remembers the last choice, so the second one opens ticked; unticking it
        // removes b from the queue but keeps its file.
        click(0, R.id.deleteDownloadItem);
        box = dialog().findViewById(R.id.showNoticeCheckbox);
        assertTrue(box.isChecked());
        box.setChecked(false);
        ok();
        assertEquals("", saved());
        assertTrue(fb.exists());
        assertTrue(shows(a.getString(R.string.semDownload)));
    }

    /**
     * Types into the first child of the dialog's custom view container, which must be the name
     * field.
     */
    void rename(String name) {
        click(0, R.id.renameDownloadVideo);
        ((EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0)).setText(name);
        ok();
    }

    @Test
    public void renameRenamesFileAndEntryOrKeepsOldName() throws Exception {
        queue("a", "1000", "");
        File fa = file("a", 10);
        start();
        // A valid name moves the file to c.ts and renames the queued entry and its row.
        rename("c");
        assertFalse(fa.exists());
        assertTrue(new File(fa.getParent(), "c.ts").exists());
        assertEquals("c", saved());
        assertTrue(text(row(0)).startsWith("c|"));
        // A name with a path separator is refused: the queue and the file stay as c, and an error
        // text is shown.
        rename("x/y");
        assertEquals("c", saved());
        assertTrue(new File(fa.getParent(), "c.ts").exists());
        assertTrue(shows(a.getString(R.string.nome_inavalido)));
    }

    @Test
    public void playOpensThePlayerOrShowsError() throws Exception {
        queue("a", "1000", "", "b", "1000", "");
        File fa = file("a", 10);
        start();
        click(0, R.id.playVideoInProgress);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityExoPlayer.class.getName(), i.getComponent().getClassName());
        assertEquals("file://" + fa.getAbsolutePath(), i.getStringExtra("keyplay"));
        click(1, R.id.playVideoInProgress);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shows("Erro"));
    }

    /**
     * Builds an event at x = 10, with down and event times of zero, and sends it through the
     * list's own touch dispatch.
     */
    void touch(int action, float y) {
        list().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void moveDragPutsFirstRowBelowSecondAndRestarts() throws Exception {
        queue("a", "1000", "", "b", "1000", "", "c", "1000", "");
        running(true);
        start();
        // Clears the service starts made while opening, so the start checked at the end can only
        // come from the drop.
        shadowOf(app).clearStartedServices();
        click(0, R.id.moveButton);
        // The dragged row is hidden in place while it moves.
        assertEquals(View.INVISIBLE, row(0).getVisibility());
        float h = row(0).getHeight();
        // Pressing in the middle of row 0 and releasing in the middle of row 1 moves a below b,
        // giving "bac".
        touch(MotionEvent.ACTION_DOWN, h / 2);
        touch(MotionEvent.ACTION_MOVE, h * 1.5f);
        touch(MotionEvent.ACTION_UP, h * 1.5f);
        idle(0);
        assertEquals("bac", saved());
        assertTrue(text(row(1)).startsWith("a|"));
        assertEquals(View.VISIBLE, row(1).getVisibility());
        // Because the service counted as running, the reorder stops it and starts it again.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void progressUpdaterRefreshesFirstRowWhileRunning() throws Exception {
        queue("a", null, "", "b", null, "");
        file("a", 1000);
        file("b", 1000);
        running(true);
        start();
        // Both files grow to 2000 bytes after the list was drawn. After 1100 ms, row 0 shows the
        // new size while row 1 still shows 1000, so the timed refresh updates only the top row.
        file("a", 1000);
        file("b", 1000);
        idle(1100);
        assertTrue(text(row(0)).contains(Formatter.formatShortFileSize(app, 2000)));
        assertTrue(text(row(1)).contains(Formatter.formatShortFileSize(app, 1000)));
    }

    /**
     * Runs up to 300 rounds, each a 20 ms real sleep, which lets the service's threads work, plus
     * 50 ms of looper time to deliver their posts. On failure the assert reports the awaited text.
     */
    void await(String s) throws Exception {
        for (int i = 0; i < 300 && !shows(s); i++) { Thread.sleep(20); idle(50); }
        assertTrue(s, shows(s));
    }

    @Test
    public void finishedAndRefusedDownloadsTellUserAndStartNext() throws Exception {
        try (Loopback web = new Loopback()) {
            // put serves five bytes at /a, url gives a link with nothing served behind it, and c
            // has no link at all.
            queue("a", "5", web.put("/a", "video/mp2t", new byte[5]), "b", "5", web.url("/b"), "c", "5", "");
            start();
            // After a completes, it leaves the queue, the tab shows the finished message and
            // another service start is requested for the next entry.
            Robolectric.buildService(DownloadManager.class).create().startCommand(0, 1);
            await(a.getString(R.string.download_finished, "a.ts"));
            assertEquals("bc", saved());
            assertNotNull(shadowOf(app).getNextStartedService());
            Robolectric.buildService(DownloadManager.class).create().startCommand(0, 2);
            // The refused message names b's file and its page "pgb", and b is dropped from the
            // queue.
            await(a.getString(R.string.download_refused, "b.ts", "pgb"));
            assertEquals("c", saved());
            assertNotNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void reattachedListStillHearsTheService() throws Exception {
        try (Loopback web = new Loopback()) {
            queue("a", "5", web.put("/a", "video/mp2t", new byte[5]));
            start();
            // Detaching and attaching the downloads fragment rebuilds its view; the finished
            // message must still arrive afterwards.
            FragmentManager m = a.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
            Fragment d = m.findFragmentById(R.id.progress_content);
            m.beginTransaction().detach(d).commitNow();
            m.beginTransaction().attach(d).commitNow();
            Robolectric.buildService(DownloadManager.class).create().startCommand(0, 1);
            await(a.getString(R.string.download_finished, "a.ts"));
        }
    }

    @Test
    public void serviceLeavesOtherTabAloneAndDropsRefusedEntryItself() throws Exception {
        try (Loopback web = new Loopback()) {
            queue("b", "5", web.url("/b"), "c", "5", "");
            start();
            // Switching to the link tab takes the downloads list off screen. The service must
            // still drop the refused b from storage by itself, which is why this test polls the
            // saved queue instead of the view.
            tap(a.findViewById(R.id.action_link));
            Robolectric.buildService(DownloadManager.class).create().startCommand(0, 1);
            for (int i = 0; i < 300 && !saved().equals("c"); i++) { Thread.sleep(20); idle(50); }
            assertEquals("c", saved());
        }
    }
}
