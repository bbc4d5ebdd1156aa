/*
 * Turns a fired alarm into the ringing screen by passing the row id from the alarm's intent on to
 * Ringing. It then starts Reboot_Service, which picks and sets the following alarm.
 */
package com.lansano.wake_up;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the pending alarm: shows the ringing screen for the row's id, and has Reboot_Service
 * set the next alarm from the database, since only one alarm is ever pending.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent ringing = new Intent(context, Ringing.class);
        ringing.putExtra("id", intent.getStringExtra("id"));
        // A receiver's context has no activity task, so the new-task flag is needed to start
        // Ringing.
        ringing.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(ringing);
        context.startService(new Intent(context, Reboot_Service.class));
    }
}
