/*
 * Shows a full-screen overlay whose compensation image is chosen from the filtered ambient
 * brightness. The constructor reads three resource arrays (thresholds, image resource ids and
 * calibrated image paths), along with filter and debounce settings. If the arrays differ in length
 * or are empty, the window manager, layout, params and filter stay null, and start, stop and
 * onAmbientBrightnessChanged then return early. start adds the overlay window and loads calibrated
 * images into hardware buffers when it can. Each brightness sample is fed to the filter, mapped to
 * a threshold level and shown, with switches held back until a debounce interval after the
 * previous switch. stop cancels pending work, removes the image and window, and frees the buffers.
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

import com.android.hbmsvmanager.filter.AmbientFilter;
import com.android.hbmsvmanager.filter.AmbientFilterFactory;

import java.io.PrintWriter;

final class HbmSvManager$HbmCompensationManager {

        private static final String TAG = "HbmSvManager";

        final HbmSvManager mManager;
        Handler mHandler;
        private final CompensationLayout mLayout;
        private WindowManager mWindowManager;
        private final WindowManager.LayoutParams mLayoutParams;

        /**
         * The level lookup scans these from the end and stops at the first index whose threshold
         * the brightness reaches.
         */
        private float[] mThresholds = null;
        private int[] mCompensationImages = null;
        private HardwareBuffer[] mHardwareBuffer;
        private String[] mCalibratedCompensationImages = null;
        /**
         * Starts true; start clears it permanently if the calibrated images fail to load, after
         * which images from resource ids are used.
         */
        private boolean mUseCalibratedImage = true;
        private int mHeightPixels;
        private int mWidthPixels;

        /**
         * -1 means no image is shown; showImage compares against this to skip redrawing the same
         * level.
         */
        private int mThresholdLevel = -1;
        private boolean mEnabled = false;

        final AmbientFilter mFilter;
        float mFilteredBrightness = 0.0f;
        float mLastBrightness = 0;
        private int mAmbientBrightnessChangedDebounceMS = 0;
        /**
         * Earliest elapsed-realtime millisecond at which a new level may be shown; 0 means no
         * switch has happened yet, so the first update applies at once.
         */
        private long mNextTimeStamp = 0;

        private Runnable mImageRunnable;
        /**
         * Re-samples the filter every 250 ms while the latest raw brightness still maps to a level
         * other than the one shown, so the image follows the filter as it catches up.
         */
        Runnable mRequeryFilterRunnable = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                mFilteredBrightness = mFilter.getEstimate(now);

                processImageUpdate(now, mFilteredBrightness);
                // Compares the raw last brightness, not the filtered estimate, so requerying
                // continues while the estimate lags behind.
                if (checkPossibleImageStatusChange(mLastBrightness)) {
                    mHandler.postDelayed(mRequeryFilterRunnable, 250L);
                }
            }
        };

        public HbmSvManager$HbmCompensationManager(HbmSvManager manager, Context context,
                Handler handler) {
            mManager = manager;
            Resources res = context.getResources();
            TypedArray thresholdArray =
                    res.obtainTypedArray(R.array.config_compensation_thresholds);
            TypedArray imageArray =
                    res.obtainTypedArray(R.array.config_compensation_images);
            TypedArray calibratedCompensationImages =
                    res.obtainTypedArray(R.array.config_calibrated_compensation_images);

            mAmbientBrightnessChangedDebounceMS = res.getInteger(
                    R.integer.config_ambient_brightness_changed_debounce_ms);
            mHandler = handler;
            // All three arrays must have the same length, because index i of each describes the
            // same level.
            if ((thresholdArray.length() != calibratedCompensationImages.length())
                    || (thresholdArray.length() != imageArray.length())) {
                Log.e(TAG, "The configurations of HbmCompensation is wrong.");
                Log.e(TAG, "  Threshold: " + thresholdArray);
                Log.e(TAG, "  Compensation Images: " + imageArray);
                Log.e(TAG, "  calibratedCompensation Images: " + calibratedCompensationImages);
            } else if (thresholdArray.length() > 0) {
                mThresholds = new float[thresholdArray.length()];
                mCompensationImages = new int[thresholdArray.length()];
                mHardwareBuffer = new HardwareBuffer[thresholdArray.length()];
                mCalibratedCompensationImages = new String[thresholdArray.length()];
                mWindowManager = mManager.mContext.getSystemService(WindowManager.class);
                DisplayMetrics metrics = new DisplayMetrics();
                // The default display's real size becomes the size of each calibrated hardware
                // buffer.
                mWindowManager.getDefaultDisplay().getRealMetrics(metrics);
                mWidthPixels = metrics.widthPixels;
                mHeightPixels = metrics.heightPixels;

                for (int i = 0; i < thresholdArray.length(); i++) {
                    // A missing threshold is stored as NaN; because brightness < NaN is always
                    // false, the level scan stops at such an index.
                    mThresholds[i] = thresholdArray.getFloat(i, Float.NaN);
                    mCalibratedCompensationImages[i] = calibratedCompensationImages.getString(i);
                    mCompensationImages[i] =
                            imageArray.getResourceId(i, 0);
                }
            }
            // The typed arrays are recycled on every path, including the misconfigured one.
            thresholdArray.recycle();
            imageArray.recycle();
            calibratedCompensationImages.recycle();

            if (mThresholds == null
                    || mCompensationImages == null && mHardwareBuffer == null) {
                mWindowManager = null;
                mLayoutParams = null;
                mLayout = null;
                mFilter = null;
                return;
            }

            mLayout = (CompensationLayout) mManager.mContext.getSystemService(LayoutInflater.class)
                    .inflate(R.layout.compensation_layout, null);
            if (mLayout != null) {
                // Kept GONE until start finds a level already chosen.
                mLayout.setVisibility(View.GONE);
                mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
            mLayoutParams = createFullScreenLayoutParams();

            int horizon = res.getInteger(
                    R.integer.config_compensation_filter_horizon);
            // A negative horizon is clamped to 0 rather than passed to the filter.
            if (horizon < 0) {
                Log.w(TAG, "Wrong configuration of compensation filter horizon.");
                horizon = 0;
            }
            float weight = res.getFloat(
                    R.dimen.config_compensation_filter_intercept);
            if (Float.isNaN(weight)) {
                Log.w(TAG, "Wrong configuration of compensation filter intercept.");
                weight = 0.0f;
            }
            mFilter = AmbientFilterFactory.createAmbientFilter("HbmCompensation", horizon, weight);
        }

        /**
         * The overlay takes no touch or focus, so input reaches the windows beneath it, and it
         * extends into the display cutout.
         */
        private WindowManager.LayoutParams createFullScreenLayoutParams() {
            final WindowManager.LayoutParams lp =
                    new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_NAVIGATION_BAR_PANEL,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);

            // Private window flags of the overlay
            lp.privateFlags |= 0x100050;
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            lp.setTitle("ScreenCompensationOverlay");
            return lp;
        }

        private boolean isSupported() {
            return (mWindowManager == null || mLayoutParams == null
                    || mLayout == null) ? false : true;
        }

        public void start() {
            if (!isSupported() || mEnabled) {
                return;
            }

            // On failure the path list is dropped, so later starts go straight to resource images.
            if (mUseCalibratedImage) {
                int res = readCalibratedImages(mCalibratedCompensationImages);
                if (res != 0) {
                    mCalibratedCompensationImages = null;
                    mUseCalibratedImage = false;
                }
            }

            mWindowManager.addView(mLayout, mLayoutParams);

            // The layout becomes visible right away only if a level was already chosen.
            if (mThresholdLevel >= 0) {
                mLayout.setVisibility(View.VISIBLE);
            }
            mEnabled = true;
        }

        public void stop() {
            if (!isSupported() || !mEnabled) {
                return;
            }
            mEnabled = false;
            // Pending runnables are cancelled first so that a queued image cannot reappear after
            // teardown.
            if (mRequeryFilterRunnable != null) {
                mHandler.removeCallbacks(mRequeryFilterRunnable);
            }
            if (mImageRunnable != null) {
                mHandler.removeCallbacks(mImageRunnable);
            }
            // Destroys the image in turn-off mode and resets the level to -1, so the next start
            // begins with no image shown.
            showImage(-1, true);
            mLayout.setVisibility(View.GONE);
            mWindowManager.removeView(mLayout);
            if (mUseCalibratedImage) {
                destroyCalibratedImages();
            }
        }

        public void onAmbientBrightnessChanged(float brightness) {
            if (!isSupported() || !mEnabled) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Sample times use elapsedRealtime so the filter's time base does not jump with
            // wall-clock changes.
            mFilter.addValue(now, brightness);

            mFilteredBrightness = mFilter.getEstimate(now);

            // Removes any queued requery so at most one stays pending after this sample.
            if (mRequeryFilterRunnable != null) {
                mHandler.removeCallbacks(mRequeryFilterRunnable);
            }
            mLastBrightness = brightness;
            processImageUpdate(now, mFilteredBrightness);
            if (checkPossibleImageStatusChange(mLastBrightness)) {
                mHandler.postDelayed(mRequeryFilterRunnable, 250L);
            }
        }

        /**
         * Example: with thresholds {100, 1000, 5000} and brightness 1200, the scan fails 1200 <
         * 5000 at index 2 and stops at index 1; a brightness of 50 ends at -1, which hides the
         * image.
         */
        final void processImageUpdate(long now, float brightness) {
            int i;
            for (i = mThresholds.length - 1;
                 i >= 0 && brightness < mThresholds[i];
                 i--) {
            }
            // Only the most recently computed level stays pending.
            if (mImageRunnable != null) {
                mHandler.removeCallbacks(mImageRunnable);
            }
            long d = mNextTimeStamp - now;
            // Example: with a 2000 ms debounce and the last switch at t = 10000, an update at t =
            // 10500 is posted with a 1500 ms delay.
            if (mNextTimeStamp == 0 || d <= 0) {
                showImage(i, false);
                return;
            }
            final int level = i;
            mImageRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showImage(level, false);
                    }
                };
            mHandler.postDelayed(mImageRunnable, d);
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

        final void showImage(int level, boolean isTurnOff) {
            // Returning on an unchanged level also leaves the debounce timestamp untouched, so
            // only real switches restart the interval.
            if (!isSupported() || (mThresholdLevel == level)) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            mNextTimeStamp = now + mAmbientBrightnessChangedDebounceMS;
            mThresholdLevel = level;
            // Any out-of-range level, including -1, removes the image instead of drawing one.
            if (level < 0 || level >= mThresholds.length) {
                mLayout.destroyImage(isTurnOff);
            } else if (mUseCalibratedImage) {
                // Calibrated mode draws from the loaded buffer and passes 0 in place of a resource
                // id.
                mLayout.createImage(0 , mHardwareBuffer[level]);
            } else {
                mLayout.createImage(mCompensationImages[level], null);
            }
        }

        /**
         * Returns 0 on success, -1 when the display size is unknown, and otherwise the first
         * nonzero result of readCompensationImage.
         */
        private int readCalibratedImages(String[] imagePathStrings) {
            int res = 0;
            if (mWidthPixels <= 0 || mHeightPixels <= 0) {
                return -1;
            }
            int i;
            for (i = 0; i < imagePathStrings.length; i++) {
                mHardwareBuffer[i] = HardwareBuffer.create(mWidthPixels, mHeightPixels,
                        HardwareBuffer.RGBA_8888, 1,
                        HardwareBuffer.USAGE_CPU_READ_OFTEN
                                | HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
                                | HardwareBuffer.USAGE_CPU_WRITE_RARELY);
                res = mManager.readCompensationImage(mHardwareBuffer[i], imagePathStrings[i]);
                // On failure, buffers 0 through i, including the one that just failed, are closed.
                if (res != 0) {
                    // images are either all read or not
                    while (i >= 0) {
                        mHardwareBuffer[i--].close();
                    }
                    break;
                }
            }
            return res;
        }

        private void destroyCalibratedImages() {
            for(int i = 0; i < mHardwareBuffer.length; i++) {
                mHardwareBuffer[i].close();
            }
        }

        /**
         * Runs the same scan as processImageUpdate on the given brightness and reports whether it
         * would select a level other than the one shown.
         */
        final boolean checkPossibleImageStatusChange(float brightness) {
            int i;
            for (i = mThresholds.length - 1;
                 i >= 0 && brightness < mThresholds[i];
                 i--) {
            }
            return (mThresholdLevel != i);
        }
   };
