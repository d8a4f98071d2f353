/*
 * Plays one video URL from the intent extras with ExoPlayer and turns vertical drags on the video
 * into brightness or media-volume changes. onCreate hands the extras to startPlayback, which
 * builds the player with long buffers and a PlayerListener that hides the spinner, starts playback
 * on the first ready state and closes the screen when the media ends. Touches pass from
 * onVideoTouch to onTouchDown and onTouchMove, which share the down point and gesture flags and
 * drive two overlay dialogs. Lifecycle callbacks pause and resume through wasPlaying, and
 * releasePlayer nulls the player so later null checks skip it.
 */
package com.dalvelor.videodownload.activitys;

import app.helpers.AppUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.dalvelor.videodownload.R;

import java.util.List;

import net.NetConfig;

public class ActivityExoPlayer extends AppCompatActivity {

    private StyledPlayerView playerView;
    private ExoPlayer player;

    /**
     * False means RESIZE_MODE_FIT and true means RESIZE_MODE_ZOOM; only toggleFullscreen flips it,
     * together with the button icon.
     */
    private boolean fullscreen = false;
    private RelativeLayout loadingLayout;
    private AppCompatTextView headerText;
    private AppCompatTextView loadingText;
    private ProgressBar loadingProgress;
    private ImageButton fastForwardButton;
    private ImageButton fullscreenButton;

    /**
     * Which drag is in progress: onTouchDown clears both, and onTouchMove sets at most one per
     * touch once the drag passes the threshold.
     */
    private boolean brightnessGesture;
    private boolean volumeGesture;
    private ProgressBar brightnessProgress;
    private ImageView volumeImage;
    /**
     * Read once in onCreate and not refreshed; a drag over the full screen height moves volume or
     * brightness by half of its range.
     */
    private int screenHeight;
    private ProgressBar volumeProgress;
    private Dialog brightnessDialog;
    /**
     * Written by pausePlayback and read by resumePlayback, so a lifecycle pause restarts playback
     * only if it was playing before.
     */
    private boolean wasPlaying = false;
    private TextView brightnessText;
    private TextView volumeText;
    private Dialog volumeDialog;
    /**
     * Cleared for the rest of a touch once the finger enters the status bar or navigation bar
     * band; onTouchDown sets it again.
     */
    private boolean gestureEnabled = true;

    /**
     * Touch-down point: onTouchMove measures each drag from it, and downX decides which gesture
     * starts.
     */
    private float downX;
    private float downY;
    private PlayerListener listener;
    private AudioManager audioManager;
    /**
     * Captured when a gesture starts; every move event recomputes from this value plus the total
     * offset from the down point, so changes do not accumulate across events.
     */
    private int initialVolume;
    /**
     * Brightness on a 0–255 scale, taken from the window attributes or from the system setting.
     */
    private float initialBrightness;
    /**
     * Starts true, so the first ready state alone triggers the call in PlayerListener.onPlaybackStateChanged; later
     * ready states after rebuffering leave playback alone.
     */
    private boolean autoPlayPending = true;

    /**
     * Routes back through closePlayer so the player is released before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        closePlayer();
    }

    @Override
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exo_player);
        // Keeps the display awake while this screen is open; pausePlayback clears the flag and
        // resumePlayback sets it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerView = findViewById(R.id.video_view);
        headerText = findViewById(R.id.header_tv);
        loadingLayout = findViewById(R.id.loadPlayLayout);
        loadingText = findViewById(R.id.tvLoadPlay);
        loadingProgress = findViewById(R.id.progressPlay);
        // Shows the loading layout before any player exists; startPlayback hides it again right
        // after prepare.
        showLoading();
        fastForwardButton = findViewById(R.id.exo_ffwd);
        fullscreenButton = findViewById(R.id.full);
        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        // Pixel height used to scale drag distance in onTouchMove.
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        findViewById(R.id.layout_header_view).setOnClickListener(this::onHeaderClick);
        Bundle bundle = getIntent().getExtras();
        // Without extras no player is built, so player stays null and each lifecycle callback that
        // checks it does nothing.
        if (bundle != null) {
            // The header title comes from the "name_link" extra and the media URL from "keyplay".
            startPlayback(bundle.getString("name_link"), bundle.getString("keyplay"));
            bundle.clear();
        }
        playerView.setOnTouchListener(this::onVideoTouch);
        fullscreenButton.setOnClickListener(this::onFullscreenClick);
    }

    /**
     * Builds the player and starts preparing url; title only fills the header.
     */
    private void startPlayback(String title, String url) {
        headerText.setText(title);
        keepScreenOn(true);
        listener = new PlayerListener();
        // DefaultDataSource uses this HTTP factory for network URIs; whether redirects between
        // http and https are followed comes from NetConfig.HTTP_SETTING.
        DefaultHttpDataSource.Factory builder = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(NetConfig.HTTP_SETTING);
        DefaultDataSource.Factory factory = new DefaultDataSource.Factory(this, builder);
        // Buffers at least 120 s and at most 300 s ahead, starts once 3 s are buffered (10 s after
        // a rebuffer), and keeps 60 s behind the playhead without aligning it to a keyframe.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(120000, 300000, 3000, 10000)
                .setBackBuffer(60000, false)
                .build();
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(factory))
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);
        // Added before setMediaItem and prepare so the listener sees the first buffering and ready
        // transitions.
        player.addListener(listener);
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(url)
                .build();

        // Only wired when extras start playback; without them the button has no click handler.
        fastForwardButton.setOnClickListener(this::fastForward);

        player.setMediaItem(mediaItem);
        // playWhenReady is not set here; the listener calls play() on the first ready state.
        player.prepare();
        // Hides the whole loading layout at once; from here on only loadingProgress, toggled by
        // the listener, shows buffering.
        loadingLayout.setVisibility(View.GONE);
    }

    private void closePlayer() {
        releasePlayer();
        finish();
    }

    /**
     * Flips between FIT (letterboxed) and ZOOM (fills the view, cropping the video) and swaps the
     * button icon; nothing changes while either view is null.
     */
    private void toggleFullscreen() {
        if (!fullscreen) {
            if (playerView != null && fullscreenButton != null) {
                fullscreen = true;
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                fullscreenButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_baseline_fullscreen_exit_24));
            }
        } else if (playerView != null && fullscreenButton != null) {
            fullscreen = false;
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            fullscreenButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_baseline_fullscreen_24));
        }
    }

    private void fastForward(View view) {
        if (player != null) {
            // Jumps 10 s ahead, for example from 65000 ms to 75000 ms; does nothing when no player
            // exists.
            player.seekTo(player.getCurrentPosition() + 10000);
        }
    }

    private void onFullscreenClick(View view) {
        toggleFullscreen();
    }

    private void onHeaderClick(View view) {
        closePlayer();
    }

    /**
     * Returning false lets the player view handle the event itself, such as a tap that shows its
     * controls; returning true consumes it.
     */
    private boolean onVideoTouch(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (view.getId() == R.id.video_view) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN falls through to return false, so the view still sees the start
                    // of a tap.
                    onTouchDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onTouchMove(x, y);
                    // Every move is consumed, so the view never reacts to drags.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Overlays close on every lift, whatever the gesture was.
                    dismissOverlays();
                    // A finished drag, or a touch that reached a bar band, is consumed so the lift
                    // is not taken as a tap.
                    if (volumeGesture || brightnessGesture || !gestureEnabled) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    @SuppressLint("SetTextI18n")
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingText.setText("Carregando...");
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Hides the status and navigation bars in sticky immersive mode; it runs from every
        // onResume so the bars are hidden again after returning.
        playerView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Needs a non-null player; each caller checks it first. It records whether playback was
     * running before pausing, so resumePlayback knows whether to restart.
     */
    private void pausePlayback() {
        keepScreenOn(false);
        wasPlaying = player.isPlaying();
        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    /**
     * Rewinds 3 s before restarting: paused at 45000 ms it resumes at 42000 ms, while at 2500 ms
     * it resumes from 2500 ms. When playback was not running, only the screen flag is restored.
     * Needs a non-null player.
     */
    private void resumePlayback() {
        keepScreenOn(true);
        if (wasPlaying) {
            if (player.getCurrentPosition() > 3000) {
                player.seekTo(player.getCurrentPosition() - 3000);
            }
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    private void keepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Nulling player makes a second call, such as closePlayer followed by onDestroy, do nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.removeMediaItem(0);
            player.removeListener(listener);
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The split is at N on Util.SDK_INT: below it, pause here; at or above it, onStop pauses and
        // onStart resumes. For any value, only one pair acts.
        if (Util.SDK_INT < Build.VERSION_CODES.N && player != null) {
            pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSystemUi();
        // Because player must be non-null, this amounts to SDK below N with a player, the same
        // case in which onPause pauses.
        if ((Util.SDK_INT < Build.VERSION_CODES.N || player == null) && player != null) {
            resumePlayback();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Clears everything just saved, including the framework's view state, so a recreated
        // activity gets an empty saved Bundle.
        savedInstanceState.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT >= Build.VERSION_CODES.N && player != null) {
            resumePlayback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT >= Build.VERSION_CODES.N && player != null) {
            pausePlayback();
        }
    }

    @SuppressLint("SetTextI18n")
    private void showBrightnessOverlay(int brightnessPercent, int adjustedBrightness) {
        // The dialog and its views are inflated on the first move and reused for all later ones.
        if (brightnessDialog == null) {
            View v = LayoutInflater.from(this).inflate(R.layout.jz_dialog_brightness, null);
            brightnessText = v.findViewById(R.id.tv_brightness);
            brightnessProgress = v.findViewById(R.id.brightness_progressbar);
            brightnessDialog = createOverlayDialog(v);
        }

        if (!brightnessDialog.isShowing()) {
            brightnessDialog.show();
        }

        // brightnessPercent is clamped only for the label and bar; the window brightness is
        // computed separately from adjustedBrightness.
        if (brightnessPercent > 100) {
            brightnessPercent = 100;
        } else if (brightnessPercent < 0) {
            brightnessPercent = 0;
        }
        brightnessText.setText(brightnessPercent + "%");
        brightnessProgress.setProgress(brightnessPercent);

        WindowManager.LayoutParams lp = AppUtils.getWindow(this).getAttributes();

        // screenBrightness takes 0 to 1, so the 0–255 sum is divided by 255 and held between 0.01
        // and 1: initialBrightness 128 plus 31 gives 159 / 255 ≈ 0.62.
        if ((initialBrightness + adjustedBrightness) / 255.0f >= 1) {
            lp.screenBrightness = 1;
        } else if ((initialBrightness + adjustedBrightness) / 255.0f <= 0) {
            lp.screenBrightness = 0.01f;
        } else {
            lp.screenBrightness = (initialBrightness + adjustedBrightness) / 255.0f;
        }
        AppUtils.getWindow(this).setAttributes(lp);
    }

    @SuppressLint("SetTextI18n")
    private void showVolumeOverlay(int volumePercent, int adjustedVolume) {
        // Built once and reused, like the brightness dialog.
        if (volumeDialog == null) {
            View v = LayoutInflater.from(this).inflate(R.layout.jz_dialog_volume, null);
            volumeImage = v.findViewById(R.id.volume_image_tip);
            volumeText = v.findViewById(R.id.tv_volume);
            volumeProgress = v.findViewById(R.id.volume_progressbar);
            volumeDialog = createOverlayDialog(v);

        }

        if (!volumeDialog.isShowing()) {
            volumeDialog.show();
        }

        // The icon is chosen before clamping, so any negative percent also shows the muted icon.
        volumeImage.setBackgroundResource(
                volumePercent <= 0 ? R.drawable.jz_close_volume : R.drawable.jz_add_volume);

        if (volumePercent > 100) {
            volumePercent = 100;
        } else if (volumePercent < 0) {
            volumePercent = 0;
        }

        volumeText.setText(volumePercent + "%");
        volumeProgress.setProgress(volumePercent);

        // Flags 0 sets the stream index without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, adjustedVolume, 0);
    }

    /**
     * Called on every finger lift; dialogs that were never built are skipped.
     */
    private void dismissOverlays() {
        if (brightnessDialog != null) {
            brightnessDialog.dismiss();
        }
        if (volumeDialog != null) {
            volumeDialog.dismiss();
        }
    }

    /**
     * Creates a centered, wrap-content overlay window for a gesture indicator.
     */
    public Dialog createOverlayDialog(View view) {
        Dialog dialog = new Dialog(this, R.style.jz_style_dialog_progress);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        // Not focusable and not touchable, so the dialog never takes input and the ongoing drag
        // keeps reaching the player view underneath.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    /**
     * Starts a fresh touch: records the down point and resets all gesture flags, re-enabling
     * gestures that a previous touch disabled.
     */
    protected void onTouchDown(float x, float y) {
        downX = x;
        downY = y;
        volumeGesture = false;
        gestureEnabled = true;
        brightnessGesture = false;
    }

    protected void onTouchMove(float x, float y) {
        float moveX = x - downX;
        float moveY = y - downY;
        float absMoveX = Math.abs(moveX);
        float absMoveY = Math.abs(moveY);

        // A move in the status bar band at the top or the navigation bar band at the bottom
        // disables gestures until the next touch-down, and no overlay is updated for that event.
        if (y < AppUtils.getStatusBarHeight(this)) {
            gestureEnabled = false;
            return;
        } else if (y > AppUtils.getScreenHeight(this) - AppUtils.getNavigationBarHeight(this)) {
            gestureEnabled = false;
            return;
        }
        // Vertical drags: brightness when starting on the left half of the screen, volume otherwise
        if (gestureEnabled && !volumeGesture && !brightnessGesture && (absMoveX > 80 || absMoveY > 80) && !(absMoveX >= 80)) {
            if (downX < getResources().getDisplayMetrics().widthPixels * 0.5f) {
                brightnessGesture = true;
                // A negative window value means the window follows the system brightness, so the
                // system setting is read instead.
                float currentBrightness = AppUtils.getWindow(this).getAttributes().screenBrightness;
                if (currentBrightness < 0) {
                    try {
                        // If the setting cannot be read, initialBrightness keeps whatever it held
                        // before, which is 0 on the first touch.
                        initialBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Window brightness is 0 to 1, scaled here to the 0–255 range the rest of the
                    // math uses.
                    initialBrightness = currentBrightness * 255;
                }
            } else {
                volumeGesture = true;
                initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }

        if (volumeGesture) {
            // Screen y grows downward, so dragging up gives a positive change.
            float change = -moveY;
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: max 15, initial 7, height 2000, drag up 400 px: percent = 700 / 15 = 46
            // (integer division) + 10 = 56, and index = 7 + (int) 1.5 = 8.
            double volumePercent = initialVolume * 100 / maxVolume + change * 0.5 * 100 / screenHeight;
            int adjustedVolume = initialVolume + (int) (maxVolume * change * 0.5 / screenHeight);
            showVolumeOverlay((int) volumePercent, adjustedVolume);
        }

        if (brightnessGesture) {
            float change = -moveY;
            // Example: initial 128, height 2000, drag up 500 px: adjustedBrightness = (int) 31.875
            // = 31, and percent = 50.2 + 12.5, truncated to 62.
            int adjustedBrightness = (int) (255 * change * 0.5 / screenHeight);
            double brightnessPercent = (100 * initialBrightness / 255) + change * 0.5 * 100 / screenHeight;
            showBrightnessOverlay((int) brightnessPercent, adjustedBrightness);
        }
    }

    /**
     * Only onPlaybackStateChanged acts on state changes; every other callback forwards its arguments
     * unchanged to the listener's own default.
     */
    private class PlayerListener implements Player.Listener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.Listener.super.onLoadingChanged(isLoading);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            Player.Listener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            Player.Listener.super.onAvailableCommandsChanged(availableCommands);
        }

        @Override
        public void onEvents(Player player, Player.Events events) {
            Player.Listener.super.onEvents(player, events);
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            Player.Listener.super.onMediaItemTransition(mediaItem, reason);
        }

        @Override
        public void onPlayerErrorChanged(PlaybackException error) {
            Player.Listener.super.onPlayerErrorChanged(error);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
        }

        @Override
        public void onRenderedFirstFrame() {
            Player.Listener.super.onRenderedFirstFrame();
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            Player.Listener.super.onDeviceInfoChanged(deviceInfo);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Player.Listener.super.onTimelineChanged(timeline, reason);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            Player.Listener.super.onTracksChanged(tracks);
        }

        @Override
        public void onVolumeChanged(float volume) {
            Player.Listener.super.onVolumeChanged(volume);
        }

        /**
         * Drives the spinner, auto-start and closing; other states, such as idle, are ignored.
         */
        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_READY:
                    loadingProgress.setVisibility(View.GONE);
                    if (autoPlayPending) {
                        autoPlayPending = false;
                        if (player != null) {
                            player.play();
                        }
                    }
                    break;
                case Player.STATE_BUFFERING:
                    loadingProgress.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_ENDED:
                    // The end of the media releases the player and finishes the activity.
                    closePlayer();
                    break;
            }
        }


        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Player.Listener.super.onPlayerError(error);
        }

        @Override
        public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Player.Listener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            Player.Listener.super.onSurfaceSizeChanged(width, height);
        }

        @Override
        public void onCues(List<Cue> cues) {
            Player.Listener.super.onCues(cues);
        }

        @Override
        public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
            Player.Listener.super.onTrackSelectionParametersChanged(parameters);
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            Player.Listener.super.onCues(cueGroup);
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
        }

        @Override
        public void onDeviceVolumeChanged(int volume, boolean muted) {
            Player.Listener.super.onDeviceVolumeChanged(volume, muted);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Player.Listener.super.onVideoSizeChanged(videoSize);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            Player.Listener.super.onMetadata(metadata);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
        }
    }
}
