/*
 * Listener that, when an animation ends, clears the animation on the layout's current image view
 * and then recycles and swaps the layout's bitmap, all while holding that view's lock.
 */
package com.android.hbmsvmanager;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class SwapImageAnimationListener implements AnimationListener {
    final CompensationLayout compensationLayout;

    SwapImageAnimationListener(CompensationLayout layout) {
        compensationLayout = layout;
    }
    @Override
    public void onAnimationEnd(Animation animation) {
        // The destroy listener locks the same field, so while both read the same view object, a
        // swap and a destroy-time recycle can't overlap.
        synchronized (compensationLayout.mCurrentImageView) {
            compensationLayout.clearAnimation(compensationLayout.mCurrentImageView);
            compensationLayout.recycleAndSwapBitmap();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
}
