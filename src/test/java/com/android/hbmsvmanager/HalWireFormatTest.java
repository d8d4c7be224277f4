/*
 * Talks to the display HAL only through the generated IDisplay binder proxy. It checks that each
 * call reaches the HAL object Host registers as "default", and that getters return that object's
 * fields.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.google.hardware.pixel.display.IDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The project's IDisplay Proxy against the display HAL stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HalWireFormatTest {

    private final Host mHost = new Host();

    @Test
    public void eachCallRoundTripsAndAnUnansweredTransactionThrows() throws Exception {
        // The "default" instance is registered by the Host field initializer, so it is declared
        // before this lookup.
        IDisplay display = IDisplay.Stub.asInterface(
                ServiceManager.waitForDeclaredService(IDisplay.DESCRIPTOR + "/default"));
        // Set after the proxy is obtained. The asserts below expect each call to see the current
        // values.
        mHost.hal.hbmSupported = true;
        mHost.hal.lbeSupported = true;
        assertTrue(display.isHbmSupported());
        assertTrue(display.isLbeSupported());
        display.setHbmState((byte) 2);
        assertEquals(2, mHost.hal.hbmState);
        assertEquals(2, display.getHbmState());
        display.setLbeState((byte) 4);
        assertEquals(4, mHost.hal.lbeState);
        display.setLbeAmbientLight(1234);
        assertEquals(1234, mHost.hal.ambientLux);

        // A bare Binder answers no IDisplay transaction, so the proxy call is expected to fail
        // with RemoteException.
        assertThrows(RemoteException.class, () -> IDisplay.Stub.asInterface(new Binder()).getHbmState());
    }
}
