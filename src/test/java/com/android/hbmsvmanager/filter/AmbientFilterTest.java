/*
 * Plain JUnit tests, without Robolectric, of the filter that AmbientFilterFactory builds with a
 * 3000 ms horizon and an intercept of 10. Samples are added with their times, and estimates are
 * read at later times.
 */
package com.android.hbmsvmanager.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AmbientFilterTest {

    private final AmbientFilter mFilter = AmbientFilterFactory.createAmbientFilter("test", 3000, 10f);

    @Test
    public void newerSamplesWeighMoreAndTheInterceptIsTheBaseWeight() {
        mFilter.addValue(0, 0f);
        mFilter.addValue(1000, 100f);
        // Weights at 1000: 10 + 2000 for the older sample, 10 + 3000 for the newer one.
        assertEquals(100f * 3010 / 5020, mFilter.getEstimate(1000), 0.01f);
    }

    @Test
    public void aSampleSupersededBeforeTheHorizonNoLongerCounts() {
        mFilter.addValue(0, 1000f);
        mFilter.addValue(1000, 0f);
        // The 1000 lux sample was replaced at 1000, before the horizon start of 5000 − 3000 =
        // 2000, so only the 0 lux sample counts.
        assertEquals(0f, mFilter.getEstimate(5000), 0f);
    }

    @Test
    public void aSteadyLightReportedOnceHoldsItsValue() {
        mFilter.addValue(0, 500f);
        // The only sample is kept however old it is, so the estimate stays 500.
        assertEquals(500f, mFilter.getEstimate(1_000_000), 0f);
    }

    @Test
    public void nothingIsAveragedAfterClear() {
        mFilter.addValue(0, 500f);
        mFilter.clear();
        // After clear there are no samples, and the estimate is 0.
        assertEquals(0f, mFilter.getEstimate(10), 0f);
    }
}
