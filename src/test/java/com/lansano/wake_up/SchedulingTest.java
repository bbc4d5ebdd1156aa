/*
 * Robolectric tests of adding and editing alarms through Scheduling, each following the intents
 * the app actually starts. open() builds Scheduling from the next started activity, and
 * backToList() builds the MainActivity that saving or going back starts. count() gives the number
 * of stored rows, while the MainActivityTest helpers store rows, read columns and read the pending
 * alarm.
 */
package com.lansano.wake_up;

import static com.lansano.wake_up.MainActivityTest.app;
import static com.lansano.wake_up.MainActivityTest.column;
import static com.lansano.wake_up.MainActivityTest.launch;
import static com.lansano.wake_up.MainActivityTest.pendingId;
import static com.lansano.wake_up.MainActivityTest.rows;
import static com.lansano.wake_up.MainActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {

    /** Follows the started intent into Scheduling as the app opens it. */
    static Scheduling open() {
        // Fails unless the next started activity is Scheduling, then builds it from that same
        // intent and its id extra.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Scheduling.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Scheduling.class, intent).setup().get();
    }

    static MainActivity backToList() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static long count() {
        return DatabaseUtils.queryNumEntries(new MyDBHelper(app()).getReadableDatabase(), "schedule");
    }

    @Test
    public void addStoresAnEnabledRowAndTheListShowsIt() {
        // With mydir present, the plus button skips the setup dialog and goes straight to
        // Scheduling.
        new File(app().getExternalFilesDir(null), "mydir").mkdirs();
        launch().floatingActionButton.performClick();
        Scheduling scheduling = open();
        // A new row is opened with an empty id.
        assertEquals("", scheduling.id);
        ((TimePicker) scheduling.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) scheduling.findViewById(R.id.timePicker)).setMinute(5);
        LinearLayout days = scheduling.findViewById(R.id.days);
        // Children 0 and 2 are Mon and Wed, stored as "Mon,Wed".
        days.getChildAt(0).performClick();
        days.getChildAt(2).performClick();
        ((EditText) scheduling.findViewById(R.id.title)).setText("Work");
        // Clicking the unchecked snooze box checks it, so column 6 ends as "1".
        scheduling.findViewById(R.id.snooze).performClick();

        // Before any pick, the tone is the system's default alarm URI.
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI.toString(), scheduling.tone);
        scheduling.findViewById(R.id.tone).performClick();
        Intent picker = shadowOf(scheduling).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // An OK result carrying the chosen URI, which onActivityResult stores in tone.
        shadowOf(scheduling).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        scheduling.findViewById(R.id.save).performClick();
        assertTrue(scheduling.isFinishing());
        MainActivity list = backToList();
        assertEquals(List.of("07:05 AM|Mon,Wed|Work|on"), rows(list));
        String id = pendingId();
        // New ids are the save time in milliseconds, so all digits.
        assertTrue(id.matches("[0-9]+"));
        assertEquals(List.of("07:05", "Mon,Wed", "Work", tone.toString(), "1", "1"),
                List.of(column(id, 1), column(id, 2), column(id, 3), column(id, 4), column(id, 5), column(id, 6)));
    }

    @Test
    public void editFillsTheRowBackLeavesItSaveUpdatesIt() {
        // A disabled row with snooze on, for Tue and Sat.
        store("a", "22:40", "Tue,Sat", "Gym", "0", "1");
        launch().parentGeneral.getChildAt(0).findViewById(R.id.edit).performClick();
        Scheduling scheduling = open();
        TimePicker timePicker = scheduling.findViewById(R.id.timePicker);
        assertEquals(22, timePicker.getHour());
        assertEquals(40, timePicker.getMinute());
        LinearLayout days = scheduling.findViewById(R.id.days);
        for (int i = 0; i < 7; i++) {
            // Only children 1 and 5, Tue and Sat, are checked.
            assertEquals(i == 1 || i == 5, ((CheckBox) days.getChildAt(i)).isChecked());
        }
        assertEquals("Gym", ((EditText) scheduling.findViewById(R.id.title)).getText().toString());
        assertTrue(((CheckBox) scheduling.findViewById(R.id.snooze)).isChecked());

        // Back leaves the row as stored and starts a new list.
        scheduling.onBackPressed();
        // Tapping the shown time also opens the row for editing.
        backToList().parentGeneral.getChildAt(0).findViewById(R.id.time_display).performClick();
        assertEquals("Gym", column("a", 3));
        scheduling = open();
        ((EditText) scheduling.findViewById(R.id.title)).setText("Swim");
        scheduling.findViewById(R.id.save).performClick();
        // Saving an edit updates in place, so there is still one row.
        assertEquals(1, count());
        // Status is "1" although the row was stored off, because save always enables the row.
        assertEquals(List.of("22:40", "Tue,Sat", "Swim", "1"), List.of(column("a", 1), column("a", 2), column("a", 3), column("a", 5)));
    }

    @Test
    public void noDayChosenStoresNothing() {
        Scheduling scheduling = Robolectric.buildActivity(Scheduling.class, new Intent(app(), Scheduling.class).putExtra("id", "")).setup().get();
        // A fresh form has no day checked, so save stops at the toast.
        scheduling.findViewById(R.id.save).performClick();
        assertEquals(0, count());
        assertEquals("Choose at least one day", ShadowToast.getTextOfLatestToast());
        // The form stays open so the user can pick a day.
        assertFalse(scheduling.isFinishing());
    }
}
