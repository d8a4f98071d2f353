/*
 * Hosts the home screen along with the app-wide ad and update checks. onCreate starts the AppLovin
 * SDK, whose ready callback loads an interstitial. It shows the home fragment only when the Play
 * Store or the feedback package installed the app, and a non-cancelable install dialog otherwise.
 * It also starts a background update check and counts launches in preferences. The update check
 * posts its dialog to the main thread, and back presses go to the handler registered in MaxApp.
 * Failed ad loads retry with exponential backoff, and hidden or failed displays load the next ad.
 */
package com.dalvelor.videodownload.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.dalvelor.videodownload.MaxApp;
import com.dalvelor.videodownload.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import ui.FacebookFragment;

import net.HttpHelper;

public class ActivityHome extends AppCompatActivity implements MaxAdListener {

    private Fragment homeFragment = null;
    /**
     * Starts true and is cleared on the first check, so fetchUpdateInfo does its network fetch at
     * most once per activity instance.
     */
    private boolean updateChecked = true;
    private MaxInterstitialAd interstitialAd;
    /**
     * Consecutive ad-load failures; it sets the backoff delay and resets to 0 on a successful
     * load.
     */
    private int retryCount;

    private void startUpdateCheck() {
        // Runs on a new thread so the network fetch stays off the main thread.
        new Thread(this::fetchUpdateInfo).start();
    }

    private void loadInterstitial() {
        interstitialAd = new MaxInterstitialAd("YOUR_AD_UNIT_ID", this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    private void showHomeFragment() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.side));
        }
        homeFragment = new FacebookFragment();
        commitHomeFragment();
    }

    private void commitHomeFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.home_content, homeFragment, "HOME")
                .commit();
    }

    private void openStore(String url) {
        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
        storeIntent.setData(Uri.parse(url));
        // A chooser titled "Google Play" lets the user pick the app that opens the URL.
        startActivity(Intent.createChooser(storeIntent, "Google Play"));
    }

    private void onUpdateAvailable(String url) {
        showUpdateDialog(url);
    }

    /**
     * Expects JSON with a string "url" and an int "versionCode"; a null response does nothing.
     */
    private void fetchUpdateInfo() {
        if (updateChecked) {
            updateChecked = false;
            try {
                String json = HttpHelper.fetch("https://updates.example/play/main/xv.json");
                if (json != null) {
                    JSONObject updateObj = new JSONObject(json);
                    String updateUrl = updateObj.getString("url");
                    int latestVersion = updateObj.getInt("versionCode");
                    // Compared against the installed versionCode, so only a newer version shows
                    // the dialog. Missing keys throw JSONException, which is swallowed, so no
                    // dialog appears.
                    if (latestVersion > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                        // The dialog has to be built on the main thread, so the result is posted
                        // to the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> onUpdateAvailable(updateUrl));
                    }
                }
            } catch (JSONException | PackageManager.NameNotFoundException e) {
            }
        }
    }

    private void reloadInterstitial() {
        interstitialAd.loadAd();
    }

    /**
     * Interstitial loading waits for SDK initialization to finish.
     */
    private void onSdkInitialized(AppLovinSdkConfiguration config) {
        loadInterstitial();
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    private void onStoreButtonClick(DialogInterface dialog, int which) {
        openStore("https://play.google.com/store/apps/details?id=com.dalvelor.videodownload");
        // The click dismissed the dialog, so it is shown again and the install prompt is still up
        // after returning from the store.
        showInstallDialog();
    }

    private void onUpdateButtonClick(String url, DialogInterface dialog, int which) {
        // Re-shows the non-cancelable dialog before opening the store, since the click dismissed
        // it.
        showUpdateDialog(url);
        openStore(url);
    }

    private void showInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Erro");
        builder.setCancelable(false)
                .setMessage("Install the application by Google Play!")
                .setPositiveButton(getString(R.string.sair_app), this::exitApp)
                .setNegativeButton("Google Play", this::onStoreButtonClick);
        builder.create().show();
    }

    private void showUpdateDialog(String url) {
        // The update result can arrive after the activity is finishing or destroyed, and no dialog
        // is shown then.
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.android_auto_update_dialog_title));
            builder.setCancelable(false)
                    .setPositiveButton(getString(R.string.go_to_page), (dialog, which) -> onUpdateButtonClick(url, dialog, which));
            builder.create().show();
        }
    }

    private boolean isInstalledFromPlayStore() {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        // A null installer fails the check, as does any package outside the two listed.
        return installer != null && validInstallers.contains(installer);
    }

    @Override
    public void onBackPressed() {
        // With no handler registered, back does nothing, because the default behavior is never
        // called.
        if (MaxApp.getInstance().getBackHandler() != null) {
            MaxApp.getInstance().getBackHandler().handleBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLovinSdk.getInstance(this).setMediationProvider("max");
        AppLovinSdk.initializeSdk(this, this::onSdkInitialized);

        setContentView(R.layout.home);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.side));
        }
        setSupportActionBar(findViewById(R.id.toolbar));
        if (isInstalledFromPlayStore()) {
            showHomeFragment();
        } else {
            showInstallDialog();
        }
        startUpdateCheck();

        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Launch counter: launches one to three raise it from 0 to 3. The fourth launch sees 3,
        // writes 4 and opens the store page. From then on it stays at 4 and nothing happens.
        if (prefs.getInt("start", 0) == 3) {
            prefs.edit().putInt("start", 4).apply();
            Toast.makeText(this, "Help :)", Toast.LENGTH_SHORT).show();
            openStore("https://play.google.com/store/apps/details?id=com.dalvelor.videodownload");
        } else if (prefs.getInt("start", 0) < 4) {
            int count = prefs.getInt("start", 0);
            prefs.edit().putInt("start", count + 1).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the handler in MaxApp, replacing any earlier one; onBackPressed reads it from there.
     */
    public void registerBackHandler(ActivityHome.BackHandler handler) {
        MaxApp.getInstance().setBackHandler(handler);
    }

    public interface BackHandler {
        void handleBack();
    }

    public void showInterstitialIfReady() {
        // Does nothing before the SDK callback has created interstitialAd or while no ad has
        // loaded.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd();
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        // A failed display loads a fresh ad so one is ready for the next showInterstitialIfReady
        // call.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // A shown ad is used up once hidden, so the next one starts loading at once.
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        retryCount++;
        // The delay doubles per failure and is capped at 64 s: 2 s, 4 s, 8 s, 16 s, 32 s, and 64 s
        // from the sixth failure on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
        new Handler().postDelayed(this::reloadInterstitial, delayMillis);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Success resets the backoff, so the next failure waits 2 s again.
        retryCount = 0;
    }
}
