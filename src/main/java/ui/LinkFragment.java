/*
 * Takes a page link, loads it in a WebView and lists the media addresses found while the page
 * loads, so each can be played, opened in a player or downloaded. Every resource the WebView
 * requests goes to a new MediaResolver. Found results are posted to the main thread and pushed to
 * the top of the list. The first result of a search hides the loader, fills the name field from
 * the page title and slides the result panel in. A 15 second Timer ends a search that finds
 * nothing. Back closes the panel first, then asks before finishing the activity.
 */
package ui;

import app.config.WebConfig;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.media.MediaResolver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.activitys.ActivityExoPlayer;
import com.dalvelor.videodownload.activitys.ActivityHome;
import com.dalvelor.videodownload.modelos.MaxEpisodioModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LinkFragment extends BaseFragment implements ActivityHome.BackHandler {

    /**
     * Shared with the adapter, which holds this same list, so adds here show up after a notify
     * call.
     */
    private ArrayList<MaxEpisodioModel> episodes;
    private RecyclerView recyclerView;
    private EpisodeAdapter episodeAdapter;
    /**
     * The name field of this fragment's view. The adapter reads the video name from here.
     */
    private AppCompatEditText videoNameField;
    private AppCompatEditText linkInput;
    private RelativeLayout linkPanel;
    private AppCompatButton searchButton;
    private WebView webView;
    private RelativeLayout loadingLayout;
    /**
     * Non-null while a search timeout is pending; cancelled on the first result, on timeout, on
     * back-to-exit and in onDestroy.
     */
    private Timer timeoutTimer = null;
    /**
     * True from an accepted search until its first result is shown; later results are only added
     * to the list.
     */
    private boolean searching;
    private void startSearch(View root) {
        // A link containing a blocked site word opens a fixed store page instead of searching.
        AppUtils.postHideKeyboard(getHomeActivity(),root);
        if (linkInput.getText() != null && linkInput.getText().toString().contains("pornhub")) {
            openPlayStore(getHomeActivity());
            return;
        }
        // The text is accepted when it pairs one site word with an "https" substring, pairs
        // another site word with "http", or contains "watch"; these are substring checks only, and
        // the URL is never parsed.
        if ((linkInput.getText() != null && linkInput.getText().toString().contains("xvideos") && linkInput.getText().toString().contains("https")) || (linkInput.getText().toString().contains("http") && linkInput.getText().toString().contains("facebook")) || linkInput.getText().toString().contains("watch")) {
            // The timeout starts before loading, so the 15 s covers the whole page load.
            searching = true;
            startSearchTimeout();
            searchButton.setVisibility(View.GONE);
            linkInput.setVisibility(View.GONE);
            webView.loadUrl(linkInput.getText().toString());
            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            AppUtils.showSnackbar(getHomeActivity(), getHomeActivity().getString(R.string.link_inva));
        }

    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for this
     * address.
     */
    public static void openPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.videoapp"));
        context.startActivity(intent);
    }


    @SuppressLint("NotifyDataSetChanged")
    private void animatePanel(boolean show) {
        Animation animation;

        if (show) {
            animation = AnimationUtils.loadAnimation(getHomeActivity(), R.anim.slide_up);
            linkPanel.setVisibility(View.VISIBLE);
        } else {
            animation = AnimationUtils.loadAnimation(getHomeActivity(), R.anim.slide_low);
            linkPanel.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            linkInput.clearFocus();
            linkInput.setVisibility(View.VISIBLE);
            if (episodes != null) {
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
            }
        }

        if (animation != null) {
            linkPanel.startAnimation(animation);
        }
    }

    /**
     * Binds each result to a row with a name and three buttons; it keeps the list reference passed
     * in, not a copy.
     */
    public class EpisodeAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

        private final Context context;
        private final List<MaxEpisodioModel> episodes;

        public EpisodeAdapter(Context context, List<MaxEpisodioModel> episodes) {
            this.context = context;
            this.episodes = episodes;
        }

        @Override
        public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_resolution, parent, false);
            return new EpisodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EpisodeViewHolder holder, int position) {
            MaxEpisodioModel episode = episodes.get(position);
            holder.bind(episode);
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        class EpisodeViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
            private final TextView nameText;
            private final AppCompatImageView moreButton;
            private final AppCompatImageView downloadButton;
            private final AppCompatImageView progressButton;

            EpisodeViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.epsName);
                moreButton = itemView.findViewById(R.id.moreEp);
                downloadButton = itemView.findViewById(R.id.downloadEp);
                progressButton = itemView.findViewById(R.id.progressAssistido);
            }

            @SuppressLint("NonConstantResourceId")
            private void bind(MaxEpisodioModel episode) {
                // The row shows the stored episode label, which addEpisode fills with the page
                // address.
                nameText.setText(episode.getEpisodio());

                moreButton.setOnClickListener(view -> onMoreClick(episode, view));
                downloadButton.setOnClickListener(view -> onDownloadClick(episode, view));
                progressButton.setOnClickListener(view -> onPlayClick(episode, view));

            }

            /**
             * Plays the media address through AppUtils, then shows an interstitial if one is
             * ready.
             */
            private void onMoreClick(MaxEpisodioModel episode, View view) {
                AppUtils.playVideo(context, episode.getUrl());
                getHomeActivity().showInterstitialIfReady();
            }

            /**
             * Needs storage permission; getText() returning null is the only name rejected, so an
             * empty name still reaches sanitizeFileName.
             */
            private void onDownloadClick(MaxEpisodioModel episode, View view) {
                if (AppUtils.checkStoragePermission(context)) {
                    if (videoNameField.getText() == null) {
                        AppUtils.showSnackbar(context, context.getString(R.string.nome_inavalido));
                    } else {
                        getHomeActivity().showInterstitialIfReady();
                        // Closing the panel clears the list, but the listener captured episode, so
                        // its URL is still passed below.
                        animatePanel(false);
                        AppUtils.startDownload(getHomeActivity(), episode.getUrl(), AppUtils.sanitizeFileName(videoNameField.getText().toString()), "ts", null, null, true, "xvideos.com");
                    }
                } else {
                    AppUtils.showSnackbar(getHomeActivity(), getHomeActivity().getString(R.string.not_permission));

                }
            }

            /**
             * Hands the address and label to the player activity as intent extras.
             */
            private void onPlayClick(MaxEpisodioModel episode, View view) {
                Intent intent = new Intent(context, ActivityExoPlayer.class);
                intent.putExtra("keyplay", episode.getUrl());
                intent.putExtra("name_link", episode.getEpisodio());
                intent.putExtra("page_link", "down");
                context.startActivity(intent);
            }
        }
    }



    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        getHomeActivity().finish();
    }

    private static void onExitCancelled(DialogInterface dialogInterface, int i) {
    }

    private void onSearchButtonClick(View root, View view) {
        startSearch(root);
    }

    /**
     * Must run after episodes is assigned, since the adapter keeps that exact list.
     */
    private void setupEpisodeList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        episodeAdapter = new EpisodeAdapter(getHomeActivity(), episodes);
        recyclerView.setAdapter(episodeAdapter);
    }

    private void resolveMedia(String resourceUrl, String pageUrl, String pageTitle) {
        // One resolver per loaded resource, so many can run at once for a single page.
        new MediaResolver(resourceUrl, pageUrl, pageTitle) {


            @SuppressLint("SetTextI18n")
            @Override
            public void onMediaResult(String videoUrl, String videoQuality, String resourceUrl, String pageUrl, String mediaTitle, boolean isVideoFound, String tag) {
                // Results without video are dropped; the first found one stops the timeout.
                if (!isVideoFound) return;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

                // The list entry is labelled with the page title passed in by resolveMedia.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> addEpisode(pageUrl, resourceUrl, pageTitle));
            }

            @Override
            public void onStateChanged(boolean scrollChanged) {

            }

            // episodeTitle receives pageUrl from the post above, so the list label is the page
            // address; pageTitle feeds only the name field.
            private void addEpisode(String episodeTitle, String url, String pageTitle) {

                MaxEpisodioModel episode = new MaxEpisodioModel();
                episode.setEpisodio(episodeTitle);
                episode.setUrl(url);

                // Newest results go first; there is no duplicate check, so a resource loaded twice
                // appears twice.
                episodes.add(0, episode);
                episodeAdapter.notifyItemInserted(0);

                if (searching) {
                    searching = false;
                    loadingLayout.setVisibility(View.GONE);
                    // A known site suffix is removed from the page title before it is sanitized
                    // into the file name.
                    if (pageTitle.contains("- XVIDEOS.COM")) {
                        String processedTitle = pageTitle.replace("- XVIDEOS.COM", "");
                        videoNameField.setText(AppUtils.sanitizeFileName(processedTitle));
                    } else {
                        videoNameField.setText(AppUtils.sanitizeFileName(pageTitle));
                    }

                    animatePanel(true);
                }
            }

            @Override
            public void onFinished() {

            }

        }.start();
    }

    private void startSearchTimeout() {
        // At most one timeout runs; a new search while one is pending keeps the earlier deadline.
        if (timeoutTimer != null) {
            return;
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view work is posted to the main
                // looper.
                new android.os.Handler(android.os.Looper.getMainLooper()).post(this::onTimeout);
            }

            // Checks isAdded because the fragment may have been detached during the 15000 ms (15
            // s) wait. The fired timer is cancelled and cleared first, so the next search starts
            // its own.
            private void onTimeout() {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if (isAdded()) {
                    linkInput.setVisibility(View.VISIBLE);
                    if (linkInput.getText() != null) {
                        linkInput.getText().clear();
                    }
                    searchButton.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    AppUtils.showSnackbar(getHomeActivity(), getHomeActivity().getString(R.string.video_not));
                }
            }
        }, 15000);
    }

    @Override
    public void handleBack() {
        if (isAdded()) {
            if (linkPanel != null) {
                if (linkPanel.getVisibility() == View.VISIBLE) {
                    animatePanel(false);
                    return;
                }
            }
            if (isAdded()) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getHomeActivity());
                builder.setTitle(getHomeActivity().getString(R.string.sair_app));
                builder.setMessage(getHomeActivity().getString(R.string.sair_app_text)).setPositiveButton(getHomeActivity().getString(R.string.sim), (dialogInterface, i) -> onExitConfirmed(dialogInterface, i)).setNegativeButton(getHomeActivity().getString(R.string.nao), (dialogInterface, i) -> onExitCancelled(dialogInterface, i));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_link, container, false);

        linkInput = root.findViewById(R.id.editTextlink);
        videoNameField = root.findViewById(R.id.editTextVideo);
        searchButton = root.findViewById(R.id.bttSearch);
        loadingLayout = root.findViewById(R.id.loadLink);
        linkPanel = root.findViewById(R.id.layoutLinkPlusView);
        recyclerView = root.findViewById(R.id.recycler_quality);
        webView = root.findViewById(R.id.webLink);
        // A restored list comes from "episodio_key", else the list starts fresh; either is shown.
        if (savedInstanceState != null && savedInstanceState.containsKey("episodio_key")) {
            episodes = savedInstanceState.getParcelableArrayList("episodio_key");
        } else {
            episodes = new ArrayList<>();
        }
        setupEpisodeList();
        searchButton.setOnClickListener(view -> onSearchButtonClick(root, view));

        getHomeActivity().registerBackHandler(this);

        // A link handed over as "key_link" fills the input and starts a search at once; clearing
        // the arguments keeps a re-created view from searching again.
        if (getArguments() != null) {
            String intentLink = getArguments().getString("key_link");
            if (intentLink != null) {
                linkInput.setText(intentLink);
                startSearch(root);
            }
            getArguments().clear();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        // Stops the pending timeout so it cannot fire after the fragment is destroyed.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clears all saved state, including anything the superclass wrote.
        outState.clear();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enables scripts and DOM storage, allows mixed content from API 21 on, sends WebConfig's
        // user agent and lets media play without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUserAgentString(WebConfig.USER_AGENT);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                String pageUrl = "xxx";
                String pageTitle = "xxx";
                if (view != null) {
                    pageUrl = view.getUrl() != null ? view.getUrl() : "xxx";
                    pageTitle = view.getTitle() != null ? view.getTitle() : "xxx";
                }
                resolveMedia(url, pageUrl, pageTitle);
            }
        });
    }

}
