package com.android.hbmsvmanager;

/**
 * Applies an image index after the debounce window from processImageUpdate has passed. showImage
 * does nothing if that level is already shown.
 */
class ThermalCompensationManager$1 implements Runnable {
    final int val$thresholdIdx;
    final ThermalCompensationManager thermalCompensationManager;

    ThermalCompensationManager$1(ThermalCompensationManager thermalCompensationManager, int i) {
        this.thermalCompensationManager = thermalCompensationManager;
        this.val$thresholdIdx = i;
    }

    @Override
    public void run() {
        this.thermalCompensationManager.showImage(this.val$thresholdIdx, false);
    }
}
