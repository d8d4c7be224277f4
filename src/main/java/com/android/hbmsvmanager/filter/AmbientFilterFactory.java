package com.android.hbmsvmanager.filter;

import android.content.res.Resources;

import com.android.hbmsvmanager.R;

/**
 * Creates the ambient filters used by the light sensor observers and the compensation manager.
 */
public class AmbientFilterFactory {

    public static AmbientFilter createAmbientFilter(String tag, int horizonMs, float intercept) {
        return new AmbientFilter(tag, horizonMs, intercept);
    }

    /**
     * A filter with the horizon and intercept that the resources configure.
     */
    public static AmbientFilter createBrightnessFilter(String tag, Resources resources) {
        return createAmbientFilter(tag,
                resources.getInteger(R.integer.config_compensation_filter_horizon),
                resources.getFloat(R.dimen.config_compensation_filter_intercept));
    }
}
