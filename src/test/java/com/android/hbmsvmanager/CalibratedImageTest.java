/*
 * Checks that the manager's readCompensationImage fills a 4x3 RGBA hardware buffer from a raw file
 * and returns 0 only when the file holds exactly 4 × 3 × 4 bytes. Each test boots the host first
 * so that the manager exists.
 */
package com.android.hbmsvmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CalibratedImageTest {

    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    private final Host mHost = new Host();
    private final HardwareBuffer mBuffer = HardwareBuffer.create(4, 3, HardwareBuffer.RGBA_8888, 1,
            HardwareBuffer.USAGE_CPU_WRITE_RARELY);

    @Before
    public void boot() {
        mHost.boot();
    }

    private int read(String file) {
        return mHost.manager().readCompensationImage(mBuffer, file);
    }

    private String imageFile(int bytes) throws Exception {
        File file = mFolder.newFile();
        byte[] rgba = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Byte i holds i + 1, so every byte is distinct and pixel (x, y) starts at byte (y * 4
            // + x) * 4.
            rgba[i] = (byte) (i + 1);
        }
        Files.write(file.toPath(), rgba);
        return file.getPath();
    }

    @Test
    public void aFileOfWidthTimesHeightTimesFourBytesIsRead() throws Exception {
        assertEquals(0, read(imageFile(4 * 3 * 4)));
        Bitmap image = Bitmap.wrapHardwareBuffer(mBuffer, null);
        // getPixel returns ARGB, so bytes 1, 2, 3 and 4 read as R, G, B and A give 0x04010203.
        assertEquals(0x04010203, image.getPixel(0, 0));
        // Pixel (3, 2) starts at byte 44, which holds 45 to 48 (0x2d to 0x30), giving 0x302d2e2f.
        assertEquals(0x302d2e2f, image.getPixel(3, 2));
    }

    @Test
    public void aMissingFileOrAWrongSizeFails() throws Exception {
        assertNotEquals(0, read(mFolder.getRoot() + "/none"));
        // A file one byte short of 48 is enough to fail.
        assertNotEquals(0, read(imageFile(4 * 3 * 4 - 1)));
    }
}
