/*
 * Coordinates HBM sunlight visibility: it caches tuning values from DeviceConfig, then builds,
 * starts and tears down its observers and sub-managers as one group. All of them share one handler
 * thread. onStart reads the configuration on the caller's thread, then posts the history cleanup
 * and the enable step to that thread. Later configuration changes, user switches and
 * enable/disable therefore run serially on the handler. The sub-manager fields are only non-null
 * between enableHbmSv and disableHbmSv, which is why every use of them is guarded by mHbmSvEnabled
 * or a null check.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.google.hardware.pixel.display.IDisplay;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * HbmSvManager manages HBM Sunlight Visibility and its helpers: the switch
 * manager, brightness compensation, Low Brightness Enhancement (LBE) and
 * thermal compensation, driven by light sensor, settings, display, skin
 * temperature and camera observers.
 */
public class HbmSvManager {

    static final String TAG = "HbmSvManager";

    /**
     * True only on userdebug and eng builds; it gates both the debug logging and all dump output.
     */
    static final boolean DEBUG =
            "userdebug".equals(Build.TYPE) || "eng".equals(Build.TYPE);

    // lux threshold for entering sunlight visibility, from device config
    float mLuxEnter;
    // lux threshold for exiting sunlight visibility, from device config
    float mLuxExit;
    /**
     * Must be at least mHbmSvMaxDurationSeconds, or onDeviceConfigChange rejects new window
     * values.
     */
    int mHbmSvWindowSeconds;
    // Maximum allowed on time from a single activation
    int mHbmSvMaxDurationSeconds;
    /**
     * Must not exceed mHbmSvMaxDurationSeconds; the same check in onDeviceConfigChange enforces
     * this.
     */
    int mHbmSvMinDurationSeconds;
    // Lux threshold for Low Brightness Enhancement(LBE)
    float mLbeLuxSwitchThreshold;
    boolean mThermalCompensationEnabled;

    final int mLbeHorizon = 3000;
    final float mLbeIntercept = 10.0f;
    final float mLbeLuxSwitchThresholdDefault = 1000.0f;

    /* Default values */
    final boolean mHbmSvEnabledDefault = true;
    final boolean mThermalCompensationEnabledDefault = true;
    final float mLuxEnterDefault = 10_000.0f;
    final float mLuxExitDefault = 5_000.0f;

    final float mOutdoorLuxDefault = 10_000.0f;
    /* Time window to track HBM */
    final int mHbmSvWindowSecondsDefault = 30*60; // seconds
    /* Maximum allowed on time from a single activation */
    final int mHbmSvMaxDurationSecondsDefault = 300; // seconds
    final int mHbmSvMinDurationSecondsDefault = 60; // seconds

    // true if hbm sv can be turned on
    private boolean mHbmSvEnabled = true;

    final Context mContext;

    /**
     * A dedicated looper thread, started in the constructor; every component gets mHandler, so
     * their callbacks and this class's posted work run one at a time on it.
     */
    private final HandlerThread mHbmSvThread;
    private final Handler mHandler;
    /**
     * Set once by onStart and never cleared here, so later onStart calls are ignored.
     */
    private boolean mStarted = false;
    private DeviceConfigObserver mDeviceConfigObserver;

    DisplayObserver mDisplayObserver;
    SettingsObserver mSettingsObserver;
    SkinThermObserver mSkinThermObserver;
    CameraObserver mCameraObserver;
    HbmSvSwitchManager mHbmSvSwitchManager;
    LightSensorManager mLightSensorManager;
    HbmCompensationManager mCompensationManager;
    LbeSwitchManager mLbeSwitchManager;
    ThermalCompensationManager mThermalCompensationManager;

    /**
     * Holds -2 until onStart or onSwitchUser stores a real user id.
     */
    int mCurrentUserId = -2;

    public HbmSvManager(Context context) {
        mContext = context;
        mHbmSvThread = new HandlerThread("hbmsv");
        mHbmSvThread.start();
        mHandler = new Handler(mHbmSvThread.getLooper());
    }

    /**
     * The initial values are read synchronously and cached before anything is posted. The history
     * cleanup is posted before enableHbmSv, so it runs first in the handler's queue. The change
     * listener is registered last, so notifications always arrive after the cache is filled.
     */
    public void onStart(boolean bootCompleted, int userId) {
        if (mStarted) return;

        if (DEBUG) {
            Log.d(TAG, "onStart, from boot: " + bootCompleted
              + " user: " + userId);
        }

        mStarted = true;
        mCurrentUserId = userId;

        mDeviceConfigObserver = new DeviceConfigObserver(this, mContext, mHandler);
        mHbmSvEnabled = mDeviceConfigObserver.getHbmSvEnabled();
        mLuxEnter = mDeviceConfigObserver.getHbmSvLuxEnter();
        mLuxExit = mDeviceConfigObserver.getHbmSvLuxExit();
        mHbmSvWindowSeconds = mDeviceConfigObserver.getHbmSvWindowSeconds();
        mHbmSvMaxDurationSeconds = mDeviceConfigObserver.getHbmSvMaxDurationSeconds();
        mHbmSvMinDurationSeconds = mDeviceConfigObserver.getHbmSvMinDurationSeconds();
        mLbeLuxSwitchThreshold = mDeviceConfigObserver.getLbeLuxSwitchThreshold();
        mThermalCompensationEnabled = mDeviceConfigObserver.getThermalCompensation();

        // The switch history file is deleted only on the boot-completed path.
        if (bootCompleted) {
            mHandler.post(() -> {
                clearHbmSvSwitchHistory();
            });
        }
        if (mHbmSvEnabled) {
            mHandler.post(() -> {
                enableHbmSv();
            });
        }
        mDeviceConfigObserver.startObserve();
    }

    /**
     * The work is posted, so it runs after any enable already queued by onStart. When enabled, it
     * rebuilds every component from scratch so that they are recreated with the new user id in
     * place.
     */
    public void onSwitchUser(int userId) {
        mHandler.post(() -> {
            if (DEBUG) {
                Log.d(TAG, "on switch to user " + userId);
            }
            mCurrentUserId = userId;

            if (mHbmSvEnabled && mStarted) {
                disableHbmSv();
                enableHbmSv();
            }
        });
    }

    /**
     * Dump HBM Sunlight Visibility state to dumpsys.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // On user builds nothing is printed. The null checks are needed because components exist
        // only while HBM SV is enabled.
        if (DEBUG) {
            pw.println("HBM Sunlight Visibility:");
            pw.println("  mCurrentUserId: " + mCurrentUserId);
            pw.println("  mLuxEnterDefault: " + mLuxEnterDefault);
            pw.println("  mLuxExitDefault: " + mLuxExitDefault);
            pw.println("  mHbmSvWindowSecondsDefault: " + mHbmSvWindowSecondsDefault);
            pw.println("  mHbmSvMaxDurationSecondsDefault: " + mHbmSvMaxDurationSecondsDefault);
            pw.println("  mHbmSvMinDurationSecondsDefault: " + mHbmSvMinDurationSecondsDefault);
            pw.println("  mLbeLuxSwitchThresholdDefault: " + mLbeLuxSwitchThresholdDefault);

            if (mDeviceConfigObserver != null) {
                mDeviceConfigObserver.dump(pw);
            }
            if (mLightSensorManager != null) {
                mLightSensorManager.dump(pw);
            }
            if (mSettingsObserver != null) {
                mSettingsObserver.dump(pw);
            }
            if (mDisplayObserver != null) {
                mDisplayObserver.dump(pw);
            }
            if (mSkinThermObserver != null) {
                mSkinThermObserver.dump(pw);
            }
            if (mHbmSvSwitchManager != null) {
                mHbmSvSwitchManager.dump(pw);
            }
            if (mCompensationManager != null) {
                mCompensationManager.dump(pw);
            }
            if (mLbeSwitchManager != null) {
                mLbeSwitchManager.dump(pw);
            }
            if (mThermalCompensationManager != null) {
                mThermalCompensationManager.dump(pw);
            }
        }
    }

    /**
     * waitForDeclaredService blocks the calling handler thread until the HAL is available, and the
     * null check covers the case where no service comes back. The returned value can therefore be
     * null and is passed on as is to HbmSvSwitchManager. The death recipient only logs and does
     * not reconnect.
     */
    private IDisplay getHalService() {
        String name = "com.google.hardware.pixel.display.IDisplay/default";
        IBinder displayBinder = ServiceManager.waitForDeclaredService(name);
        if (displayBinder == null) return null;
        IDisplay display = IDisplay.Stub.asInterface(displayBinder);
        try {
            displayBinder.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.d(TAG, "binderDied calling~!");
                }
            }, 0);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to register DeathRecipient for pixel display");
        }
        return display;
    }

    /**
     * Initialize the HBM Sunlight Visibility.
     */
    private void enableHbmSv() {
        // Every component is constructed before any observer starts, because callbacks such as
        // CameraObserver's read sibling fields like mLightSensorManager. The light sensor is
        // started last.
        if (DEBUG) Log.d(TAG, "Enable HbmSv");
        IDisplay display = getHalService();
        mHbmSvSwitchManager = new HbmSvSwitchManager(this, mContext, mHandler, display);
        mCompensationManager = new HbmCompensationManager(this, mContext, mHandler);
        mLbeSwitchManager = new LbeSwitchManager(this, mContext);
        mThermalCompensationManager = new ThermalCompensationManager(this, mContext, mHandler);
        mDisplayObserver = new DisplayObserver(this, mContext, mHandler);
        mLightSensorManager = new LightSensorManager(this, mContext, mHandler);
        mSettingsObserver = new SettingsObserver(this, mContext, mHandler);
        mSkinThermObserver = new SkinThermObserver(this, mContext, mHandler);
        mCameraObserver = new CameraObserver(this, mContext, mHandler);
        mSettingsObserver.startObserve();
        mDisplayObserver.startObserve();
        mSkinThermObserver.startObserve();
        if (mCameraObserver != null) {
            mCameraObserver.startObserve();
        }
        mLightSensorManager.start();
    }

    /**
     * Precondition: enableHbmSv has run, since the components are dereferenced without null
     * checks. Event sources are stopped first, then the sub-managers, then every field is cleared
     * so that dump skips them.
     */
    private void disableHbmSv() {
        if (DEBUG) Log.d(TAG, "disable HbmSv");
        // stop all observers
        mLightSensorManager.stop();
        mSettingsObserver.stopObserve();
        mDisplayObserver.stopObserve();
        mSkinThermObserver.stopObserve();
        if (mCameraObserver != null) {
            mCameraObserver.stopObserve();
        }
        // stop all sub managers
        mHbmSvSwitchManager.onDestroy();
        mCompensationManager.stop();
        mLbeSwitchManager.onDestroy();
        mThermalCompensationManager.stop();
        mSettingsObserver = null;
        mDisplayObserver = null;
        mCameraObserver = null;
        mSkinThermObserver = null;
        mHbmSvSwitchManager = null;
        mLightSensorManager = null;
        mCompensationManager = null;
        mLbeSwitchManager = null;
        mThermalCompensationManager = null;
    }

    /**
     * Runs on the handler thread through DeviceConfigObserver's executor. Each block compares
     * freshly read values with the cache and acts only on a difference. Calls into sub-managers
     * are guarded by mHbmSvEnabled because they are null when disabled.
     */
    final void onDeviceConfigChange() {
        // If the HBM Sunlight Visibility DeviceConfig changes, only stop/start
        // observing when not (or newly) in a disabled state for simplicity.
        boolean enable = mDeviceConfigObserver.getHbmSvEnabled();
        boolean enableThermalCompensation = mDeviceConfigObserver.getThermalCompensation();
        // Toggling is handled before the other blocks, so when HBM SV is newly enabled the
        // components exist for the calls that follow; when it is newly disabled, those calls are
        // skipped.
        if (mHbmSvEnabled != enable) {
            mHbmSvEnabled = enable;
            if (mHbmSvEnabled) {
                enableHbmSv();
            } else {
                disableHbmSv();
            }
        }
        if (mThermalCompensationEnabled != enableThermalCompensation) {
            mThermalCompensationEnabled = enableThermalCompensation;
            if (mHbmSvEnabled) {
                mLightSensorManager.updateThermalCompStatus();
            }
        }

        // If the HBM Sunlight Visibility threshold DeviceConfig values changes,
        // reset the light sensor listener with new parameters.
        float enter = mDeviceConfigObserver.getHbmSvLuxEnter();
        float exit = mDeviceConfigObserver.getHbmSvLuxExit();
        // Either threshold changing counts; for example, enter 10000 to 12000 with exit unchanged
        // at 5000 updates both fields and notifies the light sensor once.
        if (!(mLuxEnter == enter && mLuxExit == exit)) {
            mLuxEnter = enter;
            mLuxExit = exit;
            if (mHbmSvEnabled) {
                mLightSensorManager.onLuxThresholdsChange();
            }
        }

        // If the HBM Sunlight Visibility window parameters DeviceConfig values
        // change, update the tracking window with new parameters.
        int window = mDeviceConfigObserver.getHbmSvWindowSeconds();
        int maxDuration = mDeviceConfigObserver.getHbmSvMaxDurationSeconds();
        int minDuration = mDeviceConfigObserver.getHbmSvMinDurationSeconds();
        if (!(mHbmSvWindowSeconds == window &&
              mHbmSvMaxDurationSeconds == maxDuration &&
              mHbmSvMinDurationSeconds == minDuration)) {
            // Example: window 200, max 300, min 60 fails because 200 < 300. The cached values are
            // then kept, so the next notification compares against them again and logs again.
            if (window < maxDuration || maxDuration < minDuration) {
                Log.e(TAG, "Could not apply window parameters from device config: " +
                        "win " + window + ", max " + maxDuration + ", min " + minDuration);
            } else {
                mHbmSvWindowSeconds = window;
                mHbmSvMaxDurationSeconds = maxDuration;
                mHbmSvMinDurationSeconds = minDuration;
                if (mHbmSvEnabled) {
                    mHbmSvSwitchManager.onWindowParamsChange();
                }
            }
        }
        // If the LBE threshold changes, reset the LBE listener with the newly
        // read value
        float lbeLuxSwitchThreshold = mDeviceConfigObserver.getLbeLuxSwitchThreshold();
        // This is an exact float comparison; any change in the read value resets the LBE listener.
        if (mLbeLuxSwitchThreshold != lbeLuxSwitchThreshold) {
            mLbeLuxSwitchThreshold = lbeLuxSwitchThreshold;
            if (mHbmSvEnabled) {
                mLightSensorManager.onLbeLuxThresholdsChange();
            }
        }
    }

    final File getHistoryFile() {
        // Lives in the app's private files directory, so it is per user or profile of that
        // context.
        return new File(mContext.getFilesDir(), "hbm_sv_switch_events");
    }

    private void clearHbmSvSwitchHistory() {
        // The boolean result of delete() is ignored; a missing file is not an error.
        getHistoryFile().delete();
    }

    /**
     * Implemented in the native library loaded by the static initializer below.
     */
    final native int readCompensationImage(HardwareBuffer buffer, String displayModel);

    static {
        // Loaded when the class is initialized; if the library cannot be found, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("hbmsvmanager_jni");
    }

}
