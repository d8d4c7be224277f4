package com.android.hbmsvmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/** Writes a switch history file as HbmSvSwitch stores it: pairs of timestamp and on. */
final class History {
    static void write(File file, Object... events) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeInt(events.length / 2);
            for (int i = 0; i < events.length; i += 2) {
                out.writeObject(new SwitchEvent(((Number) events[i]).longValue(), (Boolean) events[i + 1]));
            }
        }
    }
}
