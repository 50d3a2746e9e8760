/*
 * Runs when the sync alarm fires and stops early if no sync time is stored or if the sync schedule
 * does not enable the current weekday.
 */
package com.daltevo.twoplayerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daltevo.common.Utility;

import java.util.Calendar;
import java.util.TimeZone;

public class SyncAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getDefault());

        SharedPreferences prefs = Utility.getDefaultSharedPreferences(context);
        long scheduledTime = prefs.getLong("SyncTime", -1);
        if (scheduledTime < 0)
            return;
        // SyncTime is read as milliseconds into the day: 85,800,000 gives hour
        // 85,800,000/3,600,000 = 23 and minute (85,800,000/60,000) % 60 = 1430 % 60 = 50.
        int hour = (int) ((scheduledTime / (1000 * 60 * 60)) % 24);
        int minute = (int) ((scheduledTime / (1000 * 60)) % 60);
        // Bit mask of weekdays, bit 0 = Sunday.
        int syncWeekDays = prefs.getInt("SyncSchedule", 1);

        int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;
        // A sync set after 23:45 whose alarm lands in hour 0 counts as the previous day's run. The
        // +7 then %7 wraps Sunday (0) back to Saturday (6).
        if (hour == 23 && minute > 45 && now.get(Calendar.HOUR_OF_DAY) == 0) {
            --weekday;
            weekday = (weekday + 7) % 7;
        }
        if ((syncWeekDays & (1 << weekday)) == 0)
            return;
        prefs.getBoolean("SyncOnlyWhenPluggedIn", true);
    }
}
