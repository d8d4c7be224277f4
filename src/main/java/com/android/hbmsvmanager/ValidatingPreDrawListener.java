/*
 * Before each frame of the layout's view tree, reads the default display's rotation, stores it in
 * the layout's mRotation and, if the image's rotation no longer matches, either re-rotates the
 * bitmap at once or marks the pending swap to do it.
 */
package com.android.hbmsvmanager;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.View;
import android.view.ViewTreeObserver;

class ValidatingPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final CompensationLayout compensationLayout;
    private final View mView;

    public ValidatingPreDrawListener(CompensationLayout layout, View view) {
        compensationLayout = layout;
        mView = view;
    }

    @Override
    public boolean onPreDraw() {
        DisplayInfo displayInfo = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        float imageRotation = compensationLayout.getImageRotation(displayInfo.rotation);
        // Updated before the comparison so a later swap uses the newest rotation even when this
        // frame changes nothing.
        compensationLayout.mRotation = displayInfo.rotation;
        if (imageRotation == compensationLayout.mImageRotation) {
            return true;
        }
        // While an animation runs, defer the rotation until the swap finishes
        if (compensationLayout.mAnimatingStatus != CompensationLayout.STATUS_NOT_ANIMATING) {
            compensationLayout.mAnimatingStatus = CompensationLayout.STATUS_ANIMATING_WAITING_FOR_ROTATION;
            return true;
        } else if (compensationLayout.mSourceBitmap == null) {
            return true;
        } else {
            // Returning false cancels this draw pass so the frame is redrawn with the rotated
            // bitmap.
            compensationLayout.setRotateBitmap(imageRotation);
            return false;
        }
    }
}
