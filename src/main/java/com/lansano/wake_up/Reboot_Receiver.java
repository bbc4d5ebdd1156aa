/*
 * On any broadcast delivered to it, starts Reboot_Service, which recomputes the pending alarm from
 * the database.
 */
package com.lansano.wake_up;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Reboot_Receiver extends BroadcastReceiver {
   public static final  String  TAG="dana";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("omri","Before");
        Intent i=new Intent(context,Reboot_Service.class);
        context.startService(i);
        Log.i("dana","After");
    }
}
