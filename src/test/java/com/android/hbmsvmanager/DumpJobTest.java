/*
 * Boots with Host's default userdebug build type and checks that the dumpsys text contains the
 * heading of each component.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: dumpsys on a userdebug build prints every part. */
@RunWith(RobolectricTestRunner.class)
public class DumpJobTest {

    private final Host mHost = new Host();

    @Test
    public void aUserdebugDumpPrintsEveryPart() {
        mHost.boot();
        String dump = mHost.dump();
        // mDisplayInfoIndex is a field name rather than a heading. The first argument of
        // assertTrue names the missing part if the check fails.
        for (String part : new String[] {"HBM Sunlight Visibility:", "DeviceConfigObserver:",
                "LightSensorManager:", "SettingsObserver:", "DisplayObserver:", "SkinThermObserver:",
                "HbmSvSwitchManager:", "CompensationManager:", "mDisplayInfoIndex",
                "ThermalCompensationManager:"}) {
            assertTrue(part, dump.contains(part));
        }
    }
}
