package com.android.hbmsvmanager;

import android.hardware.display.DisplayManagerGlobal;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Pre-draw hook that keeps the compensation bitmap in step with the rotation of display 0.
 */
class CompensationLayout$ValidatingPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final CompensationLayout this$0;
    private final View mView;
    public CompensationLayout$ValidatingPreDrawListener(CompensationLayout compensationlayout, View view) {
        super();
        this$0 = compensationlayout;
        mView = view;
    }
    
    public boolean onPreDraw() {
        boolean flag;
        DisplayInfo display;
        float imageRotation;
        display = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        imageRotation = this$0.getImageRotation(display.rotation);
        // mRotation is refreshed on every pass, even when the bitmap rotation is deferred.
        this$0.mRotation = display.rotation;
        flag = true;
        if (imageRotation != this$0.mImageRotation) {
            // Rotate the bitmap only once no animation runs; otherwise mark it for later
            if (this$0.mAnimatingStatus != CompensationLayout.STATUS_NOT_ANIMATING) {
        	// The frame still draws unchanged, and the comparison repeats on the next pre-draw.
        	this$0.mAnimatingStatus = CompensationLayout.STATUS_ANIMATING_WAITING_FOR_ROTATION;
            return flag;
            }
            if (this$0.mSourceBitmap == null)
    	return flag;
            this$0.setRotateBitmap(imageRotation);
            // Returning false cancels this draw pass so the next one shows the rotated bitmap.
            flag = false;
        }
        return flag;
    }
}
