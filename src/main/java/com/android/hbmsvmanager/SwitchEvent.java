/*
 * Immutable, serializable record of one switch change: whether the switch went on, and the
 * timestamp it was given.
 */
package com.android.hbmsvmanager;

import java.io.Serializable;

class SwitchEvent implements Serializable {
    public final boolean mOn;
    public final long mTimestamp;

    public SwitchEvent(long timestamp, boolean on) {
        mTimestamp = timestamp;
        mOn = on;
    }
}
