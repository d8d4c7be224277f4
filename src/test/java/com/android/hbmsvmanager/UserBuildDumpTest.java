package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/** Job 8 on a user build; run in a JVM of its own, since the build type is read once. */
@RunWith(RobolectricTestRunner.class)
public class UserBuildDumpTest {

    @Test
    public void aUserDumpPrintsNothing() {
        Host host = new Host(new PrintStream(OutputStream.nullOutputStream()), "user");
        host.boot();
        assertEquals("", host.dump());
    }
}
