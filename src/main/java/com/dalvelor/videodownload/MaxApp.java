/*
 * Keeps process-wide state for the app: a static handle to the running Application, an explicit
 * Intent naming DownloadManager built once in onCreate, and the back handler that ActivityHome
 * registers and calls on back presses.
 */
package com.dalvelor.videodownload;

import android.app.Application;
import android.content.Intent;

import com.dalvelor.videodownload.activitys.ActivityHome;
import com.dalvelor.videodownload.download.DownloadManager;

public class MaxApp extends Application {

    /**
     * Null until onCreate runs; getInstance returns it as is.
     */
    public static MaxApp instance;

    public static MaxApp getInstance() {
        return instance;
    }

    private Intent downloadIntent;
    private ActivityHome.BackHandler backHandler;

    public Intent getDownloadIntent() {
        return downloadIntent;
    }

    public ActivityHome.BackHandler getBackHandler() {
        return backHandler;
    }

    public void setBackHandler(ActivityHome.BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        downloadIntent = new Intent(getApplicationContext(), DownloadManager.class);
    }
}
