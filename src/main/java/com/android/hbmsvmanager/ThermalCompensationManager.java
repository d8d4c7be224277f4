/*
 * Shows a full-screen overlay image chosen from a configured table keyed by display brightness and
 * a temperature reading, as display compensation. The constructor loads the brightness bounds,
 * per-range temperature lists and images from resources; if they disagree or are empty,
 * isSupported is false and every entry point returns early. changeThermalCompensationStatus stores
 * the brightness and restarts ThermalPollRunnable, which reads the temperature from
 * SkinThermObserver, looks up the table and reschedules itself every minute. processImageUpdate
 * holds back an image change until the debounce since the previous change has passed. start
 * attaches the overlay; stop cancels pending work, clears the image and detaches it.
 */
package com.android.hbmsvmanager;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.util.ArrayList;

final class ThermalCompensationManager {
    private final Resources resources;
    private final String mUniqueId;
    private final WindowManager.LayoutParams mLayoutParams;
    final HbmSvManager hbmSvManager;
    Handler mHandler;
    private final WindowManager mWindowManager;
    private final CompensationLayout mLayout;
    /**
     * Stays null when the configuration is invalid or empty, which makes the window manager,
     * layout params and layout null as well.
     */
    private int[] mCompensationImages = null;
    float mLastBrightness;
    float mLastTemperature;
    Runnable mGetThermalTemperature;
    /**
     * Upper brightness bound for each range, checked in order; the first bound at or above the
     * brightness selects the range, and the last one is reported as the maximum.
     */
    private float[] mCompensationBrightConditions = null;
    private int mAmbientBrightnessChangedDebounceMS = 0;
    /**
     * One list of temperature thresholds per brightness range, in the same order as
     * mCompensationBrightConditions.
     */
    private ArrayList<ArrayList<Float>> mCompensationTempConditions = null;
    /**
     * -1 means no image is shown.
     */
    private int mThresholdLevel = -1;
    private boolean mEnabled = false;
    private Runnable mImageRunnable;
    /**
     * Earliest elapsedRealtime at which a new image may be shown; 0 means no image change has
     * happened yet.
     */
    private long mNextTimeStamp = 0;

    public ThermalCompensationManager(HbmSvManager hbmSvManager, Context context, Handler handler) {
        this.hbmSvManager = hbmSvManager;
        this.resources = hbmSvManager.mContext.getResources();
        this.mUniqueId = this.resources.getString(R.string.config_thermal_compensation_default_uniqueid);
        this.mLastBrightness = 0.0f;
        this.mLastTemperature = 0.0f;
        this.mGetThermalTemperature = new ThermalPollRunnable(this);

        Resources resources = context.getResources();
        TypedArray compensationImages = resources.obtainTypedArray(R.array.config_thermal_compensation_images);
        TypedArray brightnessConditions = resources.obtainTypedArray(R.array.config_compensation_brightness_conditions);
        this.mAmbientBrightnessChangedDebounceMS = resources.getInteger(R.integer.config_ambient_brightness_changed_debounce_ms);
        TypedArray temperatureConditionsList = resources.obtainTypedArray(R.array.config_compensation_temperature_conditions_list);
        // Total temperature entries across all lists; the table needs exactly one image per entry.
        int conditionCount = 0;
        ArrayList<Float> temperatures = null;
        this.mCompensationTempConditions = new ArrayList<>();
        for (int i = 0; i < temperatureConditionsList.length(); i++) {
            int temperaturesId = temperatureConditionsList.getResourceId(i, 0);
            temperatures = new ArrayList<>();
            // A list entry whose resource ID is 0 adds no temperature list, but it still counts in
            // temperatureConditionsList.length() for the check below.
            if (temperaturesId != 0) {
                TypedArray temperatureArray = resources.obtainTypedArray(temperaturesId);
                for (int num = 0; num < temperatureArray.length(); num++) {
                    conditionCount++;
                    // A missing or non-numeric entry becomes NaN.
                    temperatures.add(temperatureArray.getFloat(num, Float.NaN));
                }
                this.mCompensationTempConditions.add(temperatures);
                temperatureArray.recycle();
            }
        }
        Log.d(HbmSvManager.TAG, "mCompensationTempConditions: " + this.mCompensationTempConditions.toString());
        this.mHandler = handler;
        // For example, two brightness bounds with temperature lists of 3 and 4 entries need
        // exactly 7 images; any mismatch leaves compensation unsupported.
        if (conditionCount != compensationImages.length() || temperatureConditionsList.length() != brightnessConditions.length()) {
            Log.e(HbmSvManager.TAG, "The configurations of ThermalCompensation is wrong.");
            Log.e(HbmSvManager.TAG, "  brightnessConditions.length: " + brightnessConditions.length());
            Log.e(HbmSvManager.TAG, "  temperatureConditionsList.length: " + temperatureConditionsList.length());
            Log.e(HbmSvManager.TAG, "  conditionCount: " + conditionCount);
            Log.e(HbmSvManager.TAG, "  Compensation Images.length: " + compensationImages.length());
        } else if (compensationImages.length() > 0 && brightnessConditions.length() > 0) {
            this.mCompensationImages = new int[compensationImages.length()];
            for (int i = 0; i < compensationImages.length(); i++) {
                this.mCompensationImages[i] = compensationImages.getResourceId(i, 0);
            }
            this.mCompensationBrightConditions = new float[brightnessConditions.length()];
            for (int i = 0; i < brightnessConditions.length(); i++) {
                this.mCompensationBrightConditions[i] = brightnessConditions.getFloat(i, Float.NaN);
            }
        }
        compensationImages.recycle();
        brightnessConditions.recycle();
        temperatureConditionsList.recycle();
        if (this.mCompensationImages == null) {
            this.mWindowManager = null;
            this.mLayoutParams = null;
            this.mLayout = null;
            return;
        }
        // The layout is inflated without a parent and starts hidden; it is attached to the window
        // only in start.
        this.mLayout = (CompensationLayout) hbmSvManager.mContext.getSystemService(LayoutInflater.class).inflate(R.layout.compensation_layout, null);
        if (this.mLayout != null) {
            this.mLayout.setVisibility(View.GONE);
            this.mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        this.mWindowManager = hbmSvManager.mContext.getSystemService(WindowManager.class);
        this.mLayoutParams = createFullScreenLayoutParams();
    }

    private WindowManager.LayoutParams createFullScreenLayoutParams() {
        // The overlay takes neither focus nor touches, so input goes to the windows beneath it.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        layoutParams.privateFlags |= 0x20100050;
        // Lets the overlay extend into any display cutout area so the compensation image covers
        // the whole panel.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        layoutParams.setTitle("ScreenCompensationOverlay");
        return layoutParams;
    }

    final boolean isSupported() {
        // mLayout can be null even when images were loaded, if inflation returned null.
        return this.mWindowManager != null && this.mLayoutParams != null && this.mLayout != null;
    }

    final String getSpecialUniqueId() {
        return this.mUniqueId;
    }

    final float getMaxBrightnessCondition() {
        // Returns 0 when unsupported, so the bound array is never read in that case.
        return !isSupported() ? 0f : this.mCompensationBrightConditions[this.mCompensationBrightConditions.length - 1];
    }

    public void start() {
        if (!isSupported() || this.mEnabled) {
            return;
        }
        this.mWindowManager.addView(this.mLayout, this.mLayoutParams);
        // Makes the layout visible again at once if a level was chosen before start.
        if (this.mThresholdLevel >= 0) {
            this.mLayout.setVisibility(View.VISIBLE);
        }
        this.mEnabled = true;
    }

    public void stop() {
        if (!isSupported() || !this.mEnabled) {
            return;
        }
        // mEnabled is cleared first so that changeThermalCompensationStatus ignores later calls
        // while the view is torn down.
        this.mEnabled = false;
        if (this.mGetThermalTemperature != null) {
            this.mHandler.removeCallbacks(this.mGetThermalTemperature);
        }
        if (this.mImageRunnable != null) {
            this.mHandler.removeCallbacks(this.mImageRunnable);
        }
        // Forces level -1, which destroys the image at once and also moves mNextTimeStamp forward
        // by one debounce period.
        showImage(-1, true);
        this.mLayout.setVisibility(View.GONE);
        this.mWindowManager.removeView(this.mLayout);
    }

    /**
     * Only the latest request counts, because any pending image update is cancelled first.
     */
    private void processImageUpdate(final long elapsedRealtime, final int thresholdIdx) {
        if (this.mImageRunnable != null) {
            this.mHandler.removeCallbacks(this.mImageRunnable);
        }
        // Example: the last change at 10000 ms with a 500 ms debounce sets mNextTimeStamp to
        // 10500; a request at 10200 is posted with a 300 ms delay, and a request at 10600 is shown
        // at once.
        final long diffTime = this.mNextTimeStamp - elapsedRealtime;
        if (this.mNextTimeStamp == 0 || diffTime <= 0) {
            showImage(thresholdIdx, false);
            return;
        }
        this.mImageRunnable = new ShowImageRunnable(this, thresholdIdx);
        this.mHandler.postDelayed(this.mImageRunnable, diffTime);
    }

    public void dump(PrintWriter printWriter) {
        printWriter.println("ThermalCompensationManager:");
        printWriter.println("  mLastBrightness: " + mLastBrightness);
        printWriter.println("  mLastTemperature: " + mLastTemperature);
    }

    final void showImage(int thresholdLevel, boolean showImmediately) {
        if (!isSupported()) {
            return;
        }
        // Repeating the current level does nothing and does not restart the debounce; any actual
        // change, including to no image, restarts it.
        if (mThresholdLevel != thresholdLevel) {
            mNextTimeStamp = SystemClock.elapsedRealtime() + mAmbientBrightnessChangedDebounceMS;
            mThresholdLevel = thresholdLevel;
            Log.i(HbmSvManager.TAG, "Thermal compensation : show image : " + thresholdLevel);
            // Both -1 and any index past the image table remove the image instead of creating one.
            if (thresholdLevel < 0 || thresholdLevel >= mCompensationImages.length) {
                Log.i(HbmSvManager.TAG, "Thermal compensation : Call destroyImage ");
                mLayout.destroyImage(showImmediately);
                return;
            }
            mLayout.createImage(mCompensationImages[thresholdLevel]);
        }
    }

    final void changeThermalCompensationStatus(float brightness) {
        if (!isSupported() || !this.mEnabled) {
            return;
        }
        // Removing the pending poll before posting a new one keeps a single poll chain running,
        // and the new poll runs immediately with the updated brightness.
        if (this.mGetThermalTemperature != null) {
            this.mHandler.removeCallbacks(this.mGetThermalTemperature);
        }
        if (this.mLastBrightness != brightness) {
            this.mLastBrightness = brightness;
        }
        this.mHandler.postDelayed(this.mGetThermalTemperature, 0);
    }

    // The image index counts all temperature entries of the lower brightness ranges plus the band within the matching range.
    final void checkThermalCompensationTable(float brightness, float temperature) {
        // Example with bounds [100, 500] and lists [[0, 30, 40], [0, 35, 45, 55]] (7 images):
        // brightness 300 skips the first range, so i = 3; a temperature of 50 falls in (45, 55],
        // giving i = 5. A temperature at or below the range's first entry gives -1, and one above
        // its last entry gives the range's last image, here 6.
        int num = 0;
        int i = 0;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Log.d(HbmSvManager.TAG, "Thermal compensation check image table, Brightness : " + brightness + " / temperature : " + temperature);
        while (num < this.mCompensationBrightConditions.length) {
            if (brightness <= this.mCompensationBrightConditions[num]) {
                int j = 1;
                while (true) {
                    if (j >= this.mCompensationTempConditions.get(num).size()) {
                        break;
                    } else if (temperature <= this.mCompensationTempConditions.get(num).get(j) && temperature > this.mCompensationTempConditions.get(num).get(j - 1)) {
                        break;
                    } else {
                        // Reached only on the first step, when the temperature is at or below the
                        // first threshold of the range.
                        if (temperature <= this.mCompensationTempConditions.get(num).get(j - 1)) {
                            i = -1;
                            break;
                        }
                        i++;
                        j++;
                    }
                }
                processImageUpdate(elapsedRealtime, i < this.mCompensationImages.length ? i : -1);
                return;
            }
            i += this.mCompensationTempConditions.get(num).size();
            num++;
        }
        // Reached when the brightness exceeds every bound: i then equals the total entry count,
        // which is the image count, so -1 is passed and the image is removed.
        processImageUpdate(elapsedRealtime, i < this.mCompensationImages.length ? i : -1);
    }

    /**
     * Runs showImage with the delayed index once the debounce period has passed; a newer request
     * cancels it.
     */
    static class ShowImageRunnable implements Runnable {
        final int thresholdIdx;
        final ThermalCompensationManager thermalCompensationManager;

        ShowImageRunnable(ThermalCompensationManager thermalCompensationManager, int thresholdIdx) {
            this.thermalCompensationManager = thermalCompensationManager;
            this.thresholdIdx = thresholdIdx;
        }

        @Override
        public void run() {
            this.thermalCompensationManager.showImage(this.thresholdIdx, false);
        }
    }

    /**
     * Polls the temperature and rechecks the table against the last stored brightness, then
     * schedules itself again.
     */
    static class ThermalPollRunnable implements Runnable {
        final ThermalCompensationManager thermalCompensationManager;

        ThermalPollRunnable(ThermalCompensationManager thermalCompensationManager) {
            this.thermalCompensationManager = thermalCompensationManager;
        }

        @Override
        public void run() {
            this.thermalCompensationManager.mLastTemperature = this.thermalCompensationManager.hbmSvManager.mSkinThermObserver.getCurrentTemperature();
            this.thermalCompensationManager.checkThermalCompensationTable(this.thermalCompensationManager.mLastBrightness, this.thermalCompensationManager.mLastTemperature);
            // Repeats every 60000 ms (one minute) until stop or changeThermalCompensationStatus
            // removes it from the handler.
            this.thermalCompensationManager.mHandler.postDelayed(this.thermalCompensationManager.mGetThermalTemperature, 60000);
        }
    }
}
