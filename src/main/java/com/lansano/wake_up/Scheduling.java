/*
 * Edits one schedule row through a form. When the id is not empty, onCreate fills the time picker,
 * day boxes, title and snooze box from the row; otherwise it starts from defaults with the
 * system's alarm tone. pick_tone and onActivityResult swap the tone URI held in the tone field.
 * save gathers the form, inserts or updates by id, and leaves through onBackPressed, so saving and
 * going back both return to a new MainActivity.
 */
package com.lansano.wake_up;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Adds an alarm (id "") or edits the row with the given id, then goes back to MainActivity,
 * which sets the next alarm.
 */
public class Scheduling extends AppCompatActivity {
    /**
     * Request code that onActivityResult checks to know a result came from the tone picker.
     */
    public static final int PICK_TONE = 1;
    String id, tone;
    MyDBHelper helper;
    TimePicker timePicker;
    /**
     * Check boxes Mon..Sun, each one's text being the day's name as stored.
     */
    LinearLayout days;
    EditText title;
    CheckBox snooze;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduling);
        helper = new MyDBHelper(this);
        timePicker = findViewById(R.id.timePicker);
        days = findViewById(R.id.days);
        title = findViewById(R.id.title);
        snooze = findViewById(R.id.snooze);

        id = getIntent().getStringExtra("id");
        tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
        if (!id.equals("")) {
            Cursor cursor = helper.getReadableDatabase().rawQuery("select * from schedule where id=?", new String[]{id});
            if (cursor.moveToFirst()) {
                // Time is stored zero-padded as "HH:mm", so "07:05" gives hour 7 from characters
                // 0–1 and minute 5 from character 3 on.
                timePicker.setHour(Integer.parseInt(cursor.getString(1).substring(0, 2)));
                timePicker.setMinute(Integer.parseInt(cursor.getString(1).substring(3)));
                for (int i = 0; i < days.getChildCount(); i++) {
                    CheckBox day = (CheckBox) days.getChildAt(i);
                    // A substring test on the comma-joined list: "Tue,Sat" checks only the Tue and
                    // Sat boxes.
                    day.setChecked(cursor.getString(2).contains(day.getText()));
                }
                title.setText(cursor.getString(3));
                tone = cursor.getString(4);
                snooze.setChecked(cursor.getString(6).equals("1"));
            }
            cursor.close();
        }
    }

    public void pick_tone(View view) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Passing the current tone makes the picker open with it already selected.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(tone));
        startActivityForResult(intent, PICK_TONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_TONE && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // No URI means silence was picked: the alarm keeps its tone.
            if (uri != null) {
                tone = uri.toString();
            }
        }
    }

    public void save(View view) {
        ArrayList<String> chosen = new ArrayList<>();
        for (int i = 0; i < days.getChildCount(); i++) {
            CheckBox day = (CheckBox) days.getChildAt(i);
            if (day.isChecked()) {
                chosen.add(day.getText().toString());
            }
        }
        // A row without days would never be matched by startAlarm.
        if (chosen.isEmpty()) {
            Toast.makeText(this, "Choose at least one day", Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        // Zero-padded, so 7:05 is stored as "07:05", the form that onCreate and Ringing parse.
        values.put("time", String.format("%02d:%02d", timePicker.getHour(), timePicker.getMinute()));
        // Names follow check box order: checking Mon and Wed stores "Mon,Wed".
        values.put("days", TextUtils.join(",", chosen));
        // An empty title is stored as the empty string, and the list then hides it.
        values.put("title", title.getText().toString());
        values.put("tone", tone);
        // Saving always enables the row, even one that was switched off before editing.
        values.put("status", "1");
        values.put("snooze", snooze.isChecked() ? "1" : "0");
        SQLiteDatabase database = helper.getWritableDatabase();
        if (id.equals("")) {
            // A new row's id is the current time in milliseconds, a string of digits.
            values.put("id", String.valueOf(System.currentTimeMillis()));
            database.insert("schedule", null, values);
        } else {
            database.update("schedule", values, "id=?", new String[]{id});
        }
        // Uses the same exit as back, so the list is started again after the write.
        onBackPressed();
    }

    /**
     * MainActivity finished itself when it opened this screen, so back starts it again.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(Scheduling.this, MainActivity.class));
        finish();
    }
}
