/*
 * Listener that, when an animation ends, hides the compensation layout, recycles its current
 * bitmap and marks it as not animating.
 */
package com.android.hbmsvmanager;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class DestroyImageAnimationListener implements AnimationListener {
    final CompensationLayout compensationLayout;
    DestroyImageAnimationListener(CompensationLayout layout) {
        compensationLayout = layout;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        compensationLayout.setVisibility(View.GONE);
        // Holding the current image view's lock makes the recycle and the status reset one step
        // for any other code that synchronizes on that same view.
        synchronized (compensationLayout.mCurrentImageView) {
            compensationLayout.recycleCurrentBitmap();
            compensationLayout.mAnimatingStatus = CompensationLayout.STATUS_NOT_ANIMATING;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
}
