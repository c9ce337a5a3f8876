package com.obdara.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SelfPushServiceTest {
    private static final String TOKEN = "0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSavesTokenStartsServiceAndArmsAlarm() {
        assertEquals("com.obdara.app.ke", app.getPackageName());
        long before = System.currentTimeMillis();
        SelfPushService.start(app, TOKEN);

        SharedPreferences prefs = app.getSharedPreferences("qz_self_push", Context.MODE_PRIVATE);
        assertEquals(TOKEN, prefs.getString("token", null));
        assertEquals("https://app-host.example/api/staff_push_poll.php", prefs.getString("poll_url", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SelfPushService.class.getName(), started.getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 15000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 15000L);
        assertEquals(19002, shadowOf(alarm.operation).getRequestCode());
        assertEquals(SelfPushAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
    }
}
