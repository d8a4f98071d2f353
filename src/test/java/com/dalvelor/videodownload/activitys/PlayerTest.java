/*
 * Plays a clip from a local Loopback server in ActivityExoPlayer and checks the header, the
 * controls, the touch gestures and that the player is released on every way out. open starts the
 * activity with the link and waits until ExoPlayer is ready. The tests then click controls,
 * dispatch touch events to the player view or drive the lifecycle through the ActivityController.
 * Waiting mixes real sleeps, which let the playback thread work, with main-looper time for the
 * activity's posted tasks. The tests run in landscape unless a test asks for portrait.
 */
package com.dalvelor.videodownload.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.content.Context.AUDIO_SERVICE;
import static com.google.android.exoplayer2.ui.AspectRatioFrameLayout.*;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvelor.videodownload.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import support.Loopback;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and clip.
     */
    private final Loopback server = new Loopback();
    private final String link;
    private ActivityController<ActivityExoPlayer> c;
    private ActivityExoPlayer a;
    private ExoPlayer p;

    public PlayerTest() throws Exception {
        // 20 s mu-law WAV: no decoder under Robolectric, so the player plays on its own clock
        ByteBuffer b = ByteBuffer.allocate(160044).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(160036).put("WAVEfmt ".getBytes()).putInt(16).putInt(65543)
                .putInt(8000).putInt(8000).putInt(524289).put("data".getBytes()).putInt(160000);
        // put registers the bytes at /v.mp4 and returns the full link that open hands to the
        // player.
        link = server.put("/v.mp4", "video/mp4", b.array());
    }

    @After
    public void close() {
        // p stays null when a test fails before open has fetched the player.
        if (p != null) p.release();
        server.close();
    }

    private void open() throws Exception {
        // keyplay carries the link and name_link the title shown in the header.
        Intent i = new Intent().putExtra("keyplay", link).putExtra("name_link", "Clip")
                .putExtra("page_link", "down");
        c = Robolectric.buildActivity(ActivityExoPlayer.class, i).setup();
        a = c.get();
        p = (ExoPlayer) ((StyledPlayerView) a.findViewById(R.id.video_view)).getPlayer();
        until(() -> p.getPlaybackState() == ExoPlayer.STATE_READY);
    }

    /**
     * Runs up to 500 rounds of 10 ms looper time plus 10 ms real sleep, about 5 s in all; the
     * final assert reports a timeout.
     */
    private void until(BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertTrue(ok.getAsBoolean());
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    /**
     * A released player's playback thread ends and its playlist is empty; the join waits up to 5 s
     * for the thread to stop.
     */
    private void closed() throws Exception {
        until(a::isFinishing);
        p.getPlaybackLooper().getThread().join(5000);
        assertFalse(p.getPlaybackLooper().getThread().isAlive());
        assertEquals(0, p.getMediaItemCount());
    }

    @Test
    public void playsLinkUnderTitleAndSeeksAhead() throws Exception {
        open();
        assertEquals("Clip", ((TextView) view(R.id.header_tv)).getText().toString());
        assertEquals(link, p.getCurrentMediaItem().localConfiguration.uri.toString());
        // Once the player is ready, both loading indicators are hidden.
        assertEquals(View.GONE, view(R.id.loadPlayLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.progressPlay).getVisibility());
        assertTrue(p.isPlaying());
        p.pause();
        long at = p.getCurrentPosition();
        // The forward button jumps exactly 10000 ms past the paused position and shows the
        // progress indicator until the player is ready again, without resuming play.
        view(R.id.exo_ffwd).performClick();
        assertEquals(at + 10000, p.getCurrentPosition());
        assertEquals(View.VISIBLE, view(R.id.progressPlay).getVisibility());
        until(() -> p.getPlaybackState() == ExoPlayer.STATE_READY);
        assertEquals(View.GONE, view(R.id.progressPlay).getVisibility());
        assertFalse(p.getPlayWhenReady());
    }

    @Test
    public void fullscreenTogglesZoomAndFit() throws Exception {
        open();
        StyledPlayerView v = (StyledPlayerView) view(R.id.video_view);
        // Each press switches between zoom and fit and swaps the button's icon to match.
        view(R.id.full).performClick();
        assertEquals(RESIZE_MODE_ZOOM, v.getResizeMode());
        assertEquals(R.drawable.ic_baseline_fullscreen_exit_24, shadowOf(view(R.id.full).getBackground()).getCreatedFromResId());
        view(R.id.full).performClick();
        assertEquals(RESIZE_MODE_FIT, v.getResizeMode());
        assertEquals(R.drawable.ic_baseline_fullscreen_24, shadowOf(view(R.id.full).getBackground()).getCreatedFromResId());
    }

    @Test
    public void endHeaderAndBackReleaseAndFinish() throws Exception {
        open();
        // 21 s of looper time passes the end of the 20 s clip, which must finish the activity.
        idle(21000);
        closed();
        open();
        // Tapping the header and pressing back must each close the player just like reaching the
        // end.
        view(R.id.layout_header_view).performClick();
        closed();
        open();
        a.onBackPressed();
        closed();
        // destroyed by the system: released all the same
        open();
        c.pause().stop().destroy();
        p.getPlaybackLooper().getThread().join(5000);
        assertFalse(p.getPlaybackLooper().getThread().isAlive());
    }

    @Test
    public void dragsSetBrightnessLeftAndVolumeRight() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        open();
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // A 100 px upward drag near the left edge sets the window brightness to 139/255, about
        // 0.545, which the dialog shows as 54%.
        drag(50, 250, 150);
        assertEquals(139 / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals("54%", shown(R.id.tv_brightness));
        // Lifting ends the gesture, so the next drag starts fresh.
        touch(MotionEvent.ACTION_UP, 50, 150);
        // The same drag on the right raises the volume from 3 to 5.
        drag(450, 250, 150);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("35%", shown(R.id.tv_volume));
        // The view reports the lift as handled.
        assertTrue(touch(MotionEvent.ACTION_UP, 450, 150));
        // while shown, the controller header takes touches at the top
        ((StyledPlayerView) view(R.id.video_view)).hideController();
        idle(1000);
        // idle(1000) lets the controller finish hiding. A drag that starts at y = 5 and moves down
        // must then leave the volume at 5 with no dialog showing.
        drag(450, 5, 10);
        touch(MotionEvent.ACTION_MOVE, 450, 200);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "port")
    public void dragOnRightHalfInPortraitSetsVolume() throws Exception {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        open();
        // In portrait, x = 300 lies in the right half, and the same 100 px drag raises the volume
        // from 3 to 4.
        drag(300, 250, 150);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private String shown(int id) {
        // Asserts that the latest dialog is open before reading one of its labels.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private void drag(float x, float y, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, toY);
    }

    /**
     * Returns whether the player view consumed the event.
     */
    private boolean touch(int action, float x, float y) {
        return view(R.id.video_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void pauseAndResumeKeepOnlyWhatWasPlaying() throws Exception {
        open();
        idle(5000);
        // Stopping the activity while it plays clears playWhenReady; resuming sets it again.
        c.pause().stop();
        assertFalse(p.getPlayWhenReady());
        c.restart().resume();
        assertTrue(p.getPlayWhenReady());
        assertTrue(p.getCurrentPosition() < 3000);
        // A player paused by the user before the activity leaves must stay paused after it
        // returns.
        p.pause();
        c.pause().stop().restart().resume();
        assertFalse(p.getPlayWhenReady());
    }
}
