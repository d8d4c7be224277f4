/*
 * Builds both managers in onCreate, before the receiver is registered or any start command
 * arrives, then routes each platform callback to one of them: user switches, start commands and
 * dumps go to HbmSvManager, while configuration changes and teardown go to SignalHubManager.
 */
package com.android.hbmsvmanager;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The app's service: creates HbmSvManager and SignalHubManager and connects them to Android.
 */
public class HbmSvService extends Service {

    /**
     * Only the boot receiver sets this to true, so any other start, including a sticky restart,
     * reads false.
     */
    static final String EXTRA_BOOT_COMPLETED = "boot_completed";

    HbmSvManager mHbmSvManager;
    SignalHubManager mSignalHubManager;

    private final BroadcastReceiver mUserSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the user handle extra is passed on as user 0.
            mHbmSvManager.onSwitchUser(intent.getIntExtra(Intent.EXTRA_USER_HANDLE, 0));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHbmSvManager = new HbmSvManager(this);
        mSignalHubManager = new SignalHubManager(this);
        mSignalHubManager.initialize();
        // Registered last because the receiver dereferences mHbmSvManager, which must already
        // exist by then.
        registerReceiver(mUserSwitchReceiver, new IntentFilter(Intent.ACTION_USER_SWITCHED),
                Context.RECEIVER_EXPORTED);
    }

    /**
     * Sticky, so a restart without the boot broadcast (null intent) starts with bootCompleted
     * false and keeps the switch history.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean bootCompleted = intent != null
                && intent.getBooleanExtra(EXTRA_BOOT_COMPLETED, false);
        // The current user is passed on every start command, not just the first.
        mHbmSvManager.onStart(bootCompleted, ActivityManager.getCurrentUser());
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mSignalHubManager.handleConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's initialize call and its receiver registration.
        mSignalHubManager.tearDown();
        unregisterReceiver(mUserSwitchReceiver);
        super.onDestroy();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        mHbmSvManager.dump(fd, pw, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }
}
