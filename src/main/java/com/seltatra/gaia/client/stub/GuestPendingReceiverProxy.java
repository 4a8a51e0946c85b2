/*
 * Unwraps the target intent carried in a PendingIntentData and sends it as a broadcast, copying
 * the alarm count extra across when the incoming intent has one.
 */
package com.seltatra.gaia.client.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.client.report.ErrorReporter;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.PendingIntentData;

public class GuestPendingReceiverProxy extends BroadcastReceiver {

    private static final String logTag = LogTags.forClass(GuestPendingReceiverProxy.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Logger.debugFormat(logTag, "onReceive() with intent: %s", intent);
            PendingIntentData wrapper = new PendingIntentData(intent);
            Intent broadcast = wrapper.targetIntent;
            if (null != broadcast) {
                // -1 marks a missing extra, so only a count really present on the outer intent is
                // copied.
                int count = intent.getIntExtra(Intent.EXTRA_ALARM_COUNT, -1);
                if (count != -1) {
                    broadcast.putExtra(Intent.EXTRA_ALARM_COUNT, count);
                }
                context.sendBroadcast(broadcast);
            }
        } catch (Throwable t) {
            Logger.error(logTag, "send broadcast exception: ", t);
            ErrorReporter.get().report(t, "", "", "PendingReceiver", null);
        }
    }
}
