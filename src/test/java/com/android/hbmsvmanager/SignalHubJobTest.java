/*
 * Reads the Context Hub client through its shadow to check that rotation and device-state changes
 * reach the nano app. It also checks that destroy closes the client and that later events send
 * nothing.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.hardware.location.ContextHubClient;
import android.hardware.location.NanoAppMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextHubClient;

import java.util.List;

/** Job 9: orientation and device state reach the nano app through the first Context Hub. */
@RunWith(RobolectricTestRunner.class)
public class SignalHubJobTest {

    private final Host mHost = new Host();

    @Test
    public void orientationAndDeviceStateAreSentUntilDestroy() {
        mHost.boot();
        ContextHubClient client = mHost.service().mSignalHubManager.getContextHubClient();
        ShadowContextHubClient hub = Shadow.extract(client);
        mHost.rotate(1);
        mHost.deviceState(3);
        List<NanoAppMessage> messages = hub.getMessages();
        // Three messages: index 0 is sent before these events and is not checked, type 1 carries
        // the orientation, and type 2 carries the device state.
        assertEquals(3, messages.size());
        assertEquals(1, messages.get(1).getMessageType());
        // Rotation 1 is odd, so Host reports landscape. The body is that orientation constant as a
        // single byte.
        assertArrayEquals(new byte[] {Configuration.ORIENTATION_LANDSCAPE}, messages.get(1).getMessageBody());
        assertEquals(2, messages.get(2).getMessageType());
        assertArrayEquals(new byte[] {3}, messages.get(2).getMessageBody());

        mHost.destroy();
        assertTrue(hub.isClosed());
        // After destroy the service holds no client, and the closed client gets no fourth message.
        mHost.deviceState(4);
        assertNull(mHost.service().mSignalHubManager.getContextHubClient());
        assertEquals(3, hub.getMessages().size());
    }
}
