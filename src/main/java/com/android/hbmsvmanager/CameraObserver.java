/*
 * Tracks whether a camera is open by registering a CameraManager availability callback. Each open
 * or close event stores the new state in a flag and passes it straight on to the manager's light
 * sensor manager. Events are delivered on the supplied handler, and only between startObserve and
 * stopObserve.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

 final class CameraObserver {

    final HbmSvManager manager;
    private final CameraManager mCameraManager;
    private final Handler mHandler;
    boolean mEnabled;
    private final CameraManager.AvailabilityCallback mCameraCallback;

    CameraObserver(HbmSvManager hbmSvManager,
      Context context, Handler handler) {
        manager = hbmSvManager;
        mEnabled = false;
        mCameraCallback = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraOpened(String cameraId, String packageName) {
                mEnabled = true;
                // mLightSensorManager is read when the event fires, not captured at construction.
                // It must be set while the callback is registered; enableHbmSv creates it before
                // startObserve, and disableHbmSv stops this observer before clearing it.
                manager.mLightSensorManager.onCameraOn(mEnabled);
            }

            @Override
            public void onCameraClosed(String cameraId) {
                mEnabled = false;
                manager.mLightSensorManager.onCameraOn(mEnabled);
            }
        };
        mCameraManager = context.getSystemService(CameraManager.class);
        mHandler = handler;
    }

    public void startObserve() {
        mCameraManager.registerAvailabilityCallback(mCameraCallback, mHandler);
    }

    public void stopObserve() {
        mCameraManager.unregisterAvailabilityCallback(mCameraCallback);
    }

    public boolean isCameraOn() {
        return mEnabled;
    }
}
