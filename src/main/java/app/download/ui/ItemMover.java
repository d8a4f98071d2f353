/*
 * Drag-to-reorder for the downloads list. startMove marks the source row selected and lays a
 * translucent copy of it over the activity's content view. It then registers itself as a touch
 * listener that claims every event on the list. ACTION_MOVE moves the copy, and ACTION_UP or
 * ACTION_CANCEL calls drop. drop removes the overlay and listener, moves the video in the
 * fragment's list, saves the queue and, when the first entry changed while DownloadManager runs,
 * restarts the downloads.
 */
package app.download.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.progress.DownloadsInProgressFragment;
import app.helpers.AppUtils;

import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.download.DownloadManager;
import com.dalvelor.videodownload.download.lists.DownloadVideo;

/**
 * Lifts a row of the downloads list: a floating copy follows the next drag over the list, and the
 * release drops the video at the row under it.
 */
public class ItemMover extends RecyclerView.SimpleOnItemTouchListener {
    private final Activity activity;
    private final DownloadsInProgressFragment fragment;
    private RecyclerView list;
    private View floatingRow;
    private DownloadVideo video;
    /**
     * Position of the lifted row when the drag began; drop removes the video from there.
     */
    private int from;

    public ItemMover(Activity activity, DownloadsInProgressFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void startMove(DownloadsInProgressFragment.DownloadItemHolder holder, DownloadVideo video) {
        this.video = video;
        from = holder.getBindingAdapterPosition();
        list = fragment.getView().findViewById(R.id.downloadsList);
        fragment.getDownloadsAdapter().setSelectedPosition(from);
        fragment.getDownloadsAdapter().notifyItemChanged(from);

        // Inflated with no parent, so the size comes from addView below: the list's width and the
        // source row's height.
        floatingRow = LayoutInflater.from(activity).inflate(R.layout.downloads_in_progress_item, null);
        TextView name = floatingRow.findViewById(R.id.downloadVideoName);
        name.setText(video.name);
        name.setMaxWidth(holder.getMaxNameWidth());
        ((TextView) floatingRow.findViewById(R.id.downloadVideoExt)).setText("." + video.type);
        ((ProgressBar) floatingRow.findViewById(R.id.downloadProgressBar)).setProgress(holder.getProgressValue());
        ((TextView) floatingRow.findViewById(R.id.downloadProgressText)).setText(holder.getProgressText());
        floatingRow.setAlpha(0.8f);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(floatingRow, new FrameLayout.LayoutParams(list.getWidth(), holder.itemView.getHeight()));
        // Starts the copy exactly over the source row; getTop is in the list's coordinates, as
        // follow expects.
        follow(holder.itemView.getTop());
        // Until drop removes this listener, the list's own scrolling and clicks get nothing,
        // because onInterceptTouchEvent always claims the event.
        list.addOnItemTouchListener(this);
    }

    /**
     * Places the floating row at y in the list's coordinates, kept within the list's height.
     */
    private void follow(float y) {
        // Clamped so the copy stays inside the list. Example: list height 600 and row height 100
        // give top 500 for y = 650 and top 0 for y = -30.
        float top = Math.max(0, Math.min(y, fragment.getListHeight() - floatingRow.getHeight()));
        int[] listPos = new int[2];
        int[] contentPos = new int[2];
        list.getLocationInWindow(listPos);
        ((View) floatingRow.getParent()).getLocationInWindow(contentPos);
        // The two window positions turn list coordinates into those of the content view, which is
        // the overlay's parent.
        floatingRow.setX(listPos[0] - contentPos[0]);
        floatingRow.setY(listPos[1] - contentPos[1] + top);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Always true, so every event of the gesture reaches onTouchEvent instead of the list.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            follow(e.getY());
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            // CANCEL drops too, at its last y, so an interrupted gesture still removes the overlay
            // and ends the move.
            drop(e.getY());
        }
    }

    private void drop(float y) {
        list.removeOnItemTouchListener(this);
        ((ViewGroup) floatingRow.getParent()).removeView(floatingRow);
        // Probes the list's horizontal middle; a y above the list is clamped to 0 so it hits the
        // first visible row.
        View under = list.findChildViewUnder(list.getWidth() / 2f, Math.max(0, y));
        int to = under == null ? RecyclerView.NO_POSITION : list.getChildAdapterPosition(under);
        if (to == RecyclerView.NO_POSITION) {
            // No row under the finger, such as below the last row, means the end. Example: with 5
            // videos, to is 4, and after the removal the add at 4 puts the video last.
            to = fragment.getVideos().size() - 1;
        }
        // Remove, then insert. Example: from 1 and to 3 in [A,B,C,D] give [A,C,D] and then
        // [A,C,D,B], so B ends at index 3.
        fragment.getVideos().remove(from);
        fragment.getVideos().add(to, video);
        // Selection is cleared before the notifications so the rebound rows draw unselected.
        fragment.getDownloadsAdapter().setSelectedPosition(RecyclerView.NO_POSITION);
        fragment.getDownloadsAdapter().notifyItemMoved(from, to);
        fragment.getDownloadsAdapter().notifyItemChanged(to);
        // Saved before any restart, because DownloadManager reads the queue from disk to pick its
        // top entry.
        fragment.saveQueue();
        // The service works on the first entry: when that changed, it starts again on the new one.
        if (from != to && (from == 0 || to == 0)
                && AppUtils.isServiceRunning(DownloadManager.class, activity.getApplicationContext())) {
            // Stop first, so the new start cancels the old transfer and begins on the entry now
            // first.
            fragment.stopDownloads();
            fragment.startDownloads();
        }
    }
}
