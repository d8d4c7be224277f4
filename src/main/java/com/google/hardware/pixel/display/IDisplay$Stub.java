/*
 * Converts an IBinder into an IDisplay: a null binder gives null, a local object stored under
 * IDisplay.DESCRIPTOR that is an IDisplay is returned as is, and any other binder is wrapped in a
 * proxy.
 */
package com.google.hardware.pixel.display;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class IDisplay$Stub extends Binder implements IDisplay {
    public static IDisplay asInterface(IBinder obj) {
        IDisplay iDisplay;
        if (obj == null) {
            iDisplay = null;
        } else {
            IInterface queryLocalInterface = obj.queryLocalInterface(IDisplay.DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof IDisplay)) {
                iDisplay = (IDisplay) queryLocalInterface;
            } else {
                // Reached when there is no matching local object, such as a binder from another
                // process, where queryLocalInterface returns null.
                iDisplay = new IDisplay$Stub$Proxy(obj);
            }
        }
        return iDisplay;
    }
}
