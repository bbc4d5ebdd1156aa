/*
 * Runs when an alarm fires. It looks up the schedule row whose id came in the intent, shows the
 * row's time in 12-hour form and its title, and plays the row's tone on the alarm stream. If the
 * row is gone it closes at once without ringing. The id field links onCreate to snooze, and the
 * ringtone field links onCreate to stop.
 */
package com.lansano.wake_up;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The ringing screen: shows the alarm's time and title over the lock screen and plays its tone
 * until Stop, or until Snooze when the row allows it.
 */
public class Ringing extends AppCompatActivity {
    /**
     * 5 × 60 × 1000 = 300000 ms, so a snooze rings five minutes later.
     */
    public static final long SNOOZE_TIME = 5 * 60 * 1000;
    String id;
    Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the content view so that an alarm firing on a locked phone wakes the screen
        // and shows above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_ringing);
        id = getIntent().getStringExtra("id");

        // Columns read below: 1 time, 3 title, 4 tone, 6 snooze flag.
        Cursor cursor = new MyDBHelper(this).getReadableDatabase().rawQuery("select * from schedule where id=?", new String[]{id});
        if (!cursor.moveToFirst()) {
            // The row was deleted after this alarm was set.
            cursor.close();
            finish();
            return;
        }
        // A time that fails to parse leaves the layout's own text, and the alarm still rings.
        try {
            // "HH:MM" shown in 12-hour form with AM/PM, as the list shows it.
            String time = new SimpleDateFormat("hh:mm a", Locale.US).format(new SimpleDateFormat("HH:mm", Locale.US).parse(cursor.getString(1)));
            ((TextView) findViewById(R.id.time)).setText(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.title)).setText(cursor.getString(3));
        if (cursor.getString(6).equals("1")) {
            findViewById(R.id.snooze).setVisibility(View.VISIBLE);
        }
        // getRingtone can give null for a URI it cannot open, hence the null checks here and in
        // stop.
        ringtone = RingtoneManager.getRingtone(this, Uri.parse(cursor.getString(4)));
        cursor.close();
        if (ringtone != null) {
            // On the alarm's stream, so that a silenced ringer does not silence the alarm.
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            ringtone.play();
        }
    }

    public void stop(View view) {
        if (ringtone != null) {
            ringtone.stop();
        }
        finish();
    }

    /**
     * Rings the same alarm again SNOOZE_TIME from now, under a request code of its own so that the
     * next alarm (request code 123) stays set.
     */
    public void snooze(View view) {
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("id", id);
        // With FLAG_UPDATE_CURRENT, snoozing again replaces the earlier snooze alarm instead of
        // adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 124, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        long timeOfAlarm = System.currentTimeMillis() + SNOOZE_TIME;
        // setAlarmClock fires at the exact time even while the device idles; the same
        // PendingIntent also serves as the alarm's show intent.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeOfAlarm, pendingIntent), pendingIntent);
        stop(view);
    }
}
