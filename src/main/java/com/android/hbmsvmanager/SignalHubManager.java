package com.android.hbmsvmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.devicestate.DeviceStateManager;
import android.hardware.location.ContextHubClient;
import android.hardware.location.ContextHubClientCallback;
import android.hardware.location.ContextHubInfo;
import android.hardware.location.ContextHubManager;
import android.hardware.location.ContextHubTransaction;
import android.hardware.location.NanoAppMessage;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Signal hub manager connects to the Context Hub and sends orientation and device state
 * changes to the nano app.
 */
class SignalHubManager {

    private static final String TAG = "SigHubManager";
    /**
     * SignalHubManager Callback to receive nano app messages.
     */
    private ContextHubClientCallback mContextHubClientCallback =
            new ContextHubClientCallback() {
                @Override
                public void onMessageFromNanoApp(
                        ContextHubClient client, NanoAppMessage message) {
                    Log.i(TAG, "Message from nano-app: " + message);
                }
            };
    /**
     * Sent as the message type; the nano app tells events apart by these values.
     */
    static final int SIGNAL_HUB_ORIENTATION_EVENT_ID = 1;
    static final int SIGNAL_HUB_REAR_DISPLAY_EVENT_ID = 2;
    /**
     * Id of the nano app that signal hub messages are sent to.
     */
    private static final long CHQTS_PACKAGE_NAME_ID = 5147455389092028431L;
    private ContextHubClient mContextHubClient;
    private DeviceStateManager mDeviceStateManager;
    private DeviceStateManager.DeviceStateCallback mDeviceStateCallback =
            state -> handleDeviceStateChange(state.getIdentifier());
    private Context mContext;

    public SignalHubManager(Context context) {
        mContext = context;
    }

    /**
     * Registers the device state callback to propagate state changes to the nano app
     * and sends the current orientation.
     */
    public void initialize() {
        mDeviceStateManager = mContext.getSystemService(DeviceStateManager.class);

        if (mDeviceStateManager != null) {
            // State changes are delivered on a dedicated thread, not on the thread that called
            // initialize.
            mDeviceStateManager.registerCallback(Executors.newSingleThreadExecutor(),
                    mDeviceStateCallback);
        } else {
            Log.i(TAG, "DeviceStateManager not supported on this device.");
        }
        // Sends the current orientation right away, so the nano app has a value before any change
        // arrives. This first send also creates the hub client.
        handleConfigurationChanged(mContext.getResources().getConfiguration());
    }

    /**
     * Closes the Context Hub client and unregisters the device state callback.
     */
    public synchronized void tearDown() {
        if (mContextHubClient != null) {
            mContextHubClient.close();
            // Cleared so that a send after tearDown creates a new client instead of using the
            // closed one.
            mContextHubClient = null;
        }

        if (mDeviceStateManager != null) {
            mDeviceStateManager.unregisterCallback(mDeviceStateCallback);
            // Cleared so that calling tearDown twice does nothing the second time.
            mDeviceStateManager = null;
        }
    }

    /**
     * Configuration change handler.
     * Sends an event to the nano app with the new orientation.
     */
    public void handleConfigurationChanged(Configuration newConfig) {
        // The event carries only the low 8 bits of the orientation. The Configuration orientation
        // constants are small, so they fit in one byte unchanged.
        final byte[] data = new byte[]{(byte) newConfig.orientation};
        sendEventToNanoApp(SIGNAL_HUB_ORIENTATION_EVENT_ID, data);

    }

    /**
     * DeviceStateChange handler.
     * Sends the new device state to the nano app.
     */
    public void handleDeviceStateChange(int newDeviceState) {
        // Only the low 8 bits of the state identifier are sent. For example, 258 arrives as 2, so
        // states above 255 collide with lower ones.
        final byte[] data = new byte[]{(byte) newDeviceState};
        sendEventToNanoApp(SIGNAL_HUB_REAR_DISPLAY_EVENT_ID, data);
    }

    /**
     * Returns null until the first send and again after tearDown.
     */
    ContextHubClient getContextHubClient() {
        return mContextHubClient;
    }


    /**
     * The client is created once and reused. While no hub is available this throws, and every
     * later send tries again.
     */
    private ContextHubClient getOrCreateContextHubClient() throws
            UnsupportedOperationException {
        if (mContextHubClient != null) {
            return mContextHubClient;
        }
        ContextHubManager manager = mContext.getSystemService(
                ContextHubManager.class);

        if (manager == null) {
            throw new UnsupportedOperationException("ContextHubManager not supported.");
        }
        List<ContextHubInfo> contextHubs = manager.getContextHubs();
        if (contextHubs.size() == 0) {
            throw new UnsupportedOperationException("ContextHub not supported.");
        }
        // Uses the first Context Hub.

        mContextHubClient = manager.createClient(contextHubs.get(0),
                mContextHubClientCallback);
        return mContextHubClient;
    }

    /**
     * Helper method to send an event to the hub with a message
     *
     * @param eventType Event on which the listener is triggered on the nanoapp.
     * @param message   Message sent as part of the event. Only supports a byte array.
     */
    synchronized void sendEventToNanoApp(int eventType, byte[] message) {
        ContextHubClient client;
        try {
            Log.i(TAG, "sendEventToNanoApp " + eventType + " " + message);
            client = getOrCreateContextHubClient();
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "Cannot find Context Hub.", e);
            return;
        }
        NanoAppMessage nanoappMessage = NanoAppMessage.createMessageToNanoApp(
                CHQTS_PACKAGE_NAME_ID, eventType, message);

        int result = client.sendMessageToNanoApp(nanoappMessage);
        // A failed send is only logged. The event is not retried, so the nano app keeps its
        // previous value.
        if (result != ContextHubTransaction.RESULT_SUCCESS) {
            Log.e(TAG, "Could not send message to nano app.");
        }
    }
}
