/*
 * Stand-in for the display HAL (com.google.hardware.pixel.display.IDisplay) on the host: a Binder
 * that answers IDisplay's transactions 1-6 in the wire format of the project's IDisplay.Stub.Proxy,
 * keeps the HBM and LBE states and the last ambient lux it was given, and prints each call.
 */
package com.android.hbmsvmanager.host;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.hardware.pixel.display.IDisplay;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;

public final class DisplayHalStandIn extends Binder {

    private final String mInstance;
    private final PrintStream mOut;
    public boolean hbmSupported;
    public boolean lbeSupported;
    public byte hbmState;
    public byte lbeState;
    public int ambientLux;

    private DisplayHalStandIn(String instance, PrintStream out) {
        mInstance = instance;
        mOut = out;
    }

    /**
     * Registers a HAL for the instance ("default" or a configured HAL name) with Robolectric's
     * service manager, declared, so that waitForDeclaredService finds it.
     */
    public static DisplayHalStandIn register(String instance, PrintStream out) {
        DisplayHalStandIn hal = new DisplayHalStandIn(instance, out);
        String name = IDisplay.DESCRIPTOR + "/" + instance;
        ServiceManagerAccess.addBinder(name, hal);
        ShadowServiceManager.setServiceDeclaredOrNot(name, true);
        return hal;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 1 || code > 6) {
            return false;
        }
        data.enforceInterface(IDisplay.DESCRIPTOR);
        reply.writeNoException();
        switch (code) {
            case 1:
                print("isHbmSupported() = " + hbmSupported);
                reply.writeBoolean(hbmSupported);
                break;
            case 2:
                hbmState = data.readByte();
                print("setHbmState(" + hbmState + ")");
                break;
            case 3:
                print("getHbmState() = " + hbmState);
                reply.writeByte(hbmState);
                break;
            case 4:
                print("isLbeSupported() = " + lbeSupported);
                reply.writeInt(lbeSupported ? 1 : 0);
                break;
            case 5:
                lbeState = data.readByte();
                print("setLbeState(" + lbeState + ")");
                break;
            default:
                ambientLux = data.readInt();
                print("setLbeAmbientLight(" + ambientLux + ")");
                break;
        }
        return true;
    }

    private void print(String call) {
        mOut.println("  HAL " + mInstance + ": " + call);
    }

    /**
     * Robolectric's service manager wraps each service it is given in a Binder of its own; this
     * puts the stand-in Binder in its place, so that transactions reach onTransact.
     */
    static final class ServiceManagerAccess extends ShadowServiceManager {
        static void addBinder(String name, Binder binder) {
            addBinderService(name, IInterface.class, () -> binder);
            ReflectionHelpers.setField(binderServices.get(name), "cachedBinder", binder);
        }
    }
}
