/*
 * Compares a start through BOOT_COMPLETED with a restart from a null intent. History.write creates
 * the switch history file before the start, and the user-switch test checks that the switch
 * manager is rebuilt.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 1: start from BOOT_COMPLETED, a restart without it, and a user switch. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Host mHost = new Host();
    /**
     * The file the app keeps its switch history in, in the files directory. History.write fills it
     * in the stored format.
     */
    private final File mHistory = new File(mHost.app.getFilesDir(), "hbm_sv_switch_events");

    @Test
    public void bootStartsTheServiceDeletesTheHistoryAndAUserSwitchRebuilds() throws Exception {
        History.write(mHistory, 1000, true);
        mHost.boot();
        HbmSvManager manager = mHost.manager();
        // Boot deletes the history, while restart keeps it.
        assertFalse(mHistory.exists());
        assertEquals(0, manager.mCurrentUserId);
        assertNotNull(manager.mLightSensorManager);
        assertNotNull(manager.mSettingsObserver);
        assertNotNull(manager.mDisplayObserver);
        assertNotNull(manager.mSkinThermObserver);
        assertNotNull(manager.mCameraObserver);
        assertNotNull(manager.mCompensationManager);
        assertNotNull(manager.mLbeSwitchManager);
        assertNotNull(manager.mThermalCompensationManager);
        HbmSvSwitchManager switchManager = manager.mHbmSvSwitchManager;
        assertNotNull(switchManager);

        mHost.user(10);
        assertEquals(10, manager.mCurrentUserId);
        // A user switch replaces the switch manager with a new instance.
        assertNotSame(switchManager, manager.mHbmSvSwitchManager);
    }

    @Test
    public void aRestartWithoutBootKeepsTheHistory() throws Exception {
        History.write(mHistory, 1000, true, 2000, false);
        mHost.restart();
        assertTrue(mHistory.exists());
        // The dump lists each event's timestamp and state. The OFF line carries the duration 2000
        // − 1000 = 1000.
        assertTrue(mHost.dump().contains("1000\tON\n\t  2000\tOFF duration: 1000"));
    }
}
