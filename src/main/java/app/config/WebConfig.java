/*
 * Holds the User-Agent header value that MediaResolver and DownloadManager send with every request
 * they open.
 */
package app.config;

public final class WebConfig {

    /**
     * A mobile browser's user agent, so pages serve their mobile player.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
}
