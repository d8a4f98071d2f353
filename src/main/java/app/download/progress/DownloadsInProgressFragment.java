/*
 * Shows the download queue as a list of rows. Each row can be deleted, renamed, played or moved,
 * and one button starts or stops the DownloadManager service. Every row reads the shared videos
 * list taken from DownloadQueues, and each change to that list is written back through saveQueue.
 * DownloadManager callbacks are posted to the main thread, where they take the head item off the
 * queue, hand it to a host listener and start downloading again. The host must supply the three
 * listeners and the ProgressUpdater through the setters before those callbacks or clicks arrive. A
 * SharedPreferences flag keyed by R.string.emDownload records whether downloading was started or
 * stopped.
 */
package app.download.progress;

import app.download.ui.ItemMover;
import app.download.ui.ProgressUpdater;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.helpers.NameInputDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.activitys.ActivityExoPlayer;
import com.dalvelor.videodownload.download.DownloadManager;
import com.dalvelor.videodownload.download.lists.DownloadQueues;
import com.dalvelor.videodownload.download.lists.DownloadVideo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Registered with DownloadManager in onCreateView and unregistered in onDestroyView, so queue
 * callbacks reach this fragment only while its view exists.
 */
public class DownloadsInProgressFragment extends BaseFragment implements DownloadManager.QueueUpdateListener, DownloadManager.VideoRetryListener, DownloadManager.VideoActionListener {
    private View rootView;
    private TextView startPauseButton;
    private RecyclerView downloadsList;
    /**
     * videos holds the list returned by queues.getList(); every removal or rename below is
     * followed by saveQueue, which saves queues.
     */
    private DownloadQueues queues;
    private List<DownloadVideo> videos;
    private TextView instructionText;
    private ProgressUpdater progressController;
    private RetryListener retryListener;
    private ActionListener actionListener;
    private StateListener stateListener;
    /**
     * Kept so retryFirstDownload can dismiss an open rename dialog before the head item is
     * removed; set back to null when a name is entered or the dialog is dismissed.
     */
    private NameInputDialog renameDialog;
    private ItemMover mover;
    /**
     * Reassigned to the "downloadInProgress" preferences file just before each use rather than
     * being loaded once.
     */
    private SharedPreferences prefs;

    /**
     * Called after each removal from the list, on resume, and when DownloadManager reports a queue
     * update.
     */
    public interface StateListener {
        void onStateChanged();
    }

    /**
     * Receives a field-by-field copy of the head video when DownloadManager requests a video
     * action; the original is already removed from the queue.
     */
    public interface ActionListener {
        void onVideoAction(DownloadVideo video);
    }

    /**
     * baseUrl receives the removed head item's page value, not its link.
     */
    public interface RetryListener {
        void onRetryRequested(String videoName, String linkType, String baseUrl);
    }

    /**
     * processing is set by showStartState, when downloads are stopped, and cleared by
     * showPauseState; selectedPosition -1 matches no row, so no row is hidden.
     */
    public class DownloadsAdapter extends RecyclerView.Adapter<DownloadItemHolder> {
        private int selectedPosition = -1;
        private boolean processing;

        @Override
        public void onBindViewHolder(@NonNull DownloadItemHolder holder, int position) {
            // Binds straight from the shared list, so the list must be changed before any
            // notifyItem call or positions will disagree.
            holder.bindVideo(videos.get(position));
        }

        @NonNull
        @Override
        public DownloadItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.downloads_in_progress_item, parent, false);
            // The inflater and parent are kept by the holder so its delete dialog can inflate the
            // checkbox layout later.
            return new DownloadItemHolder(view, inflater, parent);

        }

        /**
         * Marks the stopped state; bindVideo then turns off the indeterminate bar for entries
         * whose total size is unknown.
         */
        void beginProcessing() {
            this.processing = true;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        int getSelectedPosition() {
            return selectedPosition;
        }

        boolean isProcessing() {
            return processing;
        }

        void endProcessing() {
            this.processing = false;
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }

    /**
     * One row. fileName and fileExtension are reset on every bind, so delete and play always act
     * on the video the holder shows at click time.
     */
    public class DownloadItemHolder extends RecyclerView.ViewHolder implements ViewTreeObserver.OnGlobalLayoutListener {
        private final TextView nameText;
        private final TextView extText;
        private final ImageView renameButton;
        private final ImageView deleteButton;
        private final ProgressBar progressBar;
        private final TextView progressText;
        private String fileName;
        /**
         * Measured width left for the name after the extension, the two buttons and 35dp padding;
         * stays 0 until onGlobalLayout has run.
         */
        private int maxNameWidth;
        private final TextView moveButton;
        private final ProgressBar sizeBar;
        private final TextView playButton;
        private String fileExtension;
        private SharedPreferences settingsPrefs;
        private boolean layoutDone;

        DownloadItemHolder(View view, LayoutInflater inflater, ViewGroup parent) {
            super(view);
            nameText = view.findViewById(R.id.downloadVideoName);
            extText = view.findViewById(R.id.downloadVideoExt);
            renameButton = view.findViewById(R.id.renameDownloadVideo);
            deleteButton = view.findViewById(R.id.deleteDownloadItem);
            progressBar = view.findViewById(R.id.downloadProgressBar);
            progressText = view.findViewById(R.id.downloadProgressText);
            moveButton = view.findViewById(R.id.moveButton);
            sizeBar = view.findViewById(R.id.progressAssistidoInProgress);
            playButton = view.findViewById(R.id.playVideoInProgress);

            // The same listener is registered on four views. onGlobalLayout may therefore fire
            // many times, and layoutDone limits the work to one pass, which removes all four.
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            extText.getViewTreeObserver().addOnGlobalLayoutListener(this);
            renameButton.getViewTreeObserver().addOnGlobalLayoutListener(this);
            deleteButton.getViewTreeObserver().addOnGlobalLayoutListener(this);
            layoutDone = false;

            // The lambdas are created once per holder but read position and fileName when clicked,
            // so reused holders act on their current video.
            deleteButton.setOnClickListener(v -> onDeleteClicked(inflater, parent, v));
            playButton.setOnClickListener(v -> playVideo(v));
            renameButton.setOnClickListener(v -> showRenameDialog(v));
            moveButton.setOnClickListener(v -> moveItem(v));
        }

        @android.annotation.SuppressLint("NotifyDataSetChanged")
        private void showDeleteDialog(LayoutInflater inflater, ViewGroup parent){
            // settingsPrefs is first assigned here; deleteFileAndEntry writes to it, so that
            // handler relies on this dialog having been opened first.
            settingsPrefs = getHomeActivity().getSharedPreferences("settings",  Context.MODE_PRIVATE);

            View view = inflater.inflate(R.layout.download_notice_checkbox, parent, false);
            final CheckBox showNoticeCheckbox = view.findViewById(R.id.showNoticeCheckbox);

            if (settingsPrefs != null) {
                // The checkbox starts with the last saved choice under "delete", or unchecked if
                // none was stored.
                showNoticeCheckbox.setChecked(settingsPrefs.getBoolean("delete", false));
            } else
                showNoticeCheckbox.setChecked(false);
            showNoticeCheckbox.setText(R.string.deleteFile);
            new AlertDialog.Builder(getHomeActivity())
                    .setTitle(getHomeActivity().getString(R.string.excluir_item))
                    .setMessage("\n" + fileName)
                    .setPositiveButton(getHomeActivity().getString(R.string.sim), (dialog, which) -> deleteFileAndEntry(showNoticeCheckbox, dialog, which))
                    .setNegativeButton(getHomeActivity().getString(android.R.string.cancel),
                            ((dialog, which) -> onDeleteCancelled(dialog, which)))
                    .setView(view)
                    .create()
                    .show();

        }
        /**
         * Removes the row's progress key, drops the entry from the queue and the adapter, then
         * deletes the file only when the checkbox is checked.
         */
        private void deleteFileAndEntry (CheckBox showNoticeCheckbox, DialogInterface dialog, int which) {
            prefs = getHomeActivity().getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
            prefs.edit().remove(fileName).apply();
            // Read when Yes is pressed; NO_POSITION (-1) when the holder is no longer bound, which
            // falls through to the error snackbar.
            int position = getBindingAdapterPosition();
            if (position >= 0) {
                // Position 0 is the item the service is working on, so the service is stopped
                // before that entry leaves the list.
                if(position == 0) stopDownloads();
                // The list is shortened before notifyItemRemoved so getItemCount already matches
                // when the adapter reacts.
                videos.remove(position);
                saveQueue();
                if (downloadsList.getAdapter() != null) {
                    downloadsList.getAdapter().notifyItemRemoved(position);
                }
                stateListener.onStateChanged();
                if(showNoticeCheckbox.isChecked()){
                    // Path is download directory plus name, a dot and type, e.g. "clip" and "mp4"
                    // give "clip.mp4"; File.delete returns false when the file is absent, which
                    // shows not_excluido.
                    if (new File(AppUtils.getDownloadDirectory(getHomeActivity()),fileName +"."+ fileExtension).delete()){
                        AppUtils.showSnackbar(getHomeActivity(), getHomeActivity().getString(R.string.excluido));
                    }
                    else{
                        AppUtils.showSnackbar(getHomeActivity(), getHomeActivity().getString(R.string.not_excluido));
                    }
                }
                // Saves the checkbox state so the next delete dialog opens with the same choice.
                if (showNoticeCheckbox.isChecked()){
                    settingsPrefs.edit().putBoolean("delete", true).apply();
                }
                else {
                    settingsPrefs.edit().putBoolean("delete", false).apply();
                }

            }
            else {
                AppUtils.showSnackbar(getHomeActivity(), "Erro");
                stateListener.onStateChanged();
            }

        }

        /**
         * Empty handler; the AlertDialog closes itself when the button is pressed.
         */
        private static void onDeleteCancelled (DialogInterface dialog, int which) {
        }
        private void onDeleteClicked (LayoutInflater inflater, ViewGroup parent, View v) {
            // Skips the dialog when the activity is finishing, since a dialog cannot be shown on a
            // window that is going away.
            if (!getHomeActivity().isFinishing()) {
                showDeleteDialog(inflater, parent);
            }
        }
        private void playVideo(View v){
            // The subtitle path is built in the "Legendas" subfolder and passed to the player
            // whether or not that file exists.
            File file = new File(AppUtils.getDownloadDirectory(getHomeActivity()),fileName +"."+  fileExtension);
            File fileLeg = new File(AppUtils.getDownloadDirectory(getHomeActivity())+"/Legendas",fileName +".srt");

            // Only the video file must exist; otherwise a generic error snackbar is shown and no
            // activity starts.
            if(file.exists()) {
                Intent in = new Intent(getHomeActivity(), ActivityExoPlayer.class);
                in.putExtra("keyplay", "file://" + file.getAbsolutePath());
                in.putExtra("leg", "file://" + fileLeg.getAbsolutePath());
                in.putExtra("page_link", "down");
                in.putExtra("name_link", fileName);
                getHomeActivity().startActivity(in);
            }else{
                AppUtils.showSnackbar(getHomeActivity(), "Erro");
            }
        }
        private void showRenameDialog (View v) {
            // The position is captured now and used later inside onNameEntered; NO_POSITION aborts
            // before any dialog is built.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            renameDialog = new NameInputDialog(getActivity(), nameText.getText().toString()) {
                @Override
                public void onNameEntered(String newVideoName) {
                    // After renameItem, file is built from the list entry's name and file2 from
                    // the old name still shown in the row; extText already holds the dot. Example:
                    // old "clip", new "trip", ext ".mp4" moves clip.mp4 to trip.mp4.
                    queues.renameItem(position, newVideoName);
                    File file = new File(AppUtils.getDownloadDirectory(getHomeActivity()),videos.get(position).name + extText.getText().toString());
                    File file2 = new File(AppUtils.getDownloadDirectory(getHomeActivity()),nameText.getText().toString() + extText.getText().toString());
                    if (file2.exists()){
                        boolean alterado = file2.renameTo(file);
                        if (!alterado){
                            // If renameTo fails, the entry's name is set back to the old displayed
                            // name, and the queue is not saved in this branch.
                            videos.get(position).name = nameText.getText().toString();
                            AppUtils.showSnackbar(getHomeActivity(), getHomeActivity().getString(R.string.nome_inavalido));
                        }
                        else {
                            saveQueue();
                            getDownloadsAdapter().notifyItemChanged(position);
                        }
                    }
                    else {
                        saveQueue();
                        getDownloadsAdapter().notifyItemChanged(position);
                    }
                    renameDialog = null;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    renameDialog = null;
                }
            };
        }


        private void moveItem (View v) {
            // Hands this holder and its current video to ItemMover.
            mover.startMove(this, videos.get(getBindingAdapterPosition()));
        }
        private void updateProgress(String fileName, ProgressBar sizeBar) {
            // A progress of 0 hides the bar. The red tint is applied on every bind because rows
            // are reused.
            int progress = AppUtils.getPlayerProgress(getHomeActivity(), fileName).intValue();
            if (progress == 0)
            {
                sizeBar.setVisibility(View.GONE);
            }
            else
            {
                sizeBar.setVisibility(View.VISIBLE);
                sizeBar.setProgress(progress);
            }
            sizeBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }

        /**
         * Holders are reused, so each view's visibility and text is set on every path.
         */
        void bindVideo(DownloadVideo video) {
            fileName = video.name;
            updateProgress(video.name, sizeBar);
            // With fewer than two items there is nothing to reorder, so the move button is hidden.
            if (getDownloadsAdapter().getItemCount() < 2) {
                moveButton.setVisibility(View.GONE);
            } else {
                moveButton.setVisibility(View.VISIBLE);
            }
            // Entries of type "apk" get no play button.
            if(video.type.equals("apk")){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
            fileExtension = video.type;
            nameText.setText(video.name);
            // The extension text includes the leading dot; showRenameDialog relies on this when it
            // builds file paths.
            extText.setText("." + video.type);

            File videoFile = new File(AppUtils.getDownloadDirectory(getHomeActivity()), video.name + "." + video.type);
            if (videoFile.exists()) {
                long fileSize = videoFile.length();
                if (video.size != null) {
                    String fileSizeFormat = Formatter.formatFileSize(getActivity(), fileSize);
                    // video.size is a decimal byte-count string. For example, a 25,000,000-byte
                    // file with size "100000000" gives 25.0, and the value is capped at 100 when
                    // the file grows past the expected size.
                    double sizePercentage = (100.0 * fileSize) / Long.parseLong(video.size);
                    if (sizePercentage > 100) {
                        sizePercentage = 100.0;
                    }
                    // The "00.00" pattern keeps two integer digits and two decimals, so 5.5 shows
                    // as "05.50".
                    String fileRoundedPercentage = new DecimalFormat("00.00").format(sizePercentage);
                    progressBar.setProgress((int) sizePercentage);
                    String sizeText = fileSizeFormat + " / " + Formatter.formatFileSize(getActivity(), Long.parseLong(video.size)) + " " + fileRoundedPercentage + "%";
                    progressText.setText(sizeText);
                } else {
                    // With no known total, only the bytes written so far are shown.
                    String fileLengthFormat = Formatter.formatShortFileSize(getActivity(), fileSize);
                    progressText.setText(fileLengthFormat);
                    // While downloads run (processing false), the bar becomes indeterminate only
                    // if the emDownload flag, which defaults to true, is still set.
                    if (!getDownloadsAdapter().isProcessing()) {
                        if (!progressBar.isIndeterminate()) {
                            prefs = getHomeActivity().getSharedPreferences("downloadInProgress",  Context.MODE_PRIVATE);
                            boolean emDownload = prefs.getBoolean(getHomeActivity().getString(R.string.emDownload),true )  ;
                            if (emDownload) {
                                progressBar.setIndeterminate(true);
                            }
                        }
                    } else {
                        // When stopped, the indeterminate animation is cleared so the bar stays
                        // still.
                        progressBar.setIndeterminate(false);
                    }
                }
            } else // File not found
            {
                // No file yet: shows zero progress against the known total, or just "0kB".
                if (video.size != null) {
                    String sizeText = "0KB / " + Formatter.formatShortFileSize(getActivity(), Long.parseLong(video.size)) + " 0%";
                    progressText.setText(sizeText);
                } else {
                    progressText.setText("0kB");
                }
                progressBar.setProgress(0);
            }
            // The row at selectedPosition is made INVISIBLE rather than GONE, so it keeps its
            // space in the list.
            if (getDownloadsAdapter().getSelectedPosition() == getBindingAdapterPosition()) {
                itemView.setVisibility(View.INVISIBLE);
            } else {
                itemView.setVisibility(View.VISIBLE);
            }
        }
        public int getMaxNameWidth(){
            return maxNameWidth;
        }
        public int getProgressValue(){
            return progressBar.getProgress();
        }
        public String getProgressText(){
            return progressText.getText().toString();
        }

        @Override
        public void onGlobalLayout() {
            // isAdded guards the getHomeActivity resource lookup once the fragment has been
            // detached.
            if (!layoutDone && isAdded()) {
                // Waits until all four views have a nonzero width, since earlier layout passes
                // report 0.
                if (itemView.getWidth() != 0 && extText.getWidth() != 0 && renameButton.getWidth() != 0 && deleteButton.getWidth() != 0) {
                    // 35dp in pixels. At density 2.0 that is 70px, so a 1080px row with a 100px
                    // extension and two 96px buttons leaves 1080-70-100-96-96 = 718px for the
                    // name.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getHomeActivity().getResources().getDisplayMetrics());
                    maxNameWidth = itemView.getMeasuredWidth() - padding - extText.getMeasuredWidth() - renameButton.getMeasuredWidth() - deleteButton.getMeasuredWidth();

                    nameText.setMaxWidth(maxNameWidth);

                    // Set before removing the listeners so later callbacks already queued from the
                    // other three observers do nothing.
                    layoutDone = true;
                    itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    extText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    renameButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    deleteButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        }
    }

    /**
     * Decides from whether the service is actually running, not from the button text.
     */
    private void onStartPauseClicked(View v) {
        if (AppUtils.isServiceRunning(DownloadManager.class, getHomeActivity().getApplicationContext()))
            stopDownloads();
        else
            startDownloads();
    }
    private void notifyStateListener() {
        stateListener.onStateChanged();
    }
    /**
     * Runs on the main thread via onVideoRetryRequested. It closes the rename dialog, whose
     * captured position would shift, then moves the head item to the retry listener and restarts.
     */
    private void retryFirstDownload() {
        if (renameDialog != null && renameDialog.isShowing()) {
            renameDialog.dismiss();
        }
        startPauseButton.setText(R.string.start);
        progressController.stop();
        if (videos.size() > 0) {
            String name = videos.get(0).name;
            String type = videos.get(0).type;
            String link = videos.get(0).page;
            videos.remove(0);
            saveQueue();
            // Fields are read before remove(0) because the entry is gone from the list afterwards.
            retryListener.onRetryRequested(name, type, link);
            getDownloadsAdapter().notifyItemRemoved(0);
            stateListener.onStateChanged();
        }
        // Called even when the list was empty; startDownloads itself does nothing when there are
        // no videos.
        startDownloads();
    }
    /**
     * Runs on the main thread via onVideoActionRequested. It removes the head video, passes a copy
     * to the action listener, and restarts downloading with the next entry.
     */
    private void moveFirstToTop() {
        startPauseButton.setText(R.string.start);
        progressController.stop();
        if (videos.size() > 0) {
            DownloadVideo video = videos.get(0);
            // Copies name, link, page, size and type into a new object before the entry is removed
            // from the queue.
            DownloadVideo copyVideo = new DownloadVideo();
            copyVideo.name = video.name;
            copyVideo.link = video.link;
            copyVideo.page = video.page;
            copyVideo.size = video.size;
            copyVideo.type = video.type;
            videos.remove(0);
            saveQueue();
            actionListener.onVideoAction(copyVideo);
            getDownloadsAdapter().notifyItemRemoved(0);
            stateListener.onStateChanged();
        }
        startDownloads();
    }
    /**
     * Stopped state; beginProcessing makes later binds clear the indeterminate bars.
     */
    private void showStartState() {
        startPauseButton.setText(R.string.start);
        progressController.stop();
        getDownloadsAdapter().beginProcessing();
    }
    private void showPauseState() {
        startPauseButton.setText(R.string.pause);
        getDownloadsAdapter().endProcessing();
    }
    /**
     * Replaces both queues and videos; the adapter shows the new list only after refreshEmptyState
     * sets a fresh adapter.
     */
    void loadDownloads() {
        queues = DownloadQueues.load(getHomeActivity());
        videos = queues.getList();
    }
    /**
     * Sets a new adapter each call, which resets selectedPosition to -1 and processing to false.
     */
    void refreshEmptyState() {
        if (downloadsList != null) {
            downloadsList.setAdapter(new DownloadsAdapter());
        }
        // Empty queue: shows the no-downloads text and hides start/pause. With more than one item,
        // it shows the rearrange instructions instead.
        if (videos.size() == 0) {
            instructionText.setVisibility(View.VISIBLE);
            instructionText.setText(R.string.semDownload);
            startPauseButton.setVisibility(View.GONE);
        } else {
            startPauseButton.setVisibility(View.VISIBLE);
            if (videos.size() > 1) {
                instructionText.setVisibility(View.VISIBLE);
                instructionText.setText(R.string.rearrange_instructions);
            } else {
                instructionText.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so the setup and queue load run only on the
        // first call. The DownloadManager registration, which onDestroyView clears, runs on
        // every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.downloads_in_progress, container, false);
            downloadsList = rootView.findViewById(R.id.downloadsList);
            instructionText = rootView.findViewById(R.id.rearrangeInstruction);
            downloadsList.setLayoutManager(new LinearLayoutManager(getActivity()));
            downloadsList.setHasFixedSize(true);
            startPauseButton = rootView.findViewById(R.id.downloadsStartPauseButton);
            startPauseButton.setOnClickListener(this::onStartPauseClicked);

            loadDownloads();
            refreshEmptyState();
        }
        DownloadManager.setQueueUpdateListener(this);
        DownloadManager.setVideoActionListener(this);
        DownloadManager.setVideoRetryListener(this);
        return rootView;
    }
    @Override
    public void onDestroyView() {
        // Clears the static registrations so DownloadManager no longer calls into a fragment whose
        // view is destroyed.
        DownloadManager.setQueueUpdateListener(null);
        DownloadManager.setVideoActionListener(null);
        DownloadManager.setVideoRetryListener(null);
        super.onDestroyView();
    }
    public float getListHeight() {
        return downloadsList.getHeight();
    }
    /**
     * Returns null before an adapter is set; updateStartPauseState checks for that, while most
     * other callers do not.
     */
    public DownloadsAdapter getDownloadsAdapter() {
        return ((DownloadsAdapter) downloadsList.getAdapter());
    }
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row on resume so sizes and percentages match the files written while the
        // fragment was hidden.
        if (downloadsList.getAdapter() != null) {
            downloadsList.getAdapter().notifyDataSetChanged();
        }
        stateListener.onStateChanged();
    }

    /**
     * Matches the button, the adapter's processing flag and the progress updater to whether the
     * service is running.
     */
    void updateStartPauseState() {
        if (isAdded()) {
            if (AppUtils.isServiceRunning(DownloadManager.class, getHomeActivity().getApplicationContext())) {
                if(progressController != null) {
                    // Stopped before start() below, so each call restarts the updater rather than
                    // stacking a second one.
                    progressController.stop();
                }
                if (startPauseButton != null) {
                    startPauseButton.setText(R.string.pause);
                }
                if (getDownloadsAdapter() != null) {
                    getDownloadsAdapter().endProcessing();
                }
                progressController.start();
            } else {
                if (startPauseButton != null) {
                    startPauseButton.setText(R.string.start);
                }
                if (getDownloadsAdapter() != null) {
                    getDownloadsAdapter().beginProcessing();
                }
                if (progressController != null) {
                    progressController.stop();
                }
            }
        }
    }
    public List<DownloadVideo> getVideos() {
        return this.videos;
    }
    int getVideoCount() {
            return this.videos.size();
    }
    public void stopDownloads() {
        // Stops the service, tells DownloadManager to stop, and clears the emDownload flag so
        // bound rows stop showing an indeterminate bar.
        Intent startServiceIntent = getMaxApp().getDownloadIntent();
        getMaxApp().stopService(startServiceIntent);
        DownloadManager.stopDownload();
        prefs = getHomeActivity().getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(getString(R.string.emDownload), false).apply();
        // The view change is posted to the main looper, so it runs after the current message and
        // is safe to trigger from any thread.
        new Handler(Looper.getMainLooper()).post(()->showStartState());
    }

    public void saveQueue() {
        // Persists the whole queue; called after every change to videos that should survive a
        // restart.
        queues.save(getHomeActivity());
    }
    void setActionListener(ActionListener listener) {
        actionListener = listener;
    }
    void setRetryListener(RetryListener listener) {
        retryListener = listener;
    }
    void setStateListener(StateListener listener) {
        stateListener = listener;
    }
    void setProgressController(ProgressUpdater controller) {
        progressController = controller;
    }
    /**
     * Does nothing on an empty queue; otherwise it starts the service, sets the emDownload flag
     * and posts the pause state.
     */
    public void startDownloads() {
        if (videos.size() > 0) {
            Intent startServiceIntent = getMaxApp().getDownloadIntent();
            getMaxApp().startService(startServiceIntent);
            prefs = getHomeActivity().getSharedPreferences("downloadInProgress", Context.MODE_PRIVATE);
            prefs.edit().putBoolean(getString(R.string.emDownload), true).apply();
            new Handler(Looper.getMainLooper()).post(()->showPauseState());

        }
    }
    void refreshFirstItem() {
        // Rebinds only the head row, which is the item whose size changes while downloading.
        getDownloadsAdapter().notifyItemChanged(0);
    }
    @Override
    public void onQueueUpdated() {
        // Each DownloadManager callback is posted to the main looper, so list and view changes
        // happen only on the main thread.
        new Handler(Looper.getMainLooper()).post(()->notifyStateListener());
    }

    @Override
    public void onVideoRetryRequested() {
        new Handler(Looper.getMainLooper()).post(()->retryFirstDownload());
    }

    @Override
    public void onVideoActionRequested() {
        new Handler(Looper.getMainLooper()).post(()->moveFirstToTop());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Created once the view exists, since ItemMover is given this fragment and works with its
        // list.
        mover = new ItemMover(getActivity(), this);
    }
}
