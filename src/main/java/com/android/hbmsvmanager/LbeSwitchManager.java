/*
 * Keeps one LbeController per display index and forwards each per-display call to the matching
 * controller. An index with no controller makes the void methods do nothing, getLbeSupported and
 * isLbeEnabled return false, and getHalServicesName return null. dump and onDestroy visit every
 * controller.
 */
package com.android.hbmsvmanager;

import android.content.Context;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Switch manager that controls LBE SV switch state.
 */

final class LbeSwitchManager {

    final HbmSvManager hbmSvManager;

    // Maps display info index to the corresponding LbeController
    private final HashMap<Integer, LbeController> mLbeControllerMap;

    public LbeSwitchManager(HbmSvManager service, Context context) {
        hbmSvManager = service;
        mLbeControllerMap = new HashMap<>();
    }

    public void addLbeController(int index, String halServiceName) {
        // Building a controller fetches its HAL service and queries LBE support. Adding the same
        // index again replaces the earlier controller in the map.
        mLbeControllerMap.put(index, new LbeController(this, index, halServiceName));
    }
    public void startLbeManager(int index) {
        LbeController lbeController = mLbeControllerMap.get(index);
        if (lbeController == null) return;
        lbeController.startLbeManager();
    }

    public void stopLbeManager(int index) {
        LbeController lbeController = mLbeControllerMap.get(index);
        if (lbeController == null) return;
        lbeController.stopLbeManager();
    }

    public boolean getLbeSupported(int index) {
        LbeController lbeController = mLbeControllerMap.get(index);
        if (lbeController == null) return false;
        return lbeController.mLbeSupported;
    }

    public boolean isLbeEnabled(int index) {
        LbeController lbeController = mLbeControllerMap.get(index);
        if (lbeController == null) return false;
        // Reports the controller's lux-range flag, not the state the HAL last accepted.
        return lbeController.mRequestLbe;
    }

    public void updateLbeState(int index, float value) {
        LbeController lbeController = mLbeControllerMap.get(index);
        if (lbeController == null) return;
        lbeController.updateLbeState(value);
    }

    public void updateAmbientLight(int index, float value) {
        LbeController lbeController = mLbeControllerMap.get(index);
        if (lbeController == null) return;
        lbeController.updateAmbientLight(value);
    }

    public String getHalServicesName(int index) {
        LbeController lbeController = mLbeControllerMap.get(index);
        if (lbeController == null) return null;
        return lbeController.mHalServiceName;
    }

    public void dump(final PrintWriter pw) {
        // HashMap iteration order is unspecified, so controllers may print in any index order.
        for (LbeController lbeController : mLbeControllerMap.values()) {
            lbeController.dump(pw);
        }
    }

    public void onDestroy() {
        for (LbeController lbeController : mLbeControllerMap.values()) {
            lbeController.onDestroy();
        }
    }
}
