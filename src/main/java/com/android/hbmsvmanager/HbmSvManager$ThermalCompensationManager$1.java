package com.android.hbmsvmanager;

/**
 * Applies an image index after the debounce window from processImageUpdate has passed. showImage
 * does nothing if that level is already shown.
 */
class HbmSvManager$ThermalCompensationManager$1 implements Runnable {
    final int val$thresholdIdx;
    final HbmSvManager$ThermalCompensationManager thermalCompensationManager;

    HbmSvManager$ThermalCompensationManager$1(HbmSvManager$ThermalCompensationManager thermalCompensationManager, int i) {
        this.thermalCompensationManager = thermalCompensationManager;
        this.val$thresholdIdx = i;
    }

    @Override
    public void run() {
        this.thermalCompensationManager.showImage(this.val$thresholdIdx, false);
    }
}
