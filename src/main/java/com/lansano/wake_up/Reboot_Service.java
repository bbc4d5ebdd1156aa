/*
 * Rebuilds the single pending alarm from the database without any UI, using the same steps as
 * MainActivity. onStartCommand reads the rows whose status is "1" into activeRow. With at least
 * one such row it calls startAlarm, which schedules the earliest upcoming occurrence within eight
 * days; with none it cancels the alarm. The database is closed before the method returns
 * START_STICKY, which asks the system to restart the service if it is killed.
 */
package com.lansano.wake_up;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Reboot_Service extends Service {
    ArrayList<ArrayList<String>> activeRow = new ArrayList<>();
    /**
     * Refers to the service itself; it is used only from onStartCommand onwards, after the system
     * has attached the base context.
     */
    Context context=this;
    public static  final String TAG ="OnStartcommand";
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG,"onReceive");

        // Cleared because the service instance, and this list with it, persists across repeated
        // start commands.
        activeRow.clear();
        SQLiteDatabase database = new MyDBHelper(context).getReadableDatabase();

        // Columns come in table order: 0 id, 1 time "HH:MM", 2 days, 3 title, 4 tone, 5 status.
        // Text ordering of two-digit hours gives clock order.
        Cursor cursor = database.rawQuery("select * from schedule where status=? order by time ASC", new String[]{"1"});
        if(cursor.getCount()>0) {
            while(cursor.moveToNext())
            {
                ArrayList<String> row = new ArrayList<>();
                row.add(cursor.getString(0));
                row.add(cursor.getString(1));
                row.add(cursor.getString(2));
                row.add(cursor.getString(3));
                row.add(cursor.getString(4));
                row.add(cursor.getString(5));
                activeRow.add(row);
            }
            startAlarm();

        }
        else {
            cancelAllAlarm();
        }
        cursor.close();
        database.close();

        return Service.START_STICKY;
    }

    /**
     * Same search as MainActivity.startAlarm: day offsets 0 to 7, rows in time order, and the
     * first match not yet past is scheduled before the search stops.
     */
    public void startAlarm() {

        SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.ENGLISH);

        for (int k = 0; k < 8; k++) {


            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, k);
            String day = dayFormat.format(calendar.getTime());


            for (int i = 0; i < activeRow.size(); i++) {
                String time = activeRow.get(i).get(1);

                int index = activeRow.get(i).get(2).indexOf(day);
                if (index >= 0) {

                    long timeOfAlarmClock = actualTimeOfAlarm(time, k);
                    long timeOfCurrentTime = new Date().getTime();
                    Log.i(TAG, timeOfAlarmClock + ":" + timeOfCurrentTime);
                    if (timeOfAlarmClock >= timeOfCurrentTime) {

                        setAlarm((timeOfAlarmClock - timeOfCurrentTime),activeRow.get(i).get(0));
                        Log.i("MainActivityId", activeRow.get(i).get(0));
                        return;
                    }

                }


            }
        }
    }

    /**
     * "HH:MM" on the local clock, onDay days from today, as absolute ms; a daylight-saving change
     * before it is counted.
     */
    public long actualTimeOfAlarm(String time, int onDay) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Same "HH:MM" precondition as in MainActivity: "07:30" with onDay 1 gives today at
        // 07:30:00.000, then one day later.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, onDay);

        return calendar.getTimeInMillis();
    }


    /**
     * Uses AlarmReceiver and request code 123 like MainActivity.setAlarm, so whichever of the two
     * runs last defines the pending alarm.
     */
    public void setAlarm(long delay,String id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id",id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,123,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        long atCurrentTime = System.currentTimeMillis();
        long timeOfAlarm = atCurrentTime + delay;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeOfAlarm, pendingIntent), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeOfAlarm, pendingIntent);
            }

        }

    /**
     * FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this identity and always returns
     * a new one, so the alarm matching it is then removed.
     */
    public void cancelAllAlarm() {

        Intent intent = new Intent(context,AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,123,intent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Binding is not offered; the service runs only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
