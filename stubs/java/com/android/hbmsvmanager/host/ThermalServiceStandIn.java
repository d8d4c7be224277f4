/*
 * Stand-in for the thermal service ("thermalservice") on the host: keeps the listeners that the
 * app registers and the current temperatures, and delivers throttling events to the listeners.
 * Calls that the app does not make get Robolectric's default answers.
 */
package com.android.hbmsvmanager.host;

import android.os.IInterface;
import android.os.IThermalEventListener;
import android.os.IThermalService;
import android.os.RemoteException;
import android.os.Temperature;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ThermalServiceStandIn {

    private final Map<IThermalEventListener, Integer> mListeners = new LinkedHashMap<>();
    private final Map<String, Temperature> mTemperatures = new LinkedHashMap<>();

    public static ThermalServiceStandIn register() {
        ThermalServiceStandIn service = new ThermalServiceStandIn();
        ShadowServiceManager.addBinderService("thermalservice", IThermalService.class,
                (IInterface) ReflectionHelpers.createDelegatingProxy(IThermalService.class, service));
        return service;
    }

    public synchronized boolean registerThermalEventListenerWithType(
            IThermalEventListener listener, int type) {
        return mListeners.putIfAbsent(listener, type) == null;
    }

    public synchronized boolean unregisterThermalEventListener(IThermalEventListener listener) {
        return mListeners.remove(listener) != null;
    }

    public synchronized Temperature[] getCurrentTemperatures() {
        return mTemperatures.values().toArray(new Temperature[0]);
    }

    /**
     * Sets a sensor's temperature and delivers it as a throttling event to the listeners of its
     * type.
     */
    public void setTemperature(String name, int type, float value, int status)
            throws RemoteException {
        Temperature temperature = new Temperature(value, type, name, status);
        List<IThermalEventListener> listeners = new ArrayList<>();
        synchronized (this) {
            mTemperatures.put(name, temperature);
            mListeners.forEach((listener, listenerType) -> {
                if (listenerType == type) {
                    listeners.add(listener);
                }
            });
        }
        for (IThermalEventListener listener : listeners) {
            listener.notifyThrottling(temperature);
        }
    }
}
