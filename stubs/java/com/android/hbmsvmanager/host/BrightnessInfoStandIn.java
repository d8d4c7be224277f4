/*
 * Stand-in for the display manager's brightness info on the host, which Robolectric does not
 * model: DisplayManagerGlobal.getBrightnessInfo answers each display with the values the host set,
 * so Display.getBrightnessInfo() returns them; until then brightness 0 of 1, HBM off. Declared
 * in robolectric.properties.
 */
package com.android.hbmsvmanager.host;

import android.hardware.display.BrightnessInfo;
import android.hardware.display.DisplayManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;

import java.util.HashMap;
import java.util.Map;

@Implements(value = DisplayManagerGlobal.class, isInAndroidSdk = false)
public class BrightnessInfoStandIn extends ShadowDisplayManagerGlobal {

    private static final Map<Integer, BrightnessInfo> sBrightnessInfo = new HashMap<>();

    public static synchronized void set(int displayId, float adjustedBrightness, float maximum,
            int highBrightnessMode) {
        sBrightnessInfo.put(displayId, info(adjustedBrightness, maximum, highBrightnessMode));
    }

    private static BrightnessInfo info(float adjustedBrightness, float maximum, int mode) {
        return new BrightnessInfo(adjustedBrightness, adjustedBrightness, 0f, maximum, mode, maximum,
                BrightnessInfo.BRIGHTNESS_MAX_REASON_NONE);
    }

    @Implementation
    protected BrightnessInfo getBrightnessInfo(int displayId) {
        synchronized (BrightnessInfoStandIn.class) {
            return sBrightnessInfo.getOrDefault(displayId,
                    info(0f, 1f, BrightnessInfo.HIGH_BRIGHTNESS_MODE_OFF));
        }
    }

    @Resetter
    public static synchronized void reset() {
        sBrightnessInfo.clear();
        ShadowDisplayManagerGlobal.reset();
    }
}
