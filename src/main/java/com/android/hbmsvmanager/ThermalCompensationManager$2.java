package com.android.hbmsvmanager;

class ThermalCompensationManager$2 implements Runnable {
    final ThermalCompensationManager thermalCompensationManager;

    ThermalCompensationManager$2(ThermalCompensationManager thermalCompensationManager) {
        this.thermalCompensationManager = thermalCompensationManager;
    }

    /**
     * Polling step: reads a fresh temperature, re-checks the table with the last brightness, then
     * reschedules itself every 60 s. stop and changeThermalCompensationStatus cancel it.
     */
    @Override
    public void run() {
        this.thermalCompensationManager.mLastTemperature = this.thermalCompensationManager.hbmSvManager.mSkinThermObserver.getCurrentTemperature();
        this.thermalCompensationManager.checkThermalCompensationTable(this.thermalCompensationManager.mLastBrightness, this.thermalCompensationManager.mLastTemperature);
        this.thermalCompensationManager.mHandler.postDelayed(this.thermalCompensationManager.mGetThermalTempeature, 60000);
    }
}
