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

/**
 * House the key implementation of switching on/off hbm sv
 * It keeps away hbm sv if last turning on action will make hbm sv overuses within a period
 */
class HbmSvManager$HbmSvSwitchManager$HbmSvSwitch {
    final HbmSvManager$HbmSvSwitchManager mSwitchManager;
    /**
     * Millisecond limits are kept in int, so a configured value above 2147483 seconds would
     * overflow.
     */
    private int mHbmSvWindowMs;
    private int mHbmSvMaxDurMs;
    private int mHbmSvMinDurMs;
    // Whether HbmSvSwitch is on or off
    private boolean mStatus;
    // Latest requested status.
    // It is always the same as mStatus unless it is getting retried. In this case, mRequestStatus
    // will be ON and mStatus will be OFF for the attempt periods.
    boolean mRequestStatus;
    // Recent SwitchEvents, trimmed to keep the last HbmSvWindow
    private LinkedList mEvents;
    /**
     * Only one of mScheduledOff and mScheduledRetry is pending at a time; request() cancels both.
     */
    private Runnable mScheduledOff;
    private Runnable mScheduledRetry;

    HbmSvManager$HbmSvSwitchManager$HbmSvSwitch(HbmSvManager$HbmSvSwitchManager manager) {
        mSwitchManager = manager;
        mHbmSvWindowMs = mSwitchManager.mManager.mHbmSvWindowSeconds * 1000;
        mHbmSvMaxDurMs = mSwitchManager.mManager.mHbmSvMaxDurationSeconds * 1000;
        mHbmSvMinDurMs = mSwitchManager.mManager.mHbmSvMinDurationSeconds * 1000;
        // Runs when the allowed on-time is used up. If HBM SV is still wanted and more than 5 s of
        // balance remains, the retry waits the minimum duration; otherwise it waits 5000 - balance
        // ms, e.g. a balance of 2000 gives a 3000 ms wait.
        mScheduledOff = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                turnOff(now);
                // Start a try for next round when draining happens if hbmsv is still needed
                if (mRequestStatus) {
                    long bal = getBalance(now);
                    if (bal > 5000) {
                        mSwitchManager.mHandler.postDelayed(mScheduledRetry, mHbmSvMinDurMs);
                    } else {
                        mSwitchManager.mHandler.postDelayed(mScheduledRetry, 5000 - bal);
                    }
            }
        }};
        mScheduledRetry = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                // Okay to perform a retry if user still wants the hbmsv
                if (mRequestStatus) {
                    tryOn(now);
                }
            }};
    }

    public void request(boolean req) {
        if (HbmSvManager.DEBUG) {
            Log.d("HbmSvManager", "HbmSvSwitch request " + (req ? "ON" :"OFF")
                    + " and current switch status: " + (mStatus ? "ON" : "OFF"));
        }
        // Only a change of the requested status acts. A request for OFF during a retry wait just
        // cancels the retry, since mStatus is already false.
        if (mRequestStatus != req) {
            mRequestStatus = req;
            mSwitchManager.mHandler.removeCallbacks(mScheduledOff);
            mSwitchManager.mHandler.removeCallbacks(mScheduledRetry);
            long now = SystemClock.elapsedRealtime();
            if (req) {
                if (!mStatus) {
                    tryOn(now);
                }
            } else {
                if (mStatus) {
                    turnOff(now);
                }
            }
        }
    }

    /**
     * New limits apply from the next tryOn; a turn-off already posted keeps its delay.
     */
    public void onWindowParamsChange() {
        mHbmSvWindowMs = mSwitchManager.mManager.mHbmSvWindowSeconds * 1000;
        mHbmSvMaxDurMs = mSwitchManager.mManager.mHbmSvMaxDurationSeconds * 1000;
        mHbmSvMinDurMs = mSwitchManager.mManager.mHbmSvMinDurationSeconds * 1000;
    }

    public void dump(PrintWriter writer) {
        writer.println("    " + getDumpString("HbmSvSwitch:"));
        writer.println("      mHbmSvWindowMs: " + mHbmSvWindowMs);
        writer.println("      mHbmSvMaxDurMs: " + mHbmSvMaxDurMs);
        writer.println("      mHbmSvMinDurMs: " + mHbmSvMinDurMs);
    }

    private String getDumpString(String prompt) {
        StringBuilder sb = new StringBuilder(prompt);
        sb.append("\n\t  History events:\n");
        HbmSvManager$SwitchEvent lastOn = null;
        long totalOn = 0;
        // Each OFF is paired with the ON before it; an OFF without one is marked ERROR.
        for (HbmSvManager$SwitchEvent e : (LinkedList<HbmSvManager$SwitchEvent>) mEvents) {
            sb.append("\t  ");
            sb.append(e.mTimestamp);
            sb.append("\t");
            sb.append(e.mOn ? "ON" : "OFF");
            if (e.mOn) {
                lastOn = e;
            } else if (lastOn == null) {
                sb.append("\tERROR");
            } else {
                long duration = e.mTimestamp - lastOn.mTimestamp;
                sb.append(" duration: ");
                sb.append(duration);
                totalOn += duration;
            }
            sb.append("\n");
        }
        if (!mEvents.isEmpty() && ((HbmSvManager$SwitchEvent) mEvents.peekLast()).mOn) {
            long now = SystemClock.elapsedRealtime();
            totalOn += now - ((HbmSvManager$SwitchEvent) mEvents.peekLast()).mTimestamp;
            sb.append("\t  Total ON (until now ");
            sb.append(now);
            sb.append("): ");
        } else {
            sb.append("\t  Total ON: ");
        }
        sb.append(totalOn);
        sb.append(" ms\n\t  Request status: ");
        sb.append(mRequestStatus ? "ON" : "OFF");
        sb.append("\n\t  Switch status: ");
        sb.append(mStatus ? "ON" : "OFF");
        return sb.toString();
    }

    /**
     * Called on init, with current status of hbmsv
     * Load historical events and kick off draining of switch, based on current status
     */
    final void init(boolean status) {
        mStatus = status;
        mRequestStatus = status;
        mEvents = loadFromFile();
        if (mEvents == null) {
            mEvents = new LinkedList();
        }
        if (HbmSvManager.DEBUG) Log.d("HbmSvManager", getDumpString("After init with " + (mStatus ? "ON" : "OFF")));
        if (mStatus) {
            // The HAL reports on but the history has no open ON, so the length of the on period
            // cannot be accounted for; the switch is forced off.
            if (mEvents.isEmpty() || !((HbmSvManager$SwitchEvent) mEvents.peekLast()).mOn) {
                Log.e("HbmSvManager", "HBM SV is on but the last event is not on");
                mStatus = false;
                mRequestStatus = false;
                mSwitchManager.onHbmSvSwitchOn(false);
            } else {
                long last = ((HbmSvManager$SwitchEvent) mEvents.peekLast()).mTimestamp;
                long onDuration = getTurnOnTime(last);
                if (onDuration > 0) {
                    // It was on and recovering from kill or reboot
                    long now = SystemClock.elapsedRealtime();
                    // Example: last ON at 1000, allowed 60000, now 31000 gives 30000 ms left.
                    // maxLeft can be negative, and Handler treats a negative delay as 0.
                    long remainingTime = last + onDuration - now;
                    if (remainingTime < 0) {
                        remainingTime = 0;
                    }
                    // Remaining time shall not exceed the max duration counted from the last turn on,
                    // nor the max duration itself: after a reboot the last turn on is on the
                    // previous boot's clock.
                    long maxLeft = last + mHbmSvMaxDurMs - now;
                    if (remainingTime > maxLeft) {
                        remainingTime = maxLeft;
                    }
                    if (remainingTime > mHbmSvMaxDurMs) {
                        remainingTime = mHbmSvMaxDurMs;
                    }
                    if (HbmSvManager.DEBUG) {
                        Log.d("HbmSvManager", "Recovered from kill/reboot. "
                                + "Keep it on for " + remainingTime + " ms");
                    }
                    mSwitchManager.mHandler.postDelayed(mScheduledOff, remainingTime);
                } else {
                    // The allowed on time is used up, so the switch turns off at once.
                    mSwitchManager.mHandler.post(mScheduledOff);
                }
            }
        } else {
            // Closes the dangling ON at the current time so the history again alternates and ends
            // with OFF.
            if (!mEvents.isEmpty() && ((HbmSvManager$SwitchEvent) mEvents.peekLast()).mOn) {
                Log.e("HbmSvManager", "HBM SV is off but the last event is on");
                addEvent(SystemClock.elapsedRealtime(), false);
            }
        }
    }

    /**
     * Tries to turn the switch on for the allowed duration and schedules the turn off.
     * If the switch can't be turned on now, a retry is scheduled instead.
     */
    final void tryOn(long now) {
        // Trimming first keeps only the window's events in the accounting. A failed HAL call
        // retries in 1 s, and a negative result is the wait before the next try.
        if (HbmSvManager.DEBUG) Log.d("HbmSvManager", getDumpString("tryOn at " + now));
        trimEventsOutOfWindow(now);
        long turnonTime = getTurnOnTime(now);
        if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "turn on time at " + now + " is " + turnonTime + " ms");
        if (turnonTime > 0) {
            if (turnOn(now)) {
                if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "Scheduled a turnoff after " + turnonTime + " ms");
                mSwitchManager.mHandler.postDelayed(mScheduledOff, turnonTime);
            } else {
                if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "Failed to turn on HbmSvSwitch. Scheduled a retry in 1s");
                mSwitchManager.mHandler.postDelayed(mScheduledRetry, 1000);
            }
        } else {
            // negate to get the wait period
            if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "Scheduled a retry after " + (-turnonTime) + " ms");
            mSwitchManager.mHandler.postDelayed(mScheduledRetry, -turnonTime);
        }
    }

    /**
     * It checks on/off history and return the time duration for turning on the switch
     * It could be a positive integer, representing the turning on duration.
     * Or a negative integer, representing a wait period before retry.
     */
    private long getTurnOnTime(long checkTime) {
        // Simulates staying on from checkTime while the window slides forward. Old ON intervals
        // leaving the window free as much as is newly used, so they add on-time without draining
        // balance; old OFF gaps free nothing and drain it. Example: window 60 s, max 20 s, no
        // history: balance 20 s and the 60 s gap to checkTime is capped to 20 s of on-time.
        long balance = getBalance(checkTime);
        long onTime = 0;
        if (balance < 0) {
            Log.w("HbmSvManager", "balance is " + balance);
            onTime = balance;
            balance = 0;
        } else {
            if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "balance is " + balance);
        }
        long lastTimestamp = checkTime - mHbmSvWindowMs;
        // Add an ON event at check time, to get duration accounting for check time
        mEvents.addLast(new HbmSvManager$SwitchEvent(checkTime, true));
        HbmSvManager$SwitchEvent lastOn = null;
        for (Iterator iter = mEvents.iterator(); iter.hasNext();) {
            HbmSvManager$SwitchEvent e = (HbmSvManager$SwitchEvent) iter.next();
            long duration = e.mTimestamp - lastTimestamp;
            if (!e.mOn) {
                // Turning off will not cause draining, no need to limit it with balance
                onTime += duration;
            } else {
                if (balance < duration) {
                    // Limited by balance
                    onTime += balance;
                    if (onTime >= mHbmSvMaxDurMs) {
                        onTime = mHbmSvMaxDurMs;
                    }
                    lastOn = e;
                    break;
                }
                // Accumulate on duration toward possible turning-on duration
                onTime += duration;
                balance -= duration;
            }
            if (onTime >= mHbmSvMaxDurMs) {
                // Limited by max duration
                onTime = mHbmSvMaxDurMs;
            }
            lastTimestamp = e.mTimestamp;
        }
        // If the possible on duration is shorter than the minimum, return a wait period
        // for the next try instead. lastOn is null unless the balance limited the duration.
        if (onTime < mHbmSvMinDurMs) {
            if (lastOn == null) {
                if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "Error: lastOn is null");
                lastOn = (HbmSvManager$SwitchEvent) mEvents.peekLast();
            }
            // Return a negative duration to wait for retrying the turn on until it's enough
            onTime = onTime + checkTime - mHbmSvWindowMs - lastOn.mTimestamp;
            if (onTime > 0) {
                Log.e("HbmSvManager", "Error!!!");
                onTime = -mHbmSvWindowMs;
            }
        }
        // Removes the temporary ON added above, so the history is left unchanged on every path.
        mEvents.removeLast();
        return onTime;
    }

    /**
     * Generic routine to set the hbmsv on and add event succinctly
     * Return true if successful, false if it fails.
     */
    private boolean turnOn(long now) {
        // An event is recorded only when the HAL call succeeds, so the history follows the real
        // state.
        if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "HbmSvSwitch ON");
        boolean res = mSwitchManager.onHbmSvSwitchOn(true);
        if (res) {
            addEvent(now, true);
            mStatus = true;
        }
        return res;
    }

    /**
     * Generic routine to turn off hbm sv succinctly
     */
    final void turnOff(long now) {
        // The OFF is recorded before the HAL call and whatever its result.
        if (HbmSvManager.DEBUG) Log.d("HbmSvManager", "HbmSvSwitch OFF");
        addEvent(now, false);
        mStatus = false;
        mSwitchManager.onHbmSvSwitchOn(false);
    }

    /**
     * Keeps the history alternating ON/OFF and never starting with OFF; repeated states are
     * ignored. Every accepted event rewrites the file at once.
     */
    private void addEvent(long time, boolean on) {
        if (mEvents.isEmpty() && !on) {
            Log.w("HbmSvManager", "Turn off switch but history is empty");
            return;
        } else if (!mEvents.isEmpty() && ((HbmSvManager$SwitchEvent) mEvents.peekLast()).mOn == on) {
            Log.w("HbmSvManager", "Switch is already in status " + (on ? "ON" : "OFF"));
            return;
        }
        mEvents.add(new HbmSvManager$SwitchEvent(time, on));
        storeToFile();
    }

    /**
     * Drops events older than the window start, and an OFF exactly at it. If the first kept event
     * is OFF, its ON lay before the window, so an ON at the window start is inserted. Example:
     * window 60 s, now 100 s, ON 30, OFF 50 becomes ON 40, OFF 50.
     */
    private void trimEventsOutOfWindow(long now) {
        ListIterator iter = mEvents.listIterator();
        long winBegin = now - mHbmSvWindowMs;
        while (iter.hasNext()) {
            HbmSvManager$SwitchEvent e = (HbmSvManager$SwitchEvent) iter.next();
            if (e.mTimestamp < winBegin || (e.mTimestamp == winBegin && !e.mOn)) {
                iter.remove();
            } else {
                if (!e.mOn) {
                    mEvents.addFirst(new HbmSvManager$SwitchEvent(winBegin, true));
                }
                break;
            }
        }
    }

    /**
     * Get remaining ON duration for the HBM SV switch
     * @param now time stamp now
     */
    private long getBalance(long now) {
        // Max duration minus the closed ON-to-OFF intervals; a trailing open ON is not counted.
        // The result is negative when the history holds more on-time than the current max.
        long rem = mHbmSvMaxDurMs;
        while (!mEvents.isEmpty() && !((HbmSvManager$SwitchEvent) mEvents.peekFirst()).mOn) {
            Log.e("HbmSvManager", "Error: Event history starts with OFF. Drop it");
            mEvents.removeFirst();
        }
        long duration = 0;
        HbmSvManager$SwitchEvent lastOn = null;
        for (Iterator iter = mEvents.iterator(); iter.hasNext();) {
            HbmSvManager$SwitchEvent e = (HbmSvManager$SwitchEvent) iter.next();
            if (e.mOn) {
                lastOn = e;
            } else {
                duration += e.mTimestamp - lastOn.mTimestamp;
            }
        }
        rem -= duration;
        return rem;
    }

    /**
     * On init, load event history from a file.
     */
    private LinkedList loadFromFile() {
        // The file holds an int count followed by that many serialized SwitchEvent objects.
        // Returns null when the file is missing or unreadable. An unreadable file is deleted after
        // an IOException, so the next start begins empty.
        ObjectInputStream is = null;
        FileInputStream in = null;
        File f = null;
        LinkedList res = null;
        try {
            f = mSwitchManager.mManager.getHistoryFile();
            in = new FileInputStream(f);
            is = new ObjectInputStream(in);
            int count = is.readInt();
            res = new LinkedList();
            for (int i = 0; i < count; i++) {
                res.addLast((HbmSvManager$SwitchEvent) is.readObject());
            }
            return res;
        } catch (FileNotFoundException e) {
            // No history stored yet
        } catch (ClassNotFoundException e) {
            res = null;
        } catch (IOException e) {
            Log.e("HbmSvManager", "Failed to load from file");
            if (f != null) {
                f.delete();
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return res;
    }

    /**
     * Store impacting event history to a file
     */
    private void storeToFile() {
        // Rewrites the whole file; a failure is only logged and the in-memory history stays.
        FileOutputStream out = null;
        ObjectOutputStream os = null;
        try {
            File f = mSwitchManager.mManager.getHistoryFile();
            out = new FileOutputStream(f);
            os = new ObjectOutputStream(out);
            os.writeInt(mEvents.size());
            for (HbmSvManager$SwitchEvent e : (LinkedList<HbmSvManager$SwitchEvent>) mEvents) {
                os.writeObject(e);
            }
        } catch (IOException e) {
            Log.e("HbmSvManager", "Failed to store events", e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Scheduled turn-off step. It turns the switch off and, if an ON request is still pending, tries
     * to turn it on again right away, which restarts the cycle.
     */
    static class ScheduledOffRunnable implements Runnable {
        private static final String TAG = "HbmSvManager";

        final HbmSvManager$HbmSvSwitchManager$HbmSvSwitch mSwitch;

        ScheduledOffRunnable(HbmSvManager$HbmSvSwitchManager$HbmSvSwitch hbmSvSwitch) {
            mSwitch = hbmSvSwitch;
        }

        @Override
        public void run() {
            if (HbmSvManager.DEBUG) Log.d(TAG, "Scheduled turn off HBM SV switch");
            final long now = SystemClock.elapsedRealtime();
            mSwitch.turnOff(now);
            if (mSwitch.mRequestStatus) {
                if (HbmSvManager.DEBUG) Log.d(TAG, "Still in request ON status, try next ON");
                mSwitch.tryOn(now);
            }
        }
    }

    /**
     * Scheduled retry to turn the HBM SV switch on, using the current elapsed-realtime clock as the
     * attempt time.
     */
    static class ScheduledRetryRunnable implements Runnable {
        private static final String TAG = "HbmSvManager";

        final HbmSvManager$HbmSvSwitchManager$HbmSvSwitch mSwitch;

        ScheduledRetryRunnable(HbmSvManager$HbmSvSwitchManager$HbmSvSwitch hbmSvSwitch) {
            mSwitch = hbmSvSwitch;
        }

        @Override
        public void run() {
            final long now = SystemClock.elapsedRealtime();
            if (HbmSvManager.DEBUG) Log.d(TAG, "Scheduled retry to turn on HBM SV switch");
            mSwitch.tryOn(now);
        }
    }
}
