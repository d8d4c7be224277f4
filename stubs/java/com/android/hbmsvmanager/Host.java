/*
 * The host on which the app runs here, in place of a device: Robolectric, with the stand-ins in
 * stubs/ for the display HAL, the thermal service, brightness info and graphics buffers. It
 * starts the app as Android does (BOOT_COMPLETED, BootCompletedReceiver, HbmSvService) and feeds
 * it the host events of shared/HOST.md. Used by HostRun and the tests; it must be created inside
 * a Robolectric run.
 */
package com.android.hbmsvmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.hardware.devicestate.DeviceState;
import android.hardware.devicestate.DeviceStateManager;
import android.hardware.display.BrightnessInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.location.ContextHubClient;
import android.hardware.location.ContextHubManager;
import android.hardware.location.NanoAppMessage;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Temperature;
import android.provider.DeviceConfig;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.hbmsvmanager.host.BrightnessInfoStandIn;
import com.android.hbmsvmanager.host.DisplayHalStandIn;
import com.android.hbmsvmanager.host.ThermalServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowContextHubClient;
import org.robolectric.shadows.ShadowContextHubManager;
import org.robolectric.shadows.ShadowDeviceStateManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class Host {

    /** The default display's unique id, which the shipped resources name. */
    static final String DEFAULT_DISPLAY_UNIQUE_ID = "local:4619827677550801152";
    private static final String INNER_DISPLAY_DIFF = "INNER-DISPLAY-DIFF";

    public final Application app = RuntimeEnvironment.getApplication();
    public final DisplayHalStandIn hal;
    public final ThermalServiceStandIn thermal;
    private final PrintStream mOut;
    private final Sensor mLightSensor;
    private ServiceController<HbmSvService> mController;
    private final List<String> mOverlays = new ArrayList<>();
    private float mInnerDisplayDiff;
    private final Map<Integer, String> mImageNames = new HashMap<>();
    /** Each Context Hub client, with the messages already printed, or -1 once printed closed. */
    private final Map<ContextHubClient, Integer> mNanoAppClients = new HashMap<>();

    /**
     * A userdebug device with one built-in display, a light sensor, the display HAL "default" and
     * the thermal service. Build.TYPE is set here, before the app's classes load.
     */
    public Host(PrintStream out) {
        this(out, "userdebug");
    }

    /** A host that prints nothing. */
    public Host() {
        this(new PrintStream(OutputStream.nullOutputStream()));
    }

    public Host(PrintStream out, String buildType) {
        mOut = out;
        ShadowBuild.setType(buildType);
        hal = DisplayHalStandIn.register("default", out);
        thermal = ThermalServiceStandIn.register();
        mLightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(mLightSensor);
        changeDisplay(config -> config.uniqueId = DEFAULT_DISPLAY_UNIQUE_ID);
    }

    /** Whether boot or restart has started the app in this run. */
    public boolean started() {
        return mController != null;
    }

    public HbmSvService service() {
        return mController.get();
    }

    public HbmSvManager manager() {
        return service().mHbmSvManager;
    }

    /** Start from BOOT_COMPLETED: the broadcast reaches the receiver, which starts the service. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null
                || !HbmSvService.class.getName().equals(started.getComponent().getClassName())) {
            throw new IllegalStateException("BOOT_COMPLETED did not start HbmSvService");
        }
        mController = Robolectric.buildService(HbmSvService.class, started).create().startCommand(0, 1);
        settle();
    }

    /** A restart of the sticky service without the boot broadcast: a null start intent. */
    public void restart() {
        mController = Robolectric.buildService(HbmSvService.class).create();
        service().onStartCommand(null, 0, 1);
        settle();
    }

    public void lux(float lux) {
        post(() -> shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(mLightSensor)
                        .setTimestamp(System.nanoTime()).setValues(new float[] {lux}).build()));
    }

    /** Advances the clock, running what falls due on the way. */
    public void waitMs(long ms) {
        shadowOf(handler().getLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    public void screen(boolean on) {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(on);
        changeDisplay(config -> config.state = on ? Display.STATE_ON : Display.STATE_OFF);
    }

    public void brightness(float adjusted, float maximum, int highBrightnessMode) {
        BrightnessInfoStandIn.set(Display.DEFAULT_DISPLAY, adjusted, maximum, highBrightnessMode);
        ReflectionHelpers.callInstanceMethod(DisplayManagerGlobal.getInstance(), "handleDisplayEvent",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ClassParameter.from(int.class, DisplayManagerGlobal.EVENT_DISPLAY_BRIGHTNESS_CHANGED),
                ClassParameter.from(boolean.class, true));
        settle();
    }

    /** Adaptive brightness on, the display at half brightness with HBM off, and the screen on. */
    public void adaptiveBrightnessAndScreenOn() {
        setting("screen_brightness_mode", 1);
        brightness(0.5f, 1f, BrightnessInfo.HIGH_BRIGHTNESS_MODE_OFF);
        screen(true);
    }

    /** low_power is a global setting, screen_brightness_mode a system one. */
    public void setting(String name, int value) {
        if ("low_power".equals(name)) {
            Settings.Global.putInt(app.getContentResolver(), name, value);
            app.getContentResolver().notifyChange(Settings.Global.getUriFor(name), null);
        } else {
            Settings.System.putInt(app.getContentResolver(), name, value);
            app.getContentResolver().notifyChange(Settings.System.getUriFor(name), null);
        }
        settle();
    }

    /** Sets the property, then notifies as the settings provider does on a device. */
    public void config(String key, String value) {
        DeviceConfig.setProperty(DeviceConfig.NAMESPACE_DISPLAY_MANAGER, key, value, false);
        app.getContentResolver().notifyChange(Uri.parse("content://settings/config/"
                + DeviceConfig.NAMESPACE_DISPLAY_MANAGER + "/" + key), null);
        settle();
    }

    /** The thermal status, and a throttling event of the INNER-DISPLAY-DIFF skin sensor. */
    public void thermal(int status, Float innerDisplayDiff) throws Exception {
        if (innerDisplayDiff != null) {
            mInnerDisplayDiff = innerDisplayDiff;
        }
        shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(status);
        thermal.setTemperature(INNER_DISPLAY_DIFF, Temperature.TYPE_SKIN, mInnerDisplayDiff, status);
        settle();
    }

    public void camera(boolean open) {
        Collection<CameraManager.AvailabilityCallback> callbacks =
                ReflectionHelpers.getStaticField(ShadowCameraManager.class, "registeredCallbacks");
        for (CameraManager.AvailabilityCallback callback : new ArrayList<>(callbacks)) {
            post(() -> {
                if (open) {
                    callback.onCameraOpened("0", "com.android.camera");
                } else {
                    callback.onCameraClosed("0");
                }
            });
        }
    }

    public void user(int userId) {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED)
                .putExtra(Intent.EXTRA_USER_HANDLE, userId));
        settle();
    }

    /** Display rotation (0..3), then the configuration change that it brings. */
    public void rotate(int rotation) {
        changeDisplay(config -> config.rotation = rotation);
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.orientation = rotation % 2 == 0
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        service().onConfigurationChanged(configuration);
        settle();
    }

    public void deviceState(int identifier) {
        Collection<DeviceStateManager.DeviceStateCallback> callbacks =
                ReflectionHelpers.getStaticField(ShadowDeviceStateManager.class, "callbacks");
        DeviceState state = new DeviceState(
                new DeviceState.Configuration.Builder(identifier, "STATE_" + identifier).build());
        for (DeviceStateManager.DeviceStateCallback callback : new ArrayList<>(callbacks)) {
            callback.onDeviceStateChanged(state);
        }
        settle();
    }

    /** The service's dumpsys. */
    public String dump() {
        settle();
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        service().dump(new FileDescriptor(), writer, new String[0]);
        writer.flush();
        return text.toString();
    }

    /**
     * The overlay windows shown now, each by its title and the image it shows: a placeholder by
     * its resource name, another image by its size and the ARGB colour of its first pixel.
     */
    public List<String> overlays() {
        settle();
        List<String> overlays = new ArrayList<>();
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            if (view instanceof CompensationLayout) {
                overlays.add(((WindowManager.LayoutParams) view.getLayoutParams()).getTitle()
                        + " [" + image((CompensationLayout) view) + "]");
            }
        }
        return overlays;
    }

    /** Prints each overlay window added or removed since the last call. */
    public void printOverlayChanges() {
        List<String> now = overlays();
        for (String overlay : mOverlays) {
            if (!now.contains(overlay)) {
                mOut.println("  overlay removed: " + overlay);
            }
        }
        for (String overlay : now) {
            if (!mOverlays.contains(overlay)) {
                mOut.println("  overlay added: " + overlay);
            }
        }
        mOverlays.clear();
        mOverlays.addAll(now);
    }

    /** Prints each message that the nano app has received since the last call, and a close. */
    public void printNanoAppMessages() {
        ShadowContextHubManager hubs = Shadow.extract(app.getSystemService(ContextHubManager.class));
        for (ContextHubClient client : hubs.getContextHubClientsWithCallback()) {
            ShadowContextHubClient hub = Shadow.extract(client);
            int printed = mNanoAppClients.getOrDefault(client, 0);
            if (printed < 0) {
                continue;
            }
            List<NanoAppMessage> messages = hub.getMessages();
            for (NanoAppMessage message : messages.subList(printed, messages.size())) {
                mOut.println("  nano app: type " + message.getMessageType() + " ["
                        + HexFormat.ofDelimiter(" ").formatHex(message.getMessageBody()) + "]");
            }
            mNanoAppClients.put(client, messages.size());
            if (hub.isClosed()) {
                mOut.println("  nano app: client closed");
                mNanoAppClients.put(client, -1);
            }
        }
    }

    /** The image that the layout shows, or brings in while it cross-fades; "none" when hidden. */
    private String image(CompensationLayout layout) {
        ImageView target = ReflectionHelpers.getField(layout, "mTargetImageView");
        ImageView shown = target.getVisibility() == View.VISIBLE && target.getDrawable() != null
                ? target : layout.mCurrentImageView;
        Bitmap bitmap = layout.getViewBitmap(shown);
        if (layout.getVisibility() != View.VISIBLE || bitmap == null) {
            return "none";
        }
        if (mImageNames.isEmpty()) {
            for (int array : new int[] {R.array.config_compensation_images,
                    R.array.config_thermal_compensation_images}) {
                TypedArray images = app.getResources().obtainTypedArray(array);
                for (int i = 0; i < images.length(); i++) {
                    int resId = images.getResourceId(i, 0);
                    mImageNames.put(BitmapFactory.decodeResource(app.getResources(), resId)
                            .getPixel(0, 0), app.getResources().getResourceEntryName(resId));
                }
                images.recycle();
            }
        }
        // The placeholder images are solid, one colour each.
        int firstPixel = bitmap.getPixel(0, 0);
        String name = mImageNames.get(firstPixel);
        return name != null ? name : "image " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + String.format(" #%08x", firstPixel);
    }

    /** Destroys the service, as Android does when it stops it. */
    public void destroy() {
        mController.destroy();
        settle();
    }

    /** Runs on the app's handler thread, as the framework delivers to it, and waits. */
    public void post(Runnable runnable) {
        handler().post(runnable);
        settle();
    }

    private Handler handler() {
        return ReflectionHelpers.getField(manager(), "mHandler");
    }

    /** Runs what is due now on the main looper and the app's handler thread. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (mController != null) {
            shadowOf(handler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void changeDisplay(Consumer<DisplayConfig> change) {
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ClassParameter.from(Consumer.class, change));
        settle();
    }
}
