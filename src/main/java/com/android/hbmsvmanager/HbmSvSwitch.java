package com.android.hbmsvmanager;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

// Represents the switch of hbmsv.
// Its job is to receive on/off requests, decide whether the request can
// be taken within the on duration limit per window, and turn on/off accordingly
class HbmSvSwitch {
    private static final String TAG = "HbmSvManager";

    // Maintains a history of "on" and "off" events
    private LinkedList<SwitchEvent> mEvents;
    // Current status
    private boolean mStatus;
    // Last requested status
    boolean mRequestStatus;
    // Callback to turn off when the allowed on time ends
    private Runnable mScheduledOff;
    // Callback to retry after rate limited
    private Runnable mScheduledRetry;

    // Cached values from HbmSvManager
    private int mHbmSvWindowMs;
    private int mHbmSvMaxDurMs;
    private int mHbmSvMinDurMs;

    /**
     * Durations are cached in ms as int, so a setting above 2147483 seconds overflows the
     * multiplication.
     */
    HbmSvSwitch(HbmSvSwitchManager switchManager) {
        this.switchManager = switchManager;

        mHbmSvWindowMs = switchManager.hbmSvManager.mHbmSvWindowSeconds * 1000;
        mHbmSvMaxDurMs = switchManager.hbmSvManager.mHbmSvMaxDurationSeconds * 1000;
        mHbmSvMinDurMs = switchManager.hbmSvManager.mHbmSvMinDurationSeconds * 1000;

        mScheduledOff = new Runnable() {
            @Override
            public void run() {
                turnOff(SystemClock.elapsedRealtime());
            }
        };

        mScheduledRetry = new Runnable() {
            @Override
            public void run() {
                tryOn(SystemClock.elapsedRealtime());
            }
        };
    }

    final HbmSvSwitchManager switchManager;

    public void request(boolean on) {
        if (HbmSvManager.DEBUG) {
            Log.d(TAG, "HbmSvSwitch request " + (on? "ON" : "OFF") +
                    " and current switch status: " + (mStatus? "ON" : "OFF"));
        }
        // A request for the state already requested is dropped without touching pending callbacks.
        // After a scheduled off fires, mRequestStatus stays true, so a further ON request is
        // ignored until an OFF request arrives.
        if (mRequestStatus != on) {
            mRequestStatus = on;
        } else {
            return;
        }
        // A pending off or retry belongs to the previous request and must not fire once the
        // request has changed.
        switchManager.mHandler.removeCallbacks(mScheduledOff);
        switchManager.mHandler.removeCallbacks(mScheduledRetry);
        long now = SystemClock.elapsedRealtime();
        if (on && !mStatus) {
            tryOn(now);
        } else if (!on && mStatus) {
            turnOff(now);
        }
    }

    // The switch keeps its status regardless of changes to the parameters.
    // E.g. if the switch is on and the max duration is reduced, it will
    // not be turned off immediately.

    public void onWindowParamsChange() {
        mHbmSvWindowMs = switchManager.hbmSvManager.mHbmSvWindowSeconds * 1000;
        mHbmSvMaxDurMs = switchManager.hbmSvManager.mHbmSvMaxDurationSeconds * 1000;
        mHbmSvMinDurMs = switchManager.hbmSvManager.mHbmSvMinDurationSeconds * 1000;
    }

    public void dump(PrintWriter pw) {
        pw.println("    " + getDumpString("HbmSvSwitch:"));
        pw.println("      mHbmSvWindowMs: " + mHbmSvWindowMs);
        pw.println("      mHbmSvMaxDurMs: " + mHbmSvMaxDurMs);
        pw.println("      mHbmSvMinDurMs: " + mHbmSvMinDurMs);
    }

    private String getDumpString(String title) {
        StringBuilder sb = new StringBuilder(title);
        sb.append("\n\t  History events:\n");
        Iterator<SwitchEvent> iterator = mEvents.iterator();
        SwitchEvent lastOn = null;
        long totalDuration = 0;
        while (iterator.hasNext()) {
            SwitchEvent e = iterator.next();
            sb.append("\t  ");
            sb.append(e.mTimestamp);
            sb.append("\t");
            sb.append(e.mOn? "ON" : "OFF");
            if (e.mOn) {
                lastOn = e;
            } else {
                // An OFF with no ON before it is marked in the dump instead of failing.
                if (lastOn == null) {
                    sb.append("\tERROR");
                } else {
                    long duration = e.mTimestamp - lastOn.mTimestamp;
                    sb.append(" duration: ");
                    sb.append(duration);
                    totalDuration += duration;
                }
            }
            sb.append("\n");
        }

        // A trailing ON is still running, so its time up to now is added to the total.
        if (!mEvents.isEmpty() && mEvents.peekLast().mOn) {
            long now = SystemClock.elapsedRealtime();
            long ongoingDuration = now - mEvents.peekLast().mTimestamp;
            totalDuration += ongoingDuration;
            sb.append("\t  Total ON (until now " + now + "): ");
        } else {
            sb.append("\t  Total ON: ");
        }
        sb.append(totalDuration);
        sb.append(" ms\n");
        sb.append("\t  Request status: ");
        sb.append(mRequestStatus ? "ON" : "OFF");
        sb.append("\n");
        sb.append("\t  Switch status: ");
        sb.append(mStatus ? "ON" : "OFF");

        return sb.toString();
    }

    /**
     * Must run before any other method, since mEvents is only created here. It matches the stored
     * history to the real state passed in.
     */
    final void init(boolean on) {
        mStatus = on;
        mRequestStatus = on;
        mEvents = loadFromFile();
        if (mEvents == null) {
            mEvents = new LinkedList<>();
        }
        if (HbmSvManager.DEBUG) {
            Log.d(TAG, getDumpString("After init with " + (on ? "ON" : "OFF")));
        }

        // If we're restarting/rebooting during on status, we need to
        // compute the remaining time and schedule turning off
        if (mStatus) {
            // An ON status without a trailing ON event cannot be timed, so the switch is forced
            // off.
            if (mEvents.isEmpty() || !mEvents.peekLast().mOn) {
                Log.e(TAG, "HBM SV is on but the last event is not on");
                mStatus = false;
                mRequestStatus = false;
                switchManager.onHbmSvSwitchOn(false);
            } else {
                long lastOn = mEvents.peekLast().mTimestamp;
                long turnOnTime = getTurnOnTime(lastOn);
                if (turnOnTime > 0) {
                    long now = SystemClock.elapsedRealtime();
                    long duration = lastOn + turnOnTime - now;
                    if (duration < 0) {
                        duration = 0;
                    }
                    // Limits the remaining time to the max duration counted from the recorded ON,
                    // and to the max duration itself: after a reboot the recorded ON is on the
                    // previous boot's clock.
                    if (duration > lastOn + mHbmSvMaxDurMs - now) {
                        duration = lastOn + mHbmSvMaxDurMs - now;
                    }
                    if (duration > mHbmSvMaxDurMs) {
                        duration = mHbmSvMaxDurMs;
                    }
                    if (HbmSvManager.DEBUG) {
                        Log.d(TAG, "Recovered from kill/reboot. Keep it on for " +
                                duration + " ms");
                    }
                    switchManager.mHandler.postDelayed(mScheduledOff, duration);
                } else {
                    // The allowed on time is used up, so the switch turns off at once.
                    switchManager.mHandler.post(mScheduledOff);
                }
            }
        } else {
            // Closes a dangling ON so the history keeps alternating ON and OFF.
            if (!mEvents.isEmpty() && mEvents.peekLast().mOn) {
                Log.e(TAG, "HBM SV is off but the last event is on");
                addEvent(SystemClock.elapsedRealtime(), false);
            }
        }
    }

    /**
     * mScheduledRetry also runs this, and each attempt recomputes from the current history.
     */
    final void tryOn(long now) {
        if (HbmSvManager.DEBUG) {
            Log.d(TAG, getDumpString("tryOn at " + now));
        }
        trimEventsOutOfWindow(now);
        long turnOnTime = getTurnOnTime(now);
        if (HbmSvManager.DEBUG) {
            Log.d(TAG, "turn on time at " + now + " is " + turnOnTime + " ms");
        }
        // turn on time > 0 means it can be on right now
        // otherwise its negation is the wait until it can be on
        if (turnOnTime > 0) {
            if (turnOn(now)) {
                if (HbmSvManager.DEBUG) {
                    Log.d(TAG, "Scheduled a turnoff after " + turnOnTime + " ms");
                }
                switchManager.mHandler.postDelayed(mScheduledOff, turnOnTime);
            } else {
                if (HbmSvManager.DEBUG) {
                    Log.d(TAG, "Failed to turn on HbmSvSwitch. " +
                                  "Scheduled a retry in 1s");
                }
                // The manager refused to turn on and nothing was recorded, so the same check runs
                // again in 1 s.
                switchManager.mHandler.postDelayed(mScheduledRetry, 1000);
            }
        } else {
            if (HbmSvManager.DEBUG) {
                Log.d(TAG, "Scheduled a retry after " + (-turnOnTime) + " ms");
            }
            switchManager.mHandler.postDelayed(mScheduledRetry, -turnOnTime);
        }
    }

    /**
     * Returns how long the switch may stay on if turned on at time (positive, capped at the max
     * duration), or minus the wait until it may turn on. Example with window 60000, max 10000, min
     * 6000 and history ON at time-20000, OFF at time-15000: the balance of 5000 is below min, so
     * it returns -35000. At time+35000 the old on period starts leaving the window and it returns
     * 10000. With an empty history it returns 10000.
     */
    private long getTurnOnTime(long time) {
        // First of all, how much on time do we have till reaching
        // the limit of on duration per moving window?
        // < 0 means we're already out of balance
        long balance = getBalance(time);
        long actualTurnOnTime = 0;
        if (balance < 0) {
            Log.w(TAG, "balance is " + balance);
            // An overdrawn balance lowers the result instead of being ignored.
            actualTurnOnTime += balance;
            balance = 0;
        } else {
            if (HbmSvManager.DEBUG) {
                Log.d(TAG, "balance is " + balance);
            }
        }

        long lastEventTime = time - mHbmSvWindowMs;
        // This temporary ON at time ends the walk. It is removed before returning, so nothing may
        // return between here and removeLast.
        mEvents.addLast(new SwitchEvent(time, true));
        Iterator<SwitchEvent> iterator = mEvents.iterator();
        SwitchEvent lastOn = null;

        while (iterator.hasNext()) {
            SwitchEvent e = iterator.next();
            long duration = e.mTimestamp - lastEventTime;
            // Off periods add to the on time, on periods use up the balance
            if (!e.mOn) {
                actualTurnOnTime += duration;
            } else {
                if (balance < duration) {
                    actualTurnOnTime += balance;
                    if (actualTurnOnTime >= mHbmSvMaxDurMs) {
                        actualTurnOnTime = mHbmSvMaxDurMs;
                    }
                    // the balance runs out within this on period
                    lastOn = e;
                    break;
                } else {
                    actualTurnOnTime += duration;
                    balance -= duration;
                }
            }

            if (actualTurnOnTime >= mHbmSvMaxDurMs) {
                actualTurnOnTime = mHbmSvMaxDurMs;
            }
            lastEventTime = e.mTimestamp;
        }
        // if the current time should be turned off rather than on, then decide
        // how much time to wait
        if (actualTurnOnTime < mHbmSvMinDurMs) {
            if (lastOn == null) {
                if (HbmSvManager.DEBUG) {
                    Log.d(TAG, "Error: lastOn is null");
                }
                // The walk ended without using up the balance. It falls back to the temporary ON
                // at time, which gives a wait of a full window minus the time gathered.
                lastOn = mEvents.peekLast();
            }
            actualTurnOnTime = time - mHbmSvWindowMs - lastOn.mTimestamp + actualTurnOnTime;
            if (actualTurnOnTime > 0) {
                Log.e(TAG, "Error!!!");
                actualTurnOnTime = -mHbmSvWindowMs;
            }
        }

        // do not forget to remove the on event created at the beginning
        mEvents.removeLast();
        return actualTurnOnTime;
    }

    /**
     * The ON event is recorded only after the manager accepts, so a refused attempt leaves no
     * history.
     */
    private boolean turnOn(long time) {
        if (HbmSvManager.DEBUG) {
            Log.d(TAG, "HbmSvSwitch ON");
        }
        if (!switchManager.onHbmSvSwitchOn(true)) {
            return false;
        }
        addEvent(time, true);
        mStatus = true;
        return true;
    }

    /**
     * Records OFF before notifying. The manager is told even when the switch is already off, while
     * addEvent drops the repeated event.
     */
    final void turnOff(long time) {
        if (HbmSvManager.DEBUG) {
            Log.d(TAG, "HbmSvSwitch OFF");
        }
        addEvent(time, false);
        mStatus = false;
        switchManager.onHbmSvSwitchOn(false);
    }

    /**
     * Keeps the history alternating and starting with ON: an OFF on an empty history, or a repeat
     * of the last state, is dropped. Every accepted event rewrites the whole file.
     */
    private void addEvent(long time, boolean on) {
        if (mEvents.isEmpty() && !on) {
            Log.w(TAG, "Turn off switch but history is empty");
            return;
        }
        if (!mEvents.isEmpty() && mEvents.peekLast().mOn == on) {
            Log.w(TAG, "Switch is already in status " + (on ? "ON" : "OFF"));
            return;
        }
        mEvents.add(new SwitchEvent(time, on));
        storeToFile();
    }

    /**
     * Drops events before the window start. If the first kept event is OFF, its ON was dropped, so
     * a synthetic ON at the window start is added and only the part inside the window counts. The
     * break must follow addFirst at once, since the iterator cannot continue after the list is
     * changed directly.
     */
    private void trimEventsOutOfWindow(long now) {
        ListIterator<SwitchEvent> iterator = mEvents.listIterator();
        long lastTimestamp = now - mHbmSvWindowMs;
        while (iterator.hasNext()) {
            SwitchEvent e = iterator.next();
            if (e.mTimestamp < lastTimestamp || (e.mTimestamp == lastTimestamp && !e.mOn)) {
                iterator.remove();
            } else {
                if (!e.mOn) {
                    mEvents.addFirst(new SwitchEvent(lastTimestamp, true));
                }
                break;
            }
        }
    }

    /**
     * Returns the max duration minus the completed on time. An open trailing ON is not counted,
     * and a negative result means overdrawn.
     */
    private long getBalance(long now) {
        // Drop OFF events at the head of the history, then sum up the on
        // durations of all on/off pairs and subtract them from the max duration
        long onDuration = 0;
        SwitchEvent lastOn = null;
        while (!mEvents.isEmpty() && !mEvents.peekFirst().mOn) {
            Log.e(TAG, "Error: Event history starts with OFF. Drop it");
            mEvents.removeFirst();
        }

        Iterator<SwitchEvent> iterator = mEvents.iterator();
        while(iterator.hasNext()) {
            SwitchEvent e = iterator.next();
            if (e.mOn) {
                lastOn = e;
            } else {
                // for each pair of on/off events, count the duration on
                onDuration += e.mTimestamp - lastOn.mTimestamp;
            }
        }
        return mHbmSvMaxDurMs - onDuration;
    }

    /**
     * Reads the format written by storeToFile: an int count, then that many SwitchEvent objects.
     * Returns null for a missing file or an unknown class, and init then starts empty.
     */
    private LinkedList<SwitchEvent> loadFromFile() {
        ObjectInputStream ois = null;
        FileInputStream is = null;
        File historyFile = null;
        LinkedList<SwitchEvent> history = null;
        try {
            historyFile = switchManager.hbmSvManager.getHistoryFile();
            is = new FileInputStream(historyFile);
            ois = new ObjectInputStream(is);
            int size = ois.readInt();
            history = new LinkedList<>();
            for (int i = 0; i < size; i++) {
                history.addLast((SwitchEvent)ois.readObject());
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            // Whatever was read before the error is returned, and the file is deleted so it is not
            // read again.
            Log.e(TAG, "Failed to load from file");
            // Failed to load history is not fatal
            if (historyFile != null) {
                historyFile.delete();
            }
        } catch (ClassNotFoundException e) {
            history = null;
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
        return history;
    }

    private void storeToFile() {
        FileOutputStream os = null;
        ObjectOutputStream oos = null;
        try {
            File historyFile = switchManager.hbmSvManager.getHistoryFile();
            os = new FileOutputStream(historyFile);
            oos = new ObjectOutputStream(os);
            oos.writeInt(mEvents.size());
            Iterator<SwitchEvent> iterator = mEvents.iterator();
            while(iterator.hasNext()) {
                oos.writeObject(iterator.next());
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to store events", e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                //ignore
            }
        }
    }
}
