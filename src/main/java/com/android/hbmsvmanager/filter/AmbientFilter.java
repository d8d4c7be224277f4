package com.android.hbmsvmanager.filter;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Weighted moving average of ambient samples. Samples within the last horizon count, newer ones
 * weighing more: a sample's weight is the intercept plus how far into the horizon it was taken.
 * A sample holds until the next one comes, so the newest sample taken before the horizon still
 * counts, with the intercept as its weight.
 */
public class AmbientFilter {

    private final String mTag;
    private final int mHorizonMs;
    private final float mIntercept;
    // Sample times and values, oldest first.
    private final ArrayList<Long> mTimes = new ArrayList<>();
    private final ArrayList<Float> mValues = new ArrayList<>();

    AmbientFilter(String tag, int horizonMs, float intercept) {
        mTag = tag;
        mHorizonMs = horizonMs;
        mIntercept = intercept;
    }

    public void addValue(long timeMs, float value) {
        mTimes.add(timeMs);
        mValues.add(value);
    }

    /**
     * Returns the weighted average at timeMs, or 0 when there is no sample.
     */
    public float getEstimate(long timeMs) {
        long horizonStart = timeMs - mHorizonMs;
        // Drops the samples before the horizon, except the newest of them, which still holds.
        while (mTimes.size() > 1 && mTimes.get(1) <= horizonStart) {
            mTimes.remove(0);
            mValues.remove(0);
        }
        if (mValues.isEmpty()) {
            return 0f;
        }
        double weightedSum = 0;
        double totalWeight = 0;
        for (int i = 0; i < mValues.size(); i++) {
            double weight = mIntercept + Math.max(0, mTimes.get(i) - horizonStart);
            weightedSum += weight * mValues.get(i);
            totalWeight += weight;
        }
        if (totalWeight <= 0) {
            // Only a held sample with no intercept: it is the value in force.
            return mValues.get(mValues.size() - 1);
        }
        return (float) (weightedSum / totalWeight);
    }

    public void clear() {
        mTimes.clear();
        mValues.clear();
    }

    public void dump(PrintWriter pw) {
        pw.println("  AmbientFilter " + mTag + ":");
        pw.println("    mHorizonMs: " + mHorizonMs);
        pw.println("    mIntercept: " + mIntercept);
        pw.println("    samples: " + mValues.size());
    }
}
