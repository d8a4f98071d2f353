/*
 * A background thread that sends one GET for a resource a page loaded and classifies it from the
 * response headers alone; the body is never read. run calls onStateChanged(true), makes the
 * request, reports through onMediaResult, then calls onStateChanged(false) and onFinished, in that
 * order and all on this thread. Only the status, the final URL, the content type and the length
 * are used.
 */
package app.media;

import app.config.WebConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks one resource that a page loaded: a GET whose headers tell whether it is a video (video/*
 * or an HLS playlist). The result is reported once through onMediaResult.
 */
public abstract class MediaResolver extends Thread {

    private final String resourceUrl;
    private final String pageUrl;
    private final String pageTitle;

    public MediaResolver(String resourceUrl, String pageUrl, String pageTitle) {
        this.resourceUrl = resourceUrl;
        this.pageUrl = pageUrl;
        this.pageTitle = pageTitle;
    }

    public abstract void onMediaResult(String videoUrl, String videoQuality, String resourceUrl, String pageUrl,
                                       String mediaTitle, boolean isVideoFound, String tag);

    public abstract void onStateChanged(boolean scrollChanged);

    public abstract void onFinished();

    @Override
    public void run() {
        onStateChanged(true);
        // Stays the requested URL unless a response below 400 supplies the URL reached after
        // redirects.
        String videoUrl = resourceUrl;
        String videoQuality = null;
        String contentType = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resourceUrl).openConnection();
            connection.setRequestProperty("User-Agent", WebConfig.USER_AGENT);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() < 400) {
                contentType = connection.getContentType();
                videoUrl = connection.getURL().toString();
                long length = connection.getContentLengthLong();
                if (length >= 0) {
                    // The Content-Length goes out as decimal text, e.g. "10485760" for 10 MiB. It
                    // stays null when the server sends none (-1).
                    videoQuality = String.valueOf(length);
                }
            }
        } catch (IOException e) {
            // A failed connection counts as not a video, and the result is still reported.
            contentType = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        String type = contentType == null ? "" : contentType.toLowerCase();
        // Compared in lower case. Example: "application/vnd.apple.mpegurl" and "Video/MP4" both
        // count as found, while "text/html" and an unknown type do not.
        boolean found = type.startsWith("video/") || type.contains("mpegurl");
        // The raw content type goes out as the tag, null when unknown.
        onMediaResult(videoUrl, videoQuality, resourceUrl, pageUrl, pageTitle, found, contentType);
        onStateChanged(false);
        onFinished();
    }
}
