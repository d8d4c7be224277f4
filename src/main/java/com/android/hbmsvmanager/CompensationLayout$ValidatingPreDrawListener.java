/*
 * Watches each pre-draw pass of a view and compares the image rotation implied by the default
 * display's current rotation with the one already applied. If they differ, it rotates the layout's
 * bitmap and cancels that pass. While an animation runs, it only marks the rotation as pending.
 */
package com.android.hbmsvmanager;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.View;
import android.view.ViewTreeObserver;

class CompensationLayout$ValidatingPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final CompensationLayout compensationLayout;
    private final View mView;
    public CompensationLayout$ValidatingPreDrawListener(CompensationLayout layout, View view) {
        super();
        compensationLayout = layout;
        mView = view;
    }
    
    /**
     * Returns true to let this drawing pass go ahead; it returns false only after setRotateBitmap
     * has run, which cancels the pass so the next one draws the rotated bitmap.
     */
    public boolean onPreDraw() {
        boolean flag;
        DisplayInfo display;
        float imageRotation;
        display = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        imageRotation = compensationLayout.getImageRotation(display.rotation);
        // mRotation is updated on every pass, even when the image rotation has not changed.
        compensationLayout.mRotation = display.rotation;
        flag = true;
        if (imageRotation != compensationLayout.mImageRotation) {
            // Rotate the bitmap only once no animation runs; otherwise mark it for later
            if (compensationLayout.mAnimatingStatus != CompensationLayout.STATUS_NOT_ANIMATING) {
        	compensationLayout.mAnimatingStatus = CompensationLayout.STATUS_ANIMATING_WAITING_FOR_ROTATION;
            return flag;
            }
            // With no source bitmap there is nothing to rotate, so the pass draws as is and the
            // comparison runs again on the next pass.
            if (compensationLayout.mSourceBitmap == null)
    	return flag;
            compensationLayout.setRotateBitmap(imageRotation);
            flag = false;
        }
        return flag;
    }
}
