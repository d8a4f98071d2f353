/*
 * Static helpers shared by the app's screens: list dividers, finding the hosting activity behind a
 * context, keyboard hiding, system bar sizes, file naming, storage paths, network and service
 * checks, and process-wide TLS defaults. startDownload ties several of them together. It updates
 * the persisted download queue, restarts the download service with the queue's top entry, sets a
 * progress flag, and reports through showSnackbar, which in turn relies on getAppCompatActivity.
 * Apart from the hostname verifier captured once at class load, the methods keep no state and read
 * system services or SharedPreferences on each call.
 */
package app.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dalvelor.videodownload.MaxApp;
import com.dalvelor.videodownload.R;
import com.dalvelor.videodownload.download.DownloadManager;
import com.dalvelor.videodownload.download.lists.DownloadQueues;
import com.dalvelor.videodownload.download.lists.DownloadVideo;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class AppUtils {

    /**
     * Captured at class load, before installSystemTrust replaces the process default, so
     * verifyHostname delegates to the platform verifier instead of calling itself through the new
     * default.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Returns a vertical divider that draws the grey divider drawable and pads every item by 4sp
     * above and below; throws NullPointerException when the drawable cannot be loaded.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public static DividerItemDecoration createDividerDecoration(Context context) {
        final DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
            // Math.ceil rounds fractional pixels up, e.g. 4sp at a scaled density of 2.625 is 10.5
            // and becomes 11; the left and right offsets keep their incoming values.
            @Override
            public void getItemOffsets(Rect outRect,
                                       View view, RecyclerView parent, RecyclerView.State state) {

                // 4sp spacing above and below each item
                outRect.top = outRect.bottom =
                        (int) Math.ceil(
                                TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_SP,
                                        4, context.getResources().getDisplayMetrics()
                                )
                        );
            }
        };

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.greydivider);
        Objects.requireNonNull(drawable);

        decoration.setDrawable(drawable);

        return decoration;
    }

    // Installs a process-wide trust manager and hostname verifier that hand each check to the
    // platform's default ones, unless the "home" setting is left at its default.
    @SuppressLint("CustomX509TrustManager")
    public static void installSystemTrust(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings",
                Context.MODE_PRIVATE);

        // Runs only when the "home" preference is stored as false; a missing key reads as true and
        // leaves the platform defaults untouched.
        if (!settings.getBoolean("home", true)) {
            final X509TrustManager systemTrust;
            try {
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null keystore makes the factory use the platform's default trusted
                // certificates, and the first manager it returns is taken as the X509 one.
                tmf.init((KeyStore) null);
                systemTrust = (X509TrustManager) tmf.getTrustManagers()[0];
            } catch (final KeyStoreException | NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Returning here happens before any process default is changed, so HTTPS keeps its
                // existing factory and verifier.
                return;
            }
            final TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return systemTrust.getAcceptedIssuers();
                        }

                        public void checkServerTrusted(final X509Certificate[] chain,
                                                       final String authType) throws CertificateException {
                            systemTrust.checkServerTrusted(chain, authType);
                        }

                        public void checkClientTrusted(final X509Certificate[] chain,
                                                       final String authType) throws CertificateException {
                            systemTrust.checkClientTrusted(chain, authType);
                        }
                    }
            };

            try {
                final SSLContext sc = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; only the delegating
                // trust manager is supplied.
                sc.init(null, trustManagers, new java.security.SecureRandom());
                // These are process-wide defaults, so they apply to HttpsURLConnection instances
                // opened after this call, not to ones already created.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(
                        (hostname, session) -> verifyHostname(hostname, session));
            } catch (final KeyManagementException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean verifyHostname(String hostname, SSLSession session) {
        return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
    }

    /**
     * Reached through postHideKeyboard, so the view's window token is read from a posted task
     * rather than during the caller's own step.
     */
    private static void hideKeyboardFor(Context context, View focusedView) {
        InputMethodManager mgr = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    /**
     * Hands the URI to whatever app handles ACTION_VIEW, always typed as video/mp4; setDataAndType
     * replaces the constructor's data with the same parsed URI.
     */
    public static void playVideo(Context context, String uriPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriPath));
        intent.setDataAndType(Uri.parse(uriPath), "video/mp4");
        context.startActivity(intent);
    }

    /**
     * Follows getBaseContext through nested ContextWrapper layers until an Activity appears; null
     * input, or a chain ending in a non-wrapper context, yields null.
     */
    public static Activity getActivity(Context context) {
        if (context == null)
            return null;

        if (context instanceof Activity)
            return (Activity) context;

        if (context instanceof ContextWrapper)
            return getActivity(((ContextWrapper) context).getBaseContext());

        return null;
    }

    /**
     * Unlike getActivity this unwraps only android.view.ContextThemeWrapper, so a plain Activity,
     * or a context inside another ContextWrapper subclass, yields null.
     */
    public static AppCompatActivity getAppCompatActivity(Context context) {
        if (context == null)
            return null;

        if (context instanceof AppCompatActivity)
            return (AppCompatActivity) context;

        if (context instanceof ContextThemeWrapper)
            return getAppCompatActivity(((ContextThemeWrapper) context).getBaseContext());

        return null;
    }

    /**
     * Prefers the AppCompatActivity lookup and falls back to getActivity; on success
     * getAppCompatActivity is evaluated twice.
     */
    public static Window getWindow(Context context) {
        return (getAppCompatActivity(context) != null ?
                getAppCompatActivity(context) :
                getActivity(context)).getWindow();
    }

    /**
     * From Android R the folder sits in the public Movies directory; earlier builds build the same
     * Movies/app-name path by hand from the external storage root. Null means the folder neither
     * existed nor could be created.
     */
    public static File getDownloadDirectory(Context c) {
        final File downloadDirectory;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/" + c.getString(R.string.app_name));
        else
            downloadDirectory = new File(Environment.getExternalStorageDirectory() + "/Movies/" + c.getString(R.string.app_name));

        if (downloadDirectory.exists() || downloadDirectory.mkdirs())
            return downloadDirectory;

        return null;
    }

    /**
     * Progress is kept per name in the "PLAYER_PROGRESS" preferences and reads as 0 when nothing
     * was saved for that name.
     */
    public static Long getPlayerProgress(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences("PLAYER_PROGRESS", Context.MODE_PRIVATE);
        return sp.getLong(name, 0);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Posting defers the hide until the view's queue reaches it, after any work already queued for
     * that view.
     */
    public static void postHideKeyboard(Context context, View anchor) {
        anchor.post(() -> hideKeyboardFor(context, anchor));
    }

    /**
     * Looks the platform dimension up by name; if none exists the identifier is 0 and
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen",
                "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Keeps only ASCII letters, digits, underscore, space, parentheses, apostrophe, exclamation
     * mark, square brackets and hyphen, then trims and caps the result at 127 characters. For
     * example, "My:Clip?.mp4" becomes "MyClipmp4", a name with nothing left becomes "video", and
     * null is returned as null.
     */
    public static String sanitizeFileName(String name) {
        if (name != null) {
            name = name.replaceAll("[^\\w ()'!\\[\\]\\-]", "").trim();
            if (name.length() > 127)
                name = name.substring(0, 127);
            else if (name.equals(""))
                name = "video";
        }
        return name;
    }

    /**
     * Same lookup as getStatusBarHeight, applied to the platform's navigation bar dimension.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen",
                "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Splits the total into whole hours, minutes and seconds and drops leading zero units. For
     * example, 3,725,000 ms gives hr 1, min 62 - 60 = 2 and sec 3725 - 3720 = 5, so "1h 2m 5s";
     * 65,000 ms gives "1m 5s", 5,000 ms gives "5s", and a middle zero stays, as in "1h 0m 5s".
     */
    public static String formatDuration(long millis) {
        final long hr = TimeUnit.MILLISECONDS.toHours(millis);
        final long min = TimeUnit.MILLISECONDS.toMinutes(millis) -
                TimeUnit.HOURS.toMinutes(hr);
        final long sec = TimeUnit.MILLISECONDS.toSeconds(millis) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        return hr > 0 ? hr + "h " + min + "m " + sec + "s" : min > 0 ? min + "m " + sec + "s" : sec + "s";
    }

    /**
     * Package-private so NameInputDialog can use it; does nothing when the input method service or
     * the token is missing.
     */
    static void hideSoftInput(AppCompatActivity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    // Network type: 0 = none, 1 = mobile, 2 = wifi, 3 = vpn or other; true when connected
    public static Boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final int networkType;
        // Transports are tested in the order wifi, cellular, VPN, so only those three count; a
        // network with any other transport alone, such as ethernet, reads as not connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connMgr == null) {
                networkType = 0;
            } else {
                final NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(
                        connMgr.getActiveNetwork());
                if (networkCapabilities == null) {
                    networkType = 0;
                } else {
                    if (networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkType = 2;
                    } else if (networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        networkType = 1;
                    } else if (networkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_VPN)) {
                        networkType = 3;
                    } else {
                        networkType = 0;
                    }
                }
            }
        } else {
            // Before Android M the legacy type of the active NetworkInfo is mapped onto the same
            // codes.
            if (connMgr == null) {
                networkType = 0;
            } else {
                final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo == null) {
                    networkType = 0;
                } else {
                    final int type = networkInfo.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        networkType = 2;
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        networkType = 1;
                    } else if (type == ConnectivityManager.TYPE_VPN) {
                        networkType = 3;
                    } else {
                        networkType = 0;
                    }
                }
            }
        }

        // The code serves only this comparison, so any of 1 to 3 yields true.
        return networkType > 0;
    }

    /**
     * Compares the fully qualified class name with every running service reported,
     * Integer.MAX_VALUE leaving the list uncapped; since Android O that list covers only the
     * caller's own services. Returns false when the manager is unavailable.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                if (serviceClass.getName().equals(service.service.getClassName()))
                    return true;
        }
        return false;
    }

    public static void startDownload(Context context, String link, String name, String type, String size, String page,
                                     boolean chunked, String website) {
        // The stored queue is updated before anything restarts, and the extras below come from the
        // queue's top entry rather than from the arguments.
        final DownloadQueues queues = DownloadQueues.load(context);
        queues.insertToTop(link, name, type, size, page, chunked, website);
        queues.save(context);

        final DownloadVideo video = queues.getTopVideo();

        // Restart the download service with the video now at the top of the queue
        final Intent download_ = MaxApp.getInstance().getDownloadIntent();
        MaxApp.getInstance().stopService(download_);

        // The running download is stopped before the same intent object is refilled and started
        // again.
        DownloadManager.stopDownload();
        download_.putExtra("link", video.link);
        download_.putExtra("name", video.name);
        download_.putExtra("type", video.type);
        download_.putExtra("size", video.size);
        download_.putExtra("page", video.page);
        download_.putExtra("chunked", video.chunked);
        download_.putExtra("website", video.website);
        MaxApp.getInstance().startService(download_);

        // Marks a download as in progress under the key from R.string.emDownload; apply writes the
        // change asynchronously.
        context.getSharedPreferences("downloadInProgress",
                        Context.MODE_PRIVATE)
                .edit().putBoolean(context.getString(R.string.emDownload), true).apply();

        showSnackbar(context, context.getString(R.string.down_start));
    }

    /**
     * Shows a short snackbar on the activity's content view; nothing appears when the context does
     * not lead to an AppCompatActivity.
     */
    public static void showSnackbar(Context context, String msg) {
        if (getAppCompatActivity(context) != null) {
            Snackbar.make(
                            getAppCompatActivity(context).findViewById(android.R.id.content),
                            msg, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Below Android M, true is returned without any runtime check. On M and above, a missing grant
     * fires a runtime request and returns false at once; the answer arrives later through the
     * activity's permission callback, so callers must try again. The context must be an Activity,
     * or the cast fails.
     */
    public static boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }
}
