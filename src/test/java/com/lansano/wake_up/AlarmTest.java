/*
 * Robolectric tests that follow a stored alarm from its pending AlarmManager entry through
 * AlarmReceiver to the Ringing screen, and the boot path through Reboot_Service. ring() fires the
 * single scheduled PendingIntent, checks that the receiver started both Ringing and the service,
 * and builds Ringing from the captured intent. Rows, launching and pending-alarm lookups come from
 * MainActivityTest's static helpers, so each test stores rows before launch() sets the alarm that
 * ring() fires.
 */
package com.lansano.wake_up;

import static com.lansano.wake_up.MainActivityTest.EVERYDAY;
import static com.lansano.wake_up.MainActivityTest.alarms;
import static com.lansano.wake_up.MainActivityTest.app;
import static com.lansano.wake_up.MainActivityTest.launch;
import static com.lansano.wake_up.MainActivityTest.pendingId;
import static com.lansano.wake_up.MainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The runner gives every test fresh application state, so rows stored by one test do not reach the
 * next.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /** The pending alarm reaches AlarmReceiver; the ringing screen it starts is returned. */
    static Ringing ring() throws Exception {
        // Lets the shadow media player accept any tone URI, so that Ringtone can start playing it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Ringtone does not start when the alarm stream's volume is zero, so the volume is raised
        // first.
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Sends the single scheduled PendingIntent by hand, as AlarmManager would at its time.
        alarms().getScheduledAlarms().get(0).operation.send();
        // Idling the main looper delivers the broadcast to AlarmReceiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Ringing.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Reboot_Service.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Ringing is built from the intent the receiver started, so it reads that intent's id
        // extra.
        return Robolectric.buildActivity(Ringing.class, intent).setup().get();
    }

    @Test
    public void ringingShowsTheAlarmAndSnoozeRingsItAgain() throws Exception {
        store("a", "19:45", EVERYDAY, "Dinner", "1", "1");
        launch();
        Ringing ringing = ring();
        assertEquals("a", ringing.id);
        // The stored 19:45 is shown as 07:45 PM.
        assertEquals("07:45 PM", ((TextView) ringing.findViewById(R.id.time)).getText().toString());
        assertEquals("Dinner", ((TextView) ringing.findViewById(R.id.title)).getText().toString());
        assertTrue(ringing.ringtone.isPlaying());

        ringing.findViewById(R.id.snooze).performClick();
        assertFalse(ringing.ringtone.isPlaying());
        assertTrue(ringing.isFinishing());
        // The next alarm (request code 123) stays beside the snooze alarm.
        assertEquals(2, alarms().getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertEquals("a", shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
            if (shadowOf(alarm.operation).getRequestCode() != 123) {
                // The snooze alarm is the one not under request code 123; it must be due within a
                // second of now plus five minutes.
                assertEquals(System.currentTimeMillis() + Ringing.SNOOZE_TIME, alarm.triggerAtTime, 1000);
            }
        }
    }

    @Test
    public void stopEndsTheRingingWithoutSnooze() throws Exception {
        store("a", "06:00", EVERYDAY, "", "1", "0");
        launch();
        Ringing ringing = ring();
        // The row was stored with snooze "0", so the button stays hidden.
        assertEquals(View.GONE, ringing.findViewById(R.id.snooze).getVisibility());
        ringing.findViewById(R.id.stop).performClick();
        assertFalse(ringing.ringtone.isPlaying());
        assertTrue(ringing.isFinishing());
        // Stop sets no alarm, so the single pending alarm is still the next one for "a".
        assertEquals("a", pendingId());
    }

    @Test
    public void bootSetsOneAlarmThatTheListCanTurnOff() {
        store("late", "23:59", EVERYDAY, "", "1", "0");
        store("early", "00:00", EVERYDAY, "", "1", "0");
        store("off", "23:58", EVERYDAY, "", "0", "0");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app()).getNextStartedService();
        // Starts the service from the intent the boot broadcast produced, with start id 1.
        ServiceController<Reboot_Service> controller = Robolectric.buildService(Reboot_Service.class, service).create().startCommand(0, 1);
        // 00:00 has passed today, so the earliest is 23:59 today, or 00:00 tomorrow from 23:59 on.
        String next = pendingId();
        assertTrue(next.equals("late") || next.equals("early"));

        MainActivity activity = launch();
        assertEquals(next, pendingId());
        for (int i = 0; i < 2; i++) {
            // Row 0 is the earliest enabled alarm. Switching it off moves it below the enabled
            // rows, so the second click switches off the other one.
            activity.parentGeneral.getChildAt(0).findViewById(R.id.checkbox).performClick();
        }
        assertNull(pendingId());
        // Started again, as each ring does, the service reads the rows afresh.
        new MyDBHelper(app()).getWritableDatabase().execSQL("update schedule set status='1' where id='off'");
        controller.startCommand(0, 2);
        assertEquals("off", pendingId());
    }
}
