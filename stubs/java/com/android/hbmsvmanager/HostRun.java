/*
 * The README's start command: runs the app as a device would, on the host (Robolectric and the
 * stand-ins in stubs/), playing the host events of the file named by -Devents=FILE, one a line
 * (shared/HOST.md). It prints each event, each call that the display HAL receives, each message
 * that the nano app receives, the overlay windows added or removed with the image shown, and the
 * service's dumpsys on "dump". A restart after boot or restart ends the run.
 * Not part of the normal test run: mvn -B -q test -Dtest=HostRun -Devents=FILE
 */
package com.android.hbmsvmanager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        String events = System.getProperty("events");
        if (events == null) {
            throw new IllegalArgumentException("name the events file: -Devents=FILE");
        }
        Host host = new Host(System.out);
        for (String line : Files.readAllLines(Paths.get(events))) {
            String[] word = line.trim().split("\\s+");
            if (word[0].isEmpty() || word[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (word[0].equals("restart") && host.started()) {
                System.out.println("  run ended: restart is a new process after the old one died,"
                        + " so it only takes the place of boot while the app is not running yet");
                return;
            }
            play(host, word);
            host.printNanoAppMessages();
            host.printOverlayChanges();
        }
    }

    private static void play(Host host, String[] word) throws Exception {
        switch (word[0]) {
            case "hal":
                if (word[1].equals("hbm-supported")) {
                    host.hal.hbmSupported = word[2].equals("1");
                } else if (word[1].equals("lbe-supported")) {
                    host.hal.lbeSupported = word[2].equals("1");
                } else if (word[1].equals("hbm-state")) {
                    host.hal.hbmState = Byte.parseByte(word[2]);
                } else {
                    throw new IllegalArgumentException("unknown hal setting " + word[1]);
                }
                break;
            case "boot":
                host.boot();
                break;
            case "restart":
                host.restart();
                break;
            case "stop":
                host.destroy();
                break;
            case "lux":
                host.lux(Float.parseFloat(word[1]));
                break;
            case "wait":
                host.waitMs(Long.parseLong(word[1]));
                break;
            case "screen":
                host.screen(word[1].equals("on"));
                break;
            case "brightness":
                host.brightness(Float.parseFloat(word[1]), Float.parseFloat(word[2]),
                        Integer.parseInt(word[3]));
                break;
            case "setting":
                host.setting(word[1], Integer.parseInt(word[2]));
                break;
            case "config":
                host.config(word[1], word[2]);
                break;
            case "thermal":
                host.thermal(Integer.parseInt(word[1]),
                        word.length > 2 ? Float.valueOf(word[2]) : null);
                break;
            case "camera":
                host.camera(word[1].equals("open"));
                break;
            case "user":
                host.user(Integer.parseInt(word[1]));
                break;
            case "rotate":
                host.rotate(Integer.parseInt(word[1]));
                break;
            case "devicestate":
                host.deviceState(Integer.parseInt(word[1]));
                break;
            case "dump":
                System.out.print(host.dump());
                break;
            default:
                throw new IllegalArgumentException("unknown event " + word[0]);
        }
    }
}
