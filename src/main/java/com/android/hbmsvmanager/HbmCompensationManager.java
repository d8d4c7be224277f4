/*
 * Shows a full-screen, non-touchable compensation overlay whose image is chosen by where a
 * filtered ambient brightness falls among ascending thresholds. The constructor builds the window,
 * layout and ambient filter only when the threshold, resource-image and calibrated-image arrays
 * have equal, non-zero length. start adds the overlay and tries to load calibrated images into
 * hardware buffers, falling back to resource images on failure; stop cancels pending work, clears
 * the image, removes the window and closes buffers. onAmbientBrightnessChanged feeds the filter,
 * picks a level and allows at most one image change per debounce interval, using handler-posted
 * runnables for the delayed change and for a re-query after 250 ms while the raw value still
 * points at another level.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.android.hbmsvmanager.filter.AmbientFilter;
import com.android.hbmsvmanager.filter.AmbientFilterFactory;

import java.io.PrintWriter;

final class HbmCompensationManager {

    private static final String TAG = "HbmSvManager";

    /**
     * Null when the configuration is unusable; it is then only touched behind isSupported or a
     * null check.
     */
    final AmbientFilter mFilter;
    final HbmSvManager hbmSvManager;
    final Handler mHandler;

    private final CompensationLayout mLayout;
    private WindowManager mWindowManager;
    private final LayoutParams mLayoutParams;

    // Whether to use the calibrated compensation images
    private boolean mUseCalibratedImage = true;

    // Array should be strictly ascending
    private float[] mThresholds = null;
    /**
     * Index of the image on screen; -1 means none. Only showImage changes it.
     */
    private int mThresholdLevel = -1;
    private int[] mCompensationImages = null;
    private String[] mCalibratedCompensationImages = null;
    /**
     * One buffer per threshold, filled by readCalibratedImages during start.
     */
    private HardwareBuffer[] mHardwareBuffer;
    private int mWidthPixels;
    private int mHeightPixels;

    // Whether the compensation overlay is started
    private boolean mEnabled = false;

    // filter for ambient brightness
    float mFilteredBrightness = 0;
    /**
     * Raw, unfiltered input from the last call, replayed by mRequeryFilterRunnable.
     */
    float mLastBrightness = 0;
    private int mAmbientBrightnessChangedDebounceMS = 0;
    /**
     * Earliest elapsedRealtime at which the image may change again without delay; 0 until the
     * first change.
     */
    private long mNextTimeStamp = 0;

    public HbmCompensationManager(HbmSvManager hbmSvManager, Context context, Handler handler) {
        this.hbmSvManager = hbmSvManager;
        Resources res = context.getResources();

        TypedArray thresholds = res.obtainTypedArray(R.array.config_compensation_thresholds);
        TypedArray resourceIds = res.obtainTypedArray(R.array.config_compensation_images);
        TypedArray calibratedImages =
                res.obtainTypedArray(R.array.config_calibrated_compensation_images);
        mAmbientBrightnessChangedDebounceMS = res.getInteger(R.integer.config_ambient_brightness_changed_debounce_ms);
        mHandler = handler;
        // On mismatched lengths all arrays stay null, which the check below turns into an
        // unsupported manager.
        if (thresholds.length() != calibratedImages.length()
                || thresholds.length() != resourceIds.length()) {
            Log.e(TAG, "The configurations of HbmCompensation is wrong.");
            Log.e(TAG, "  Threshold: " + thresholds);
            Log.e(TAG, "  Compensation Images: " + resourceIds);
            Log.e(TAG, "  calibratedCompensation Images: " + calibratedImages);
        } else if (thresholds.length() > 0) {
            mThresholds = new float[thresholds.length()];
            mCompensationImages = new int[thresholds.length()];
            mHardwareBuffer = new HardwareBuffer[thresholds.length()];
            mCalibratedCompensationImages = new String[thresholds.length()];
            mWindowManager = hbmSvManager.mContext.getSystemService(WindowManager.class);
            DisplayMetrics realMetrics = new DisplayMetrics();
            // Real metrics of the default display set the size of every calibrated buffer.
            mWindowManager.getDefaultDisplay().getRealMetrics(realMetrics);
            mWidthPixels = realMetrics.widthPixels;
            mHeightPixels = realMetrics.heightPixels;
            for (int i = 0; i < thresholds.length(); i++) {
                mThresholds[i] = thresholds.getFloat(i, Float.NaN);
                mCalibratedCompensationImages[i] = calibratedImages.getString(i);
                mCompensationImages[i] = resourceIds.getResourceId(i, 0);
            }
        }
        thresholds.recycle();
        resourceIds.recycle();
        calibratedImages.recycle();

        // An empty or mismatched config leaves mThresholds null; then layout, params and filter
        // are null, isSupported is false, and start, stop and brightness updates do nothing.
        if (mThresholds == null || (mCompensationImages == null && mHardwareBuffer == null)) {
            mWindowManager = null;
            mLayoutParams = null;
            mLayout = null;
            mFilter = null;
            return;
        }

        LayoutInflater inflater = hbmSvManager.mContext.getSystemService(LayoutInflater.class);
        mLayout = (CompensationLayout) inflater.inflate(R.layout.compensation_layout, null);
        if (mLayout != null) {
            // The overlay starts hidden until a level is chosen.
            mLayout.setVisibility(View.GONE);
            mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        mLayoutParams  = createFullScreenLayoutParams();

        int mode = res.getInteger(R.integer.config_compensation_filter_horizon);
        // A negative horizon or a NaN intercept falls back to 0 with a warning.
        if (mode < 0) {
            Log.w(TAG, "Wrong configuration of compensation filter horizon.");
            mode = 0;
        }
        float factor = res.getFloat(R.dimen.config_compensation_filter_intercept);
        if (Float.isNaN(factor)) {
            Log.w(TAG, "Wrong configuration of compensation filter intercept.");
            factor = 0f;
        }
        mFilter = AmbientFilterFactory.createAmbientFilter("HbmCompensation", mode, factor);
    }

    /**
     * Builds a translucent overlay window that takes no focus or touches and lays out over the
     * whole screen, display cutouts included.
     */
    private LayoutParams createFullScreenLayoutParams() {
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        layoutParams.privateFlags |= 0x100050;
        layoutParams.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        layoutParams.setTitle("ScreenCompensationOverlay");
        return layoutParams;
    }

    private boolean isSupported() {
        return mWindowManager != null && mLayoutParams != null && mLayout != null;
    }

    public void start() {
        if (isSupported() && !mEnabled) {
            // A failed load switches to resource images for good: the names are dropped and
            // mUseCalibratedImage is cleared, so later starts do not retry.
            if (mUseCalibratedImage &&
                    readCalibratedImages(mCalibratedCompensationImages) != 0) {
                mCalibratedCompensationImages = null;
                mUseCalibratedImage = false;
            }
            mWindowManager.addView(mLayout, mLayoutParams);
            // The layout stays hidden while mThresholdLevel is -1, as it is on first start and
            // after stop.
            if (mThresholdLevel >= 0) {
                mLayout.setVisibility(View.VISIBLE);
            }
            mEnabled = true;
        }
    }

    /**
     * Re-feeds the last raw value so the filter estimate keeps converging even when no new sensor
     * reading arrives.
     */
    Runnable mRequeryFilterRunnable = new Runnable() {
        @Override
        public void run() {
            onAmbientBrightnessChanged(mLastBrightness);
        }
    };

    public void stop() {
        if (isSupported() && mEnabled) {
            mEnabled = false;
            // Pending runnables are removed before the image is cleared, so a delayed showImage
            // cannot run after the window is removed; showImage(-1, true) also resets
            // mThresholdLevel to -1 for the next start.
            if (mRequeryFilterRunnable != null)
                mHandler.removeCallbacks(mRequeryFilterRunnable);
            if (mImageRunnable != null)
                mHandler.removeCallbacks(mImageRunnable);
            showImage(-1, true);
            mLayout.setVisibility(View.GONE);
            mWindowManager.removeView(mLayout);
            // Buffers exist to close only while calibrated images are in use.
            if (mUseCalibratedImage) destroyCalibratedImages();
        }
    }

    public void onAmbientBrightnessChanged(float brightness) {
        if (isSupported() && mEnabled) {
            long now = SystemClock.elapsedRealtime();
            mFilter.addValue(now, brightness);
            mFilteredBrightness = mFilter.getEstimate(now);
            if (mRequeryFilterRunnable != null) {
                mHandler.removeCallbacks(mRequeryFilterRunnable);
            }

            mLastBrightness = brightness;
            processImageUpdate(now, mFilteredBrightness);
            // Tested with the raw value: if it maps to another level than the one shown, the
            // filter has not caught up, so this method runs again after 250 ms and keeps doing so
            // until both agree.
            if (checkPossibleImageStatusChange(mLastBrightness)) {
                mHandler.postDelayed(mRequeryFilterRunnable, 250);
            }
        }
    }

    Runnable mImageRunnable;
    /**
     * Picks the highest index whose threshold is at or below the brightness, or -1 below the first
     * one; with thresholds {10, 100, 1000}, 150 steps from 2 down to level 1 and 5 gives -1.
     */
    void processImageUpdate(long now, float newBrightness) {
        int newThresholdLevel = mThresholds.length - 1;
        while (newThresholdLevel >= 0 && newBrightness < mThresholds[newThresholdLevel]) {
            newThresholdLevel--;
        }
        final int level = newThresholdLevel;

        // A pending delayed image is replaced by this newer level.
        if (mImageRunnable != null) {
            mHandler.removeCallbacks(mImageRunnable);
        }
        long timeFromLastUpdate = mNextTimeStamp - now;
        // Within the debounce window the change is delayed by the time left: debounce 2000 ms and
        // a last change at 10000 give 12000, so a call at 11500 posts after 500 ms.
        if (mNextTimeStamp == 0 || timeFromLastUpdate <= 0) {
            showImage(level, false);
        } else {
            mHandler.postDelayed(mImageRunnable = new Runnable() {
                @Override
                public void run() {
                    showImage(level, false);
                }
            }, timeFromLastUpdate);
        }
    }

    public void dump(PrintWriter pw) {
        pw.println("CompensationManager:");
        pw.println("  mUseCalibratedImage: " + mUseCalibratedImage);
        pw.println("  mFilterBrightness: " + mFilteredBrightness);
        pw.println("  mLastBrightness: " + mLastBrightness);
        if (mFilter != null) {
            mFilter.dump(pw);
        }
    }

    void showImage(int level, boolean removeImmediately) {
        // Asking for the level already shown does nothing and does not restart the debounce
        // window.
        if (isSupported() && mThresholdLevel != level) {
            // Each real change, removal included, opens a new debounce window.
            mNextTimeStamp = SystemClock.elapsedRealtime() + mAmbientBrightnessChangedDebounceMS;
            mThresholdLevel = level;
            // Level -1 removes the image; removeImmediately is true only when called from stop.
            if (level >= 0 && level < mThresholds.length) {
                if (mUseCalibratedImage) {
                    // Buffer index matches threshold index, as both come from the same config
                    // position.
                    mLayout.createImage(0, mHardwareBuffer[level]);
                } else {
                    mLayout.createImage(mCompensationImages[level], null);
                }
            } else {
                mLayout.destroyImage(removeImmediately);
            }
        }
    }

    /**
     * Returns 0 on success, -1 when the display size is unknown, or the first non-zero code from
     * readCompensationImage; on that error buffers 0 through i are closed before returning.
     */
    private int readCalibratedImages(String[] names) {
        int err = 0;
        if (mWidthPixels <= 0 || mHeightPixels <= 0) {
            return -1;
        }
        for (int i = 0; i < names.length; i++) {
            mHardwareBuffer[i] = HardwareBuffer.create(mWidthPixels, mHeightPixels,
                    HardwareBuffer.RGBA_8888, 1,
                    HardwareBuffer.USAGE_CPU_READ_OFTEN
                    | HardwareBuffer.USAGE_CPU_WRITE_RARELY
                    | HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
            err = hbmSvManager.readCompensationImage(mHardwareBuffer[i], names[i]);
            if (0 != err) {
                for (int k = 0; k <= i; k++) {
                    mHardwareBuffer[k].close();
                }
                break;
            }
        }
        return err;
    }

    /**
     * Closes each buffer allocated by readCalibratedImages.
     */
    private void destroyCalibratedImages() {
        for (int i = 0; i < mHardwareBuffer.length; i++) {
            mHardwareBuffer[i].close();
        }
    }

    /**
     * Same level search as processImageUpdate, but only compares the result with the level shown
     * and changes no state.
     */
    boolean checkPossibleImageStatusChange(float newBrightness) {
        int newThresholdLevel = mThresholds.length - 1;
        while (newThresholdLevel >= 0 && newBrightness < mThresholds[newThresholdLevel]) {
            newThresholdLevel--;
        }
        return mThresholdLevel != newThresholdLevel;
    }
}
