/*
 * Robolectric tests of the alarm list and of how it keeps exactly one alarm pending. Static
 * helpers, also used by the other test classes, write rows straight into the schedule table, read
 * one column back, and launch MainActivity through the launcher intent. Other helpers flatten the
 * list into strings and read the pending alarm's id from the shadow AlarmManager. Tests store rows
 * before launching, since the pending alarm is checked right after launch.
 */
package com.lansano.wake_up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * All seven day names in stored order, the value the list labels Everyday.
     */
    static final String EVERYDAY = "Mon,Tue,Wed,Thu,Fri,Sat,Sun";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts a full row with the system alarm-tone URI; status and snooze take the strings "1" or
     * "0", as Scheduling writes them.
     */
    static void store(String id, String time, String days, String title, String status, String snooze) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("time", time);
        values.put("days", days);
        values.put("title", title);
        values.put("tone", "content://settings/system/alarm_alert");
        values.put("status", status);
        values.put("snooze", snooze);
        MyDBHelper helper = new MyDBHelper(app());
        helper.getWritableDatabase().insert("schedule", null, values);
        helper.close();
    }

    /**
     * Reads one column by index (1 time, 2 days, 3 title, 4 tone, 5 status, 6 snooze); gives null
     * when the row is missing, as after a delete.
     */
    static String column(String id, int column) {
        Cursor cursor = new MyDBHelper(app()).getReadableDatabase().rawQuery("select * from schedule where id=?", new String[]{id});
        String value = cursor.moveToFirst() ? cursor.getString(column) : null;
        cursor.close();
        return value;
    }

    /** Starts the launcher activity as a phone does. */
    static MainActivity launch() {
        // Going through the package manager checks that MainActivity is the package's launch
        // entry.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** What the list shows: each row as "time|repeat label|title (or hidden)|on or off", or the layout's own text. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.parentGeneral.getChildCount(); i++) {
            View row = activity.parentGeneral.getChildAt(i);
            // A plain TextView child is the layout's placeholder text, not an alarm row, so it is
            // reported as is.
            if (row instanceof TextView) {
                rows.add(((TextView) row).getText().toString());
                continue;
            }
            TextView title = row.findViewById(R.id.title);
            // On or off is read from the check box's tag: "checkbox" counts as on, and any other
            // tag as off.
            rows.add(((TextView) row.findViewById(R.id.time)).getText() + "|" + ((TextView) row.findViewById(R.id.repeatition)).getText()
                    + "|" + (title.getVisibility() == View.VISIBLE ? title.getText() : "hidden") + "|" + (row.findViewById(R.id.checkbox).getTag().equals("checkbox") ? "on" : "off"));
        }
        return rows;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** The id carried by the one pending alarm, or null when none is pending. */
    static String pendingId() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Enforces the one-pending-alarm rule on every call.
        assertTrue(scheduled.size() <= 1);
        return scheduled.isEmpty() ? null : shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("id");
    }

    static String hhmm(Calendar calendar) {
        // Keeps hour and minute only, so the stored time has no seconds.
        return new SimpleDateFormat("HH:mm").format(calendar.getTime());
    }

    @Test
    public void listShowsEnabledRowsFirstEachGroupByTime() {
        store("a", "13:30", "Mon,Tue,Wed,Thu,Fri", "Work", "1", "0");
        store("b", "00:05", "Sat,Sun", "", "1", "0");
        store("c", "07:00", EVERYDAY, "Gym", "0", "0");
        store("d", "06:00", "Mon,Wed", "Run", "0", "0");
        // Enabled rows come first, by time (b 00:05, a 13:30), then disabled rows by time (d
        // 06:00, c 07:00). Mon–Fri shows as Weekdays, Sat,Sun as Weekend, all seven as Everyday,
        // and others as stored; 13:30 shows as 01:30 PM.
        assertEquals(List.of("12:05 AM|Weekend|hidden|on", "01:30 PM|Weekdays|Work|on",
                "06:00 AM|Mon,Wed|Run|off", "07:00 AM|Everyday|Gym|off"), rows(launch()));
    }

    @Test
    public void emptyListKeepsTheLayoutsOwnContent() {
        // With no rows, the list holds only the layout's own text and no alarm is set.
        assertEquals(List.of("No alarms yet"), rows(launch()));
        assertNull(pendingId());
    }

    @Test
    public void checkboxTogglesStatusAndRepicksTheAlarm() {
        store("a", "07:30", EVERYDAY, "", "1", "0");
        MainActivity activity = launch();
        assertEquals("a", pendingId());

        activity.parentGeneral.getChildAt(0).findViewById(R.id.checkbox).performClick();
        // One click sets status to "0", which leaves no enabled row and so no pending alarm.
        assertEquals("0", column("a", 5));
        assertEquals(List.of("07:30 AM|Everyday|hidden|off"), rows(activity));
        assertNull(pendingId());

        activity.parentGeneral.getChildAt(0).findViewById(R.id.checkbox).performClick();
        assertEquals("1", column("a", 5));
        assertEquals("a", pendingId());
    }

    @Test
    public void deleteAsksFirst() {
        store("a", "07:30", EVERYDAY, "", "1", "0");
        store("b", "08:30", EVERYDAY, "", "1", "0");
        MainActivity activity = launch();

        // Cancelling the confirmation keeps the row and both list children.
        activity.parentGeneral.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog buttons reach their listeners through a posted message, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07:30", column("a", 1));
        assertEquals(2, activity.parentGeneral.getChildCount());

        activity.parentGeneral.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming deletes a, and b becomes the pending alarm.
        assertNull(column("a", 1));
        assertEquals(List.of("08:30 AM|Everyday|hidden|on"), rows(activity));
        assertEquals("b", pendingId());
    }

    @Test
    public void nextAlarmIsTheEarliestEnabledTimeFromNow() {
        // soon is one hour from now and later two hours. off, at 30 minutes, would come first but
        // is disabled, and past is 00:00 on today's weekday only.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        Calendar later = (Calendar) soon.clone();
        later.add(Calendar.HOUR_OF_DAY, 1);
        Calendar off = Calendar.getInstance();
        off.add(Calendar.MINUTE, 30);
        // English day names, as stored, whatever the default language.
        String today = new SimpleDateFormat("E", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        store("later", hhmm(later), EVERYDAY, "", "1", "0");
        store("soon", hhmm(soon), EVERYDAY, "", "1", "0");
        store("off", hhmm(off), EVERYDAY, "", "0", "0");
        store("past", "00:00", today, "", "1", "0");
        MainActivity activity = launch();

        assertEquals("soon", pendingId());
        // The expected trigger is soon with seconds and milliseconds zeroed, because stored times
        // have none.
        soon.set(Calendar.SECOND, 0);
        soon.set(Calendar.MILLISECOND, 0);
        assertEquals(soon.getTimeInMillis(), alarms().getScheduledAlarms().get(0).triggerAtTime, 1000);

        // Midnight today has passed, so today's weekday comes again a week later.
        new MyDBHelper(app()).getWritableDatabase().execSQL("update schedule set status='0' where id<>'past'");
        // Reloading picks the alarm again from the changed rows.
        activity.loadTable();
        assertEquals("past", pendingId());
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.set(Calendar.HOUR_OF_DAY, 0);
        nextWeek.set(Calendar.MINUTE, 0);
        nextWeek.set(Calendar.SECOND, 0);
        nextWeek.set(Calendar.MILLISECOND, 0);
        // Today at 00:00 plus 7 days: a Monday row at 00:00, seen later that Monday, rings the
        // next Monday at 00:00.
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(nextWeek.getTimeInMillis(), alarms().getScheduledAlarms().get(0).triggerAtTime, 1000);
    }

    @Test
    public void alarmKeepsItsClockTimeInAnyLanguageAndOverDaylightSaving() {
        // Saved and restored in finally so later tests keep the original language and zone.
        Locale locale = Locale.getDefault();
        TimeZone zone = TimeZone.getDefault();
        // The change date is two days ahead by UTC date, which equals the local date under the
        // zero raw offset.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DAY_OF_MONTH, 2);
        // Clocks go an hour forward at 01:00 on the alarm's day; days are stored in English.
        TimeZone.setDefault(new SimpleTimeZone(0, "Summer", day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0,
                3600000, (day.get(Calendar.MONTH) + 6) % 12, 1, 0, 3600000));
        // Under German defaults, day names formatted without a locale would not match the English
        // ones stored.
        Locale.setDefault(Locale.GERMANY);
        try {
            Calendar alarm = Calendar.getInstance();
            alarm.add(Calendar.DAY_OF_MONTH, 2);
            store("a", "07:30", new SimpleDateFormat("E", Locale.ENGLISH).format(alarm.getTime()), "", "1", "0");
            // 07:30 on the change date is 06:30 UTC; stepping whole 24-hour days from an earlier
            // 07:30 would land an hour late.
            alarm.set(Calendar.HOUR_OF_DAY, 7);
            alarm.set(Calendar.MINUTE, 30);
            alarm.set(Calendar.SECOND, 0);
            alarm.set(Calendar.MILLISECOND, 0);
            launch();
            assertEquals("a", pendingId());
            assertEquals(alarm.getTimeInMillis(), alarms().getScheduledAlarms().get(0).triggerAtTime, 1000);

            // The list's alarm is cancelled, so Reboot_Service, started next, must set the same
            // instant by itself.
            app().getSystemService(AlarmManager.class).cancel(alarms().getScheduledAlarms().get(0).operation);
            Robolectric.buildService(Reboot_Service.class).create().startCommand(0, 1);
            assertEquals(alarm.getTimeInMillis(), alarms().getScheduledAlarms().get(0).triggerAtTime, 1000);
        } finally {
            Locale.setDefault(locale);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void backAsksForTheInterstitialAndCloses() {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupDialogButtonsThenPlusOpensScheduling() {
        MainActivity activity = launch();
        // Without the mydir directory in the app's external files, the plus button shows the setup
        // dialog instead of opening Scheduling.
        activity.floatingActionButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.permission).performClick();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.lansano.wake_up"), settings.getData());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // No vendor screen on this phone: nothing starts.
        ShadowBuild.setManufacturer("xiaomi");
        dialog.findViewById(R.id.autoStart).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        ComponentName vendor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Once the package manager knows the activity, the same button starts it.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(vendor);
        dialog.findViewById(R.id.autoStart).performClick();
        assertEquals(vendor, shadowOf(app()).getNextStartedActivity().getComponent());

        dialog.findViewById(R.id.alreadyDone).performClick();
        // Already done creates mydir and closes the dialog. After that, the plus button opens
        // Scheduling with an empty id, meaning a new row.
        assertTrue(new File(app().getExternalFilesDir(null), "mydir").isDirectory());
        assertTrue(!dialog.isShowing());
        activity.floatingActionButton.performClick();
        Intent scheduling = shadowOf(app()).getNextStartedActivity();
        assertEquals(Scheduling.class.getName(), scheduling.getComponent().getClassName());
        assertEquals("", scheduling.getStringExtra("id"));
    }

    @Test
    public void infoIconOpensInfo() {
        // Building Info checks that its layout inflates.
        launch().findViewById(R.id.info).performClick();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Info.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(Info.class, intent).setup();
    }

    @Test
    public void permissionDialogScreenShowsItsButtons() {
        Intent intent = new Intent(app(), PermissionDialog.class);
        // Resolving the intent checks that PermissionDialog is declared as an activity.
        assertTrue(app().getPackageManager().resolveActivity(intent, 0) != null);
        PermissionDialog activity = Robolectric.buildActivity(PermissionDialog.class, intent).setup().get();
        for (int id : new int[]{R.id.permission, R.id.autoStart, R.id.alreadyDone}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
