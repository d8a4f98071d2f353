/*
 * A self-reposting tick on a main-looper Handler. Each tick runs the refresh and schedules the
 * next one, so the first refresh comes one interval after start().
 */
package app.download.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given refresh about once a second on the main looper, from start() until stop().
 */
public class ProgressUpdater {
    private static final long INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh;
    /**
     * One Runnable instance, so removeCallbacks in stop finds whichever posting of it is pending.
     */
    private final Runnable tick = this::tick;
    private boolean running;

    public ProgressUpdater(Runnable refresh) {
        this.refresh = refresh;
    }

    private void tick() {
        refresh.run();
        handler.postDelayed(tick, INTERVAL_MS);
    }

    /**
     * A second start while running keeps the one refresh that is already going.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        // Clearing running lets a later start schedule ticks again.
        running = false;
        handler.removeCallbacks(tick);
    }
}
