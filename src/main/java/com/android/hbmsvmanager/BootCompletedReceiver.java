package com.android.hbmsvmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts HbmSvService once the device has booted, telling it that this start comes from boot.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, HbmSvService.class)
                    .putExtra(HbmSvService.EXTRA_BOOT_COMPLETED, true));
        }
    }
}
