/*
 * Listens for changes to the global low power setting and the per-user brightness mode and
 * brightness settings, and passes each change to HbmSvManager's light sensor manager and switch
 * manager. startObserve and stopObserve are guarded by mStarted, so repeated calls do nothing
 * extra and the three registrations are added or removed together. Registration binds to
 * hbmSvManager.mCurrentUserId as it is when startObserve runs, so a user switch takes effect only
 * after a stop and a new start. onChange acts only on the low power and brightness mode URIs, and
 * both getters read the current setting value on each call.
 */
package com.android.hbmsvmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import java.io.PrintWriter;

final class SettingsObserver extends ContentObserver {
    final HbmSvManager hbmSvManager;
    private final Context mContext;
    private boolean mStarted;

    private final Uri mLowPowerModeSetting = Settings.Global.getUriFor(Settings.Global.LOW_POWER_MODE);
    private final Uri mScreenBrightnessModeSetting = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
    private final Uri mScreenBrightnessSetting = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);

    SettingsObserver(HbmSvManager hbmSvManager, Context context, Handler handler) {
        super(handler);
        this.hbmSvManager = hbmSvManager;
        mContext = context;
    }

    public void startObserve() {
        if (mStarted) {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        // Passing false for notifyForDescendants means only this exact URI triggers onChange;
        // callbacks arrive on the handler given to the constructor.
        resolver.registerContentObserver(mLowPowerModeSetting, false, this, hbmSvManager.mCurrentUserId);
        resolver.registerContentObserver(mScreenBrightnessModeSetting, false, this, hbmSvManager.mCurrentUserId);
        resolver.registerContentObserver(mScreenBrightnessSetting, false, this, hbmSvManager.mCurrentUserId);
        mStarted = true;
    }

    public void stopObserve() {
        if (!mStarted) {
            return;
        }
        // A single unregister call removes all three registrations, because they share this
        // observer instance.
        mContext.getContentResolver().unregisterContentObserver(this);
        mStarted = false;
    }

    public boolean isAdaptiveBrightness() {
        // An unset mode reads as 0 (manual), so adaptive brightness counts as on only for the
        // automatic mode.
        return Settings.System.getIntForUser(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0, hbmSvManager.mCurrentUserId) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public boolean isLowPowerMode() {
        // No user ID is passed because low power mode is a global setting; an unset value reads as
        // 0 and counts as off, and any nonzero value counts as on.
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.LOW_POWER_MODE, 0) != 0;
    }

    public void dump(PrintWriter printWriter) {
        printWriter.println("  SettingsObserver:");
        printWriter.println("    mStarted: " + mStarted);
        printWriter.println("    LowPowerMode: " + isLowPowerMode());
        printWriter.println("    AdaptiveBrightness: " + isAdaptiveBrightness());
    }

    @Override
    public void onChange(boolean selfChange, Uri uri, int userId) {
        // The userId argument is never consulted: only the URI picks the branch, and a null URI
        // matches neither branch.
        if (mLowPowerModeSetting.equals(uri)) {
            boolean isLowPowerModeOn = isLowPowerMode();
            hbmSvManager.mLightSensorManager.onLowPowerModeChange(isLowPowerModeOn);
            // Requests OFF while low power mode is on and ANY when it is off.
            hbmSvManager.mHbmSvSwitchManager.request(HbmSvSwitchManager.LOW_POWER, isLowPowerModeOn ? HbmSvSwitchManager.OFF : HbmSvSwitchManager.ANY);
        } else if (mScreenBrightnessModeSetting.equals(uri)) {
            boolean isAdaptiveBrightnessOn = isAdaptiveBrightness();
            hbmSvManager.mLightSensorManager.onAdaptiveBrightnessState(isAdaptiveBrightnessOn);
            // This is inverted: it requests OFF when adaptive brightness is off.
            hbmSvManager.mHbmSvSwitchManager.request(HbmSvSwitchManager.ADAPTIVE_BRIGHTNESS, !isAdaptiveBrightnessOn ? HbmSvSwitchManager.OFF : HbmSvSwitchManager.ANY);
        }
    }
}
