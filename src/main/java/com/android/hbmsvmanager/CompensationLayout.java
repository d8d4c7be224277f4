/*
 * Displays a bitmap that is counter-rotated against the default display's rotation, cross-fading
 * between two stacked ImageViews when a new image replaces an old one. presentImage keeps the
 * unrotated original in mSourceBitmap and shows a rotated copy. A replacement fades in on the
 * target view, and the swap listener then moves it into the current view through
 * recycleAndSwapBitmap. mAnimatingStatus, mRotation and mImageRotation are shared with
 * ValidatingPreDrawListener, which re-rotates the image when the display rotates, or defers that
 * while a fade runs. Bitmap and animation changes hold the mCurrentImageView monitor, so
 * onFinishInflate must have run before any image call.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.HardwareBuffer;
import android.hardware.display.DisplayManagerGlobal;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

final class CompensationLayout extends FrameLayout {

    private static final String TAG = "CompensationLayout";

    ImageView mCurrentImageView;
    /**
     * Rotation in degrees that the displayed bitmap was last rendered at; getRotImage writes it
     * and the pre-draw listener compares against it to detect a needed re-rotation.
     */
    float mImageRotation;
    /**
     * Unrotated original of the latest image, null after destroyImage. At rotation 0 the current
     * view shows this very bitmap, which is why the recycle helpers compare against it before
     * freeing anything.
     */
    Bitmap mSourceBitmap;
    private ImageView mTargetImageView;

    private final ColorSpace mColorSpace = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
    private final Animation.AnimationListener destroyImageAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        // Ends the fade-out from destroyImage: hides the layout, then frees the bitmap the current
        // view still shows.
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
            synchronized (CompensationLayout.this.mCurrentImageView) {
                recycleCurrentBitmap();
                mAnimatingStatus = STATUS_NOT_ANIMATING;
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };
    private final long mDuration = 250;
    private final Context mContext;
    int mRotation;
    private final Animation.AnimationListener swapImageAnimationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        // Ends a cross-fade: the current view's faded-out animation is removed, then the target's
        // bitmap, or a freshly rotated source, moves into the current view.
        public void onAnimationEnd(Animation animation) {
            synchronized (CompensationLayout.this.mCurrentImageView) {
                CompensationLayout.this.clearAnimation(CompensationLayout.this.mCurrentImageView);
                CompensationLayout.this.recycleAndSwapBitmap();
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };
    private ValidatingPreDrawListener mValidatingPreDrawListener;
    /**
     * WAITING_FOR_ROTATION is set by the pre-draw listener when the display rotates during a fade,
     * so the swap re-renders the source instead of keeping the target's stale rotation. IN_PROCESS
     * is set only when a fade carries a listener.
     */
    static final int STATUS_ANIMATING_WAITING_FOR_ROTATION = 3;
    static final int STATUS_ANIMATING_IN_PROCESS = 1;
    static final int STATUS_NOT_ANIMATING = 2;
    int mAnimatingStatus = STATUS_NOT_ANIMATING;

    public CompensationLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.mContext = context;
        // Starting rotation; the pre-draw listener keeps it current afterwards.
        mRotation = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY).rotation;
        mValidatingPreDrawListener = new ValidatingPreDrawListener(this, getRootView());
    }

    public CompensationLayout(final Context context) {
        this(context, null);
    }

    public CompensationLayout(final Context context, final AttributeSet set) {
        this(context, set, 0);
    }

    public CompensationLayout(final Context context, final AttributeSet set, final int defStyleAttr) {
        this(context, set, defStyleAttr, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCurrentImageView = findViewById(R.id.compensation_image);
        mTargetImageView = findViewById(R.id.compensation_image_second);
    }

    @Override
    protected void onWindowVisibilityChanged(int aVisibility) {
        Log.d(TAG, "onWindowVisibilityChanged: " + aVisibility);
        super.onWindowVisibilityChanged(aVisibility);
        // The pre-draw listener is attached only while the window is visible, so rotation checks
        // stop while it is hidden.
        if (aVisibility == View.VISIBLE) {
            getRootView().getViewTreeObserver().addOnPreDrawListener(mValidatingPreDrawListener);
        } else {
            getRootView().getViewTreeObserver().removeOnPreDrawListener(mValidatingPreDrawListener);
        }
    }

    public void createImage(final int resId, HardwareBuffer buffer) {
        Bitmap bitmap;
        // A hardware buffer is wrapped and tagged as Display P3; otherwise the resource is decoded
        // at half width and half height, e.g. 1080x2400 becomes 540x1200.
        if (buffer != null) {
            bitmap = Bitmap.wrapHardwareBuffer(buffer, this.mColorSpace);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, options);
        }
        presentImage(bitmap);
    }

    public void createImage(int resId) {
        Bitmap bitmap;
        ImageDecoder.Source source = ImageDecoder.createSource(mContext.getResources(), resId);
        try {
            // Full-size decode; on failure the error is logged and nothing is shown.
            bitmap = ImageDecoder.decodeBitmap(source);
        } catch (IOException e) {
            Log.e(TAG, "createImage: ImageDecoder.decodeBitmap fail");
            return;
        }
        presentImage(bitmap);
    }

    protected void presentImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Captured before the old source is cleared, since it decides between a cross-fade and a
        // plain fade-in.
        boolean isImagePresent = mSourceBitmap != null;
        synchronized (this.mCurrentImageView) {
            float imageRotation = getImageRotation(mRotation);
            // An unfinished fade is settled first so both views are in a consistent state before a
            // new swap starts.
            if (isImagePresent && this.mAnimatingStatus != STATUS_NOT_ANIMATING) {
                cleanOutAnimation();
            }
            // Frees the previous source only if the current view is not displaying it; a displayed
            // source is freed later by recycleCurrentBitmap during the swap, once mSourceBitmap
            // points at the new bitmap.
            recycleSourceBitmap();
            this.mSourceBitmap = bitmap;
            Bitmap image = getRotImage(bitmap, imageRotation);
            Log.d(TAG, "createImage, isImagePresent: " + isImagePresent + ", mSourceBitmap: " + this.mSourceBitmap + ", imageRotation: " + imageRotation);
            if (isImagePresent) {
                // The old image fades out without a listener while the new one fades in on the
                // target; only the fade-in's listener sets IN_PROCESS and later performs the swap.
                startAlphaAnimation(this.mCurrentImageView, false, null);
                this.mTargetImageView.setImageBitmap(image);
                startAlphaAnimation(this.mTargetImageView, true, this.swapImageAnimationListener);
                this.mTargetImageView.setVisibility(View.VISIBLE);
            } else {
                // First image: no cross-fade, so the status stays NOT_ANIMATING and the layout
                // itself is made visible.
                this.mTargetImageView.setVisibility(View.INVISIBLE);
                this.mCurrentImageView.setImageBitmap(image);
                startAlphaAnimation(this.mCurrentImageView, true, null);
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With immediately true, the image is freed at once and the layout's visibility stays as it
     * is. Otherwise the image fades out and the listener hides the layout.
     */
    public void destroyImage(boolean immediately) {
        if (this.mCurrentImageView == null) {
            return;
        }
        synchronized (mCurrentImageView) {
            Log.d(TAG, "DestroyImage");
            cleanOutAnimation();
            recycleSourceBitmap();
            if (immediately) {
                recycleCurrentBitmap();
            } else {
                startAlphaAnimation(this.mCurrentImageView, false, this.destroyImageAnimationListener);
            }
        }
    }

    /**
     * Maps the display rotation to the opposite image rotation so the image keeps its orientation
     * relative to the panel; e.g. ROTATION_90 gives 270 degrees. Any other value throws.
     */
    protected float getImageRotation(int displayRotation) {
        switch (displayRotation) {
            case Surface.ROTATION_0:
                return 0.0f;
            case Surface.ROTATION_90:
                return 270.0f;
            case Surface.ROTATION_180:
                return 180.0f;
            case Surface.ROTATION_270:
                return 90.0f;
            default:
                throw new IllegalArgumentException("Unexpected device rotation: " + displayRotation);
        }
    }

    /**
     * Records the rotation even for 0, where the source itself is returned and no copy is made.
     */
    protected Bitmap getRotImage(Bitmap bitmap, float rotation) {
        this.mImageRotation = rotation;
        if (rotation == 0.0f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    protected Bitmap getViewBitmap(ImageView view) {
        Drawable drawableOfView = view.getDrawable();
        // Only BitmapDrawable contents count; any other drawable reads as no bitmap.
        if (drawableOfView == null || !(drawableOfView instanceof BitmapDrawable)) {
            return null;
        }
        return ((BitmapDrawable) drawableOfView).getBitmap();
    }

    /**
     * Frees the old rotated copy before replacing it; a source shown directly is kept.
     */
    protected void setRotateBitmap(float rotation) {
        recycleCurrentBitmap();
        this.mCurrentImageView.setImageBitmap(getRotImage(this.mSourceBitmap, rotation));
    }

    /**
     * fillAfter keeps the final alpha after the 250 ms fade, so a faded-out view stays invisible
     * until its animation is cleared.
     */
    protected void startAlphaAnimation(ImageView view, boolean in, Animation.AnimationListener animationListener) {
        AlphaAnimation alphaAnimation = in ? new AlphaAnimation(0.0f, 1.0f) : new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(mDuration);
        alphaAnimation.setFillAfter(true);
        if (animationListener != null) {
            alphaAnimation.setAnimationListener(animationListener);
            this.mAnimatingStatus = STATUS_ANIMATING_IN_PROCESS;
        }
        view.startAnimation(alphaAnimation);
    }

    /**
     * Skips a missing bitmap, an already recycled one, or the source, since the source is still
     * needed for later rotations.
     */
    final void recycleCurrentBitmap() {
        Bitmap currentBitmap = getViewBitmap(this.mCurrentImageView);
        if (!(currentBitmap == null || currentBitmap == this.mSourceBitmap || currentBitmap.isRecycled())) {
            Log.d(TAG, " DestroyImage, recycleImage to recycle: " + currentBitmap);
            currentBitmap.recycle();
            this.mCurrentImageView.setImageDrawable(null);
        }
    }

    /**
     * The field is nulled in every case; the bitmap itself is recycled only when the current view
     * is not showing it.
     */
    private void recycleSourceBitmap() {
        if (!(getViewBitmap(this.mCurrentImageView) == this.mSourceBitmap || this.mSourceBitmap == null)) {
            Log.d(TAG, " DestroyImage, mSourceBitmap to recycle: " + this.mSourceBitmap);
            this.mSourceBitmap.recycle();
        }
        this.mSourceBitmap = null;
    }

    final void clearAnimation(ImageView view) {
        if (view.getAnimation() != null) {
            view.getAnimation().setListenerHandler(null);
            view.clearAnimation();
        }
    }

    private void cleanOutAnimation() {
        // Read before clearing, because clearing removes the animation. With no target animation
        // this is true and no swap happens here; only a fade that was queued but not yet started
        // gets its swap done directly, since its listener never ran.
        boolean hasAnimationStarted = hasAnimationStarted(this.mTargetImageView);
        clearAnimation(this.mCurrentImageView);
        clearAnimation(this.mTargetImageView);
        if (!hasAnimationStarted) {
            recycleAndSwapBitmap();
        }
    }

    final void recycleAndSwapBitmap() {
        // Uses mRotation, which the pre-draw listener updates each frame.
        float imageRotation = getImageRotation(this.mRotation);
        recycleCurrentBitmap();
        Bitmap bitmap;
        // Normally the target's bitmap is adopted; if the display rotated during the fade, the
        // source is rotated afresh so the shown image matches the new rotation.
        if (this.mSourceBitmap == null || this.mAnimatingStatus != STATUS_ANIMATING_WAITING_FOR_ROTATION) {
            bitmap = getViewBitmap(this.mTargetImageView);
        } else {
            bitmap = getRotImage(this.mSourceBitmap, imageRotation);
        }
        this.mCurrentImageView.setImageBitmap(bitmap);
        this.mTargetImageView.setVisibility(View.GONE);
        this.mTargetImageView.setImageDrawable(null);
        this.mAnimatingStatus = STATUS_NOT_ANIMATING;
    }

    /**
     * A view with no animation counts as started.
     */
    private boolean hasAnimationStarted(ImageView imageView) {
        if (imageView.getAnimation() != null) {
            return imageView.getAnimation().hasStarted();
        }
        return true;
    }

}
