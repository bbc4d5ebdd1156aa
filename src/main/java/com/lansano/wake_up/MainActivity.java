/*
 * Shows the saved alarms as a list and keeps one system alarm pointed at the next one due.
 * loadTable reads the schedule table twice, active rows (status "1") first and inactive rows
 * after. It inflates a list item for each row through loadGeneralAlarm and collects the active
 * rows in activeRow. startAlarm then walks the next eight days against activeRow and hands the
 * first future time to setAlarm, which replaces any earlier alarm because every PendingIntent here
 * uses request code 123. Toggles and deletes write the database and rebuild the whole list by
 * calling loadTable again, while edits open Scheduling.
 */
package com.lansano.wake_up;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "MyMainActivity";
    Activity context;
    LinearLayout parentGeneral, banner_container;
    MyDBHelper helper;
    /**
     * Rows from the last loadTable call whose status is "1", in ascending time order, each holding
     * the first six schedule columns: id, time "HH:MM", days, title, tone, status. startAlarm
     * reads only this list, so it must be filled before that call.
     */
    ArrayList<ArrayList<String>> activeRow = new ArrayList<>();
    /**
     * Exact day lists that loadGeneralAlarm turns into a label; a days value in any other order or
     * spelling is shown as stored.
     */
    String weekdaysValue, weekendValue, everydayValue;
    FloatingActionButton floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        banner_container = findViewById(R.id.adView);
        parentGeneral = findViewById(R.id.parent_general);
        Ads_load.show_banner(banner_container);

        floatingActionButton = findViewById(R.id.floating_action_button);

        weekdaysValue = "Mon,Tue,Wed,Thu,Fri";
        weekendValue = "Sat,Sun";
        everydayValue = "Mon,Tue,Wed,Thu,Fri,Sat,Sun";

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding an alarm goes through check_permission, which opens Scheduling only once
                // the marker directory exists or the manufacturer check passes, and otherwise
                // shows the permission dialog.
                check_permission();


            }
        });

        // The helper must exist before loadTable, which queries through it, builds the list and
        // schedules the next alarm.
        helper = new MyDBHelper(this);
        loadTable();

    }


    @Override
    public void onBackPressed() {
        Ads_load.show_interstitial();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (banner_container != null) {
            banner_container.removeAllViews();
        }
        super.onDestroy();
    }

    public void open_info(View view) {
        startActivity(new Intent(MainActivity.this, Info.class));
    }

    /**
     * A directory named mydir under the app's external files folder serves as a saved flag, and
     * the alreadyDone button creates it. With the flag present, or on the one manufacturer let
     * through unconditionally, Scheduling opens with an empty id extra and this activity finishes.
     * Otherwise the dialog offers the permission screen, the device's auto-start screen and a way
     * to record that both are done.
     */
    public void check_permission(){

        File dir=new File(getExternalFilesDir(null)+"/mydir");

        if(Build.MANUFACTURER.equals("samsung") || dir.exists()){
            Intent intent = new Intent(MainActivity.this, Scheduling.class);
            intent.putExtra("id", "");
            startActivity(intent);
            finish();
        }
        else {

            //show custom permission dialog
            ViewGroup viewGroup = findViewById(android.R.id.content);
            // The content view is passed as parent only so layout params resolve; attachToRoot
            // false leaves the view for the dialog to hold.
            View dialogView = getLayoutInflater().inflate(R.layout.permission_dialog, viewGroup, false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            Button alreadyDone = dialogView.findViewById(R.id.alreadyDone);
            Button permission = dialogView.findViewById(R.id.permission);
            Button autoStart = dialogView.findViewById(R.id.autoStart);

              permission.setOnClickListener(new View.OnClickListener() {
              @Override
             public void onClick(View view) {
                  Permission_.start(getApplicationContext(), true);

               }
             });


            autoStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each branch names one maker's auto-start settings activity; for any
                    // manufacturer not listed, the intent stays without a component.
                    String manufacturer = Build.MANUFACTURER;
                    //this will open auto start screen where user can enable permission for your app
                    try {
                        Intent intent = new Intent();
                        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
                        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
                        } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                            intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
                        } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                        }
                        // Launches only when the explicit component resolves, so a device without
                        // that settings screen does nothing instead of throwing
                        // ActivityNotFoundException; any other exception is caught and printed.
                        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0) {
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            alreadyDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Creating the directory records the choice, so later presses of the add
                    // button skip this dialog; if mkdir fails, the dialog simply appears again
                    // next time.
                    File dir=new File(getExternalFilesDir(null)+"/mydir");

                    if(!dir.exists()){
                        dir.mkdir();
                    }

                    // hide keeps the dialog object but makes it invisible; each check_permission
                    // call builds a fresh one.
                    alertDialog.hide();

                }
            });

        }
    }


    // this method load the general alarms
    private void loadGeneralAlarm(ArrayList<String> row) {

        // Builds one list item for a row laid out as in activeRow and appends it to parentGeneral,
        // so callers set the order by the order of their calls. Inflating with a null parent drops
        // the root layout params of general_list_item.
        View layout = getLayoutInflater().inflate(R.layout.general_list_item, null);

        LinearLayout time_display = layout.findViewById(R.id.time_display);
        final ImageView checkbox = layout.findViewById(R.id.checkbox);
        final ImageView delete = layout.findViewById(R.id.delete);
        final ImageView edit = layout.findViewById(R.id.edit);
        final TextView time = layout.findViewById(R.id.time);
        final TextView repeatition = layout.findViewById(R.id.repeatition);
        final TextView title = layout.findViewById(R.id.title);


        // Column 3 is the title; an empty one hides the TextView so the item reserves no space for
        // it.
        title.setText(String.valueOf(row.get(3)));

        if (title.getText().equals("")) {
            title.setVisibility(View.GONE);
        }

        // Column 1 must be "HH:MM" with a two-digit hour, and substring(3) takes everything after
        // the separator as minutes. For 12-hour display, "13:05" gives 13 % 12 = 1, shown as
        // "01:05 PM". "00:30" gives "00", which is replaced by "12" and shown as "12:30 AM".
        // "12:00" becomes "12:00 PM".
        int hour = Integer.parseInt(row.get(1).substring(0, 2));
        int min = Integer.parseInt(row.get(1).substring(3));
        String timeHour = String.format("%02d", hour % 12);
        if (timeHour.equals("00")) {
            timeHour = "12";
        }
        String timeMin = String.format("%02d", min);
        time.setText(timeHour + ":" + timeMin + " " + ((hour < 12) ? "AM" : "PM"));


        // Column 2 is the comma-separated day list; only an exact match with one of the three
        // preset strings gets a label, so "Mon,Tue,Wed,Thu,Fri" shows "Weekdays" while "Tue,Mon"
        // is shown as stored.
        if (row.get(2).equals(weekdaysValue)) {

            repeatition.setText("Weekdays");

        } else if (row.get(2).equals(weekendValue)) {
            repeatition.setText("Weekend");
        } else if (row.get(2).equals(everydayValue)) {
            repeatition.setText("Everyday");
        } else {
            repeatition.setText(row.get(2));
        }
        edit.setTag(String.valueOf(row.get(0)));
        delete.setTag(String.valueOf(row.get(0)));

        // The tag records which state the icon shows: "checkbox" for active, "check_box_outline"
        // for inactive. A click restyles the item, writes the matching status for this id, then
        // rebuilds the whole list. The rebuild moves the row between the active and inactive
        // groups and, through loadTable, recomputes the pending alarm.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkbox.getTag().equals("check_box_outline")) {

                    checkbox.setTag("checkbox");
                    checkbox.setImageResource(R.drawable.checkbox);
                    checkbox.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.dodgerblue));
                    time.setTextColor(getResources().getColor(R.color.active));
                    repeatition.setTextColor(getResources().getColor(R.color.active));
                    title.setTextColor(getResources().getColor(R.color.pink));
                    edit.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.dodgerblue));
                    delete.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.pink));

                    SQLiteDatabase database = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("status", "1");
                    database.update("schedule", values, "id=?", new String[]{row.get(0)});
                    parentGeneral.removeAllViews();
                    loadTable();
                } else {
                    checkbox.setTag("check_box_outline");
                    checkbox.setImageResource(R.drawable.check_box_outline);
                    checkbox.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.disable));
                    time.setTextColor(getResources().getColor(R.color.disable));
                    repeatition.setTextColor(getResources().getColor(R.color.disable));
                    title.setTextColor(getResources().getColor(R.color.disable));
                    edit.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.disable));
                    delete.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.disable));

                    SQLiteDatabase database = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("status", "0");
                    database.update("schedule", values, "id=?", new String[]{row.get(0)});
                    parentGeneral.removeAllViews();
                    loadTable();

                }
            }
        });


        // Editing passes this row's id to Scheduling and finishes, the same as tapping the time
        // area below.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Scheduling.class);
                intent.putExtra("id", String.valueOf(row.get(0)));
                startActivity(intent);
                finish();

            }
        });


        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setTitle("Confirm");
                alertDialogBuilder.setMessage("Are you sure?");


                // Deleting removes the row by id and rebuilds the list; loadTable cancels the
                // pending alarm first, so the next alarm is recomputed from the remaining active
                // rows.
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase database = helper.getWritableDatabase();
                        database.delete("schedule", "id=?", new String[]{row.get(0)});
                        dialog.dismiss();
                        parentGeneral.removeAllViews();
                        loadTable();
                    }
                });


                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });


                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        time_display.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, Scheduling.class);
                intent.putExtra("id", String.valueOf(row.get(0)));
                startActivity(intent);
                finish();
            }
        });


        // Column 5 is status, and only "1" gets the active look and tag here. Other rows keep the
        // look and tag from general_list_item, and the toggle above treats a row as inactive only
        // while its tag equals "check_box_outline".
        if (String.valueOf(row.get(5)).equals("1")) {
            checkbox.setTag("checkbox");
            checkbox.setImageResource(R.drawable.checkbox);
            checkbox.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.dodgerblue));
            time.setTextColor(getResources().getColor(R.color.active));
            repeatition.setTextColor(getResources().getColor(R.color.active));
            title.setTextColor(getResources().getColor(R.color.pink));
            edit.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.dodgerblue));
            delete.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.pink));


        }
        parentGeneral.addView(layout);
    }

    /**
     * Finds the earliest upcoming occurrence among activeRow and schedules only that one. Day
     * offsets k = 0 to 7 are tried in order, and within a day rows come in query order, where text
     * order matches clock order because hours have two digits. The first row whose days contain
     * that weekday and whose time is not yet past wins, and the method returns. On a Monday at
     * 08:00, a "Mon" alarm at "07:00" fails for k = 0 and is set for k = 7. If nothing matches, no
     * alarm is set.
     */
    public void startAlarm() {

        SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.ENGLISH);

        for (int k = 0; k < 8; k++) {
            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_MONTH, k);
            // Short English weekday name, as the rows store it, e.g. "Mon". It is matched as a
            // substring of the row's comma-separated days.
            String day = dayFormat.format(calendar.getTime());

            for (int i = 0; i < activeRow.size(); i++) {
                String time = activeRow.get(i).get(1);

                int index = activeRow.get(i).get(2).indexOf(day);
                if (index >= 0) {
                    long timeOfAlarmClock = actualTimeOfAlarm(time, k);
                    long timeOfCurrentTime = new Date().getTime();
                    Log.i(TAG, timeOfAlarmClock + ":" + timeOfCurrentTime);
                    // A time equal to now still counts; earlier times on day k fall through to
                    // later rows or later days.
                    if (timeOfAlarmClock >= timeOfCurrentTime) {
                        setAlarm((timeOfAlarmClock - timeOfCurrentTime), activeRow.get(i).get(0));
                        Log.i("MainActivityId", activeRow.get(i).get(0));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Absolute time in ms for "HH:MM" on the local clock, onDay days from today, so a daylight-saving
     * change before it is counted.
     */
    public long actualTimeOfAlarm(String time, int onDay) {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        calendar.setTime(date);
        // Hour and minute are set on today's date before the day offset is added, so "07:30" with
        // onDay 2 gives today at 07:30:00.000, then two days later.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, onDay);

        return calendar.getTimeInMillis();
    }


    /**
     * delay is counted from now. Adding it back to currentTimeMillis gives the absolute trigger
     * time.
     */
    public void setAlarm(long delay, String id) {
        // An intent to AlarmReceiver with request code 123 is the identity every alarm here shares
        // (extras are not part of the match). FLAG_UPDATE_CURRENT therefore refreshes the "id"
        // extra of any existing PendingIntent, and each call replaces the alarm set earlier
        // through it.
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.putExtra("id", id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 123, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        long atCurrentTime = System.currentTimeMillis();
        long timeOfAlarm = atCurrentTime + delay;
        Log.i("setAlarm", "successful");
        // From API 23 setAlarmClock is used, with the same PendingIntent also passed as the show
        // intent; older versions get an exact RTC_WAKEUP alarm at the same wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeOfAlarm, pendingIntent), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeOfAlarm, pendingIntent);
        }

    }

    /**
     * Cancels the alarm set through request code 123. FLAG_NO_CREATE returns the existing
     * PendingIntent, or null when none exists. Any exception from the cancel is swallowed, so when
     * nothing is pending the call has no effect.
     */
    public void cancelAllAlarm() {
        try {
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 123, intent, PendingIntent.FLAG_NO_CREATE);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception e){

        }
    }

    /**
     * Rebuilds the list and the pending alarm from the database. It cancels first, so a row that
     * became inactive or was deleted stops firing, then draws active rows, then inactive rows
     * below them. parentGeneral is emptied only when a query returns rows, so with an empty table
     * its existing children stay.
     */
    public void loadTable() {
        //clear previous alarms
        cancelAllAlarm();

        activeRow.clear();

        SQLiteDatabase database = helper.getReadableDatabase();
        // select * returns the columns in table order, so indexes 0 to 5 are id, time, days,
        // title, tone and status; snooze at 6 is not read.
        Cursor cursor = database.rawQuery("select * from schedule where status=? order by time ASC", new String[]{"1"});

        if (cursor.getCount() > 0) {
            parentGeneral.removeAllViews();
        }
        while (cursor.moveToNext()) {
            ArrayList<String> row = new ArrayList<>();
            row.add(cursor.getString(0));
            row.add(cursor.getString(1));
            row.add(cursor.getString(2));
            row.add(cursor.getString(3));
            row.add(cursor.getString(4));
            row.add(cursor.getString(5));

            // Active rows are inflated in query order, which is time order, before any inactive
            // row.
            loadGeneralAlarm(row);

            activeRow.add(row);
        }
        Log.i("active_row", activeRow.toString());
        if (activeRow.size() > 0) {
            startAlarm();
        }

        cursor.close();

        // Inactive rows are only drawn, never added to activeRow, so startAlarm cannot schedule
        // them.
        Cursor cursor1 = database.rawQuery("select * from schedule where status=? order by time ASC", new String[]{"0"});
        if (activeRow.size() == 0 && cursor1.getCount() != 0) {
            parentGeneral.removeAllViews();

        }
        while (cursor1.moveToNext()) {
            ArrayList<String> row = new ArrayList<>();
            row.add(cursor1.getString(0));
            row.add(cursor1.getString(1));
            row.add(cursor1.getString(2));
            row.add(cursor1.getString(3));
            row.add(cursor1.getString(4));
            row.add(cursor1.getString(5));

            loadGeneralAlarm(row);
        }
        cursor1.close();

    }
}
