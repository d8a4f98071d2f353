/*
 * Builds the downloads tab. It inflates the layout, puts a DownloadsInProgressFragment into
 * R.id.progress_content as a child, and wires it to a ProgressUpdater and to snackbar callbacks.
 * The updater calls the list's refreshFirstItem on each tick, and onDestroyView stops it so no
 * tick outlives the view.
 */
package app.download.progress;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.download.ui.ProgressUpdater;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;

import com.dalvelor.videodownload.R;

/**
 * The downloads tab: hosts DownloadsInProgressFragment and hands it the listeners it needs.
 */
public class ProgressFragment extends BaseFragment {
    /**
     * Created in onCreateView and stopped in onDestroyView, once per view.
     */
    private ProgressUpdater progressUpdater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.progress_fragment, container, false);
        DownloadsInProgressFragment downloads = new DownloadsInProgressFragment();
        // Any state change refreshes both the empty-list view and the start/pause control, so the
        // two never disagree.
        downloads.setStateListener(() -> {
            downloads.refreshEmptyState();
            downloads.updateStartPauseState();
        });
        // Only the first row is redrawn on each tick, which is the one DownloadManager works on.
        progressUpdater = new ProgressUpdater(downloads::refreshFirstItem);
        downloads.setProgressController(progressUpdater);
        downloads.setActionListener(video -> AppUtils.showSnackbar(getHomeActivity(),
                getString(R.string.download_finished, video.name + "." + video.type)));
        downloads.setRetryListener((videoName, linkType, baseUrl) -> AppUtils.showSnackbar(getHomeActivity(),
                getString(R.string.download_refused, videoName + "." + linkType, baseUrl)));
        // replace drops any fragment already in progress_content before adding this one.
        getChildFragmentManager().beginTransaction().replace(R.id.progress_content, downloads).commit();
        return root;
    }

    /**
     * The refresh ends with the tab, whether or not the service still runs.
     */
    @Override
    public void onDestroyView() {
        progressUpdater.stop();
        super.onDestroyView();
    }
}
