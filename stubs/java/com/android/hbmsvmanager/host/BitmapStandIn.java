/*
 * Stand-in for the graphics stack's Bitmap.wrapHardwareBuffer on the host, which Robolectric
 * answers with null: an ARGB_8888 bitmap of the buffer's size holding the pixels that the
 * graphics buffer stand-in (stubs/jni/hardware_buffer_stub.c) keeps for it, RGBA bytes turned
 * into ARGB colours; null when it keeps no memory for the buffer. The native part lives in
 * libhbmsvmanager_jni, which HbmSvManager loads. Declared in robolectric.properties.
 */
package com.android.hbmsvmanager.host;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class BitmapStandIn extends ShadowLegacyBitmap {

    private static native byte[] pixels(HardwareBuffer buffer);

    @Implementation
    protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
        byte[] rgba = pixels(buffer);
        if (rgba == null) {
            return null;
        }
        int[] colors = new int[buffer.getWidth() * buffer.getHeight()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        return Bitmap.createBitmap(colors, buffer.getWidth(), buffer.getHeight(),
                Bitmap.Config.ARGB_8888);
    }
}
