/*
 * Robolectric tests that drive SelfPushService through the helpers in SelfPushRun against a fresh
 * PollServer on loopback, fed a three-line message file. They cover what start() stores and arms,
 * the foreground entry and single poll loop, how polled items become notifications and move
 * after_id, failed or refused polls, the alarm receiver, task removal and destroy. Because start()
 * writes the production poll_url, each test that lets the service poll repoints it with
 * SelfPushRun.pointAt afterwards.
 */
package com.obdara.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.PollServer;

@RunWith(RobolectricTestRunner.class)
public class SelfPushServiceTest {
    /**
     * A sixteen-character token the stub accepts; the tests also store a different
     * sixteen-character token, which the stub answers with ok false, and "short", for which no
     * request is sent at all.
     */
    private static final String TOKEN = "0123456789abcdef";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the service and SelfPushRun.pointAt use, holding token, poll_url
     * and after_id.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("qz_self_push", Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(nm);
    private PollServer server;

    @Before
    public void startServer() throws IOException {
        Path messages = Files.createTempFile("messages", ".tsv");
        messages.toFile().deleteOnExit();
        // Ids out of order, one empty title, an https, an http and another link.
        Files.writeString(messages, "10007\t\tbody 7\thttps://a.example/7\n10009\tnine\tbody 9\tapp://9\n10008\teight\tbody 8\thttp://a.example/8\n");
        // As the later asserts show, each message id maps to notification id plus 10000, so 10007
        // becomes notification 20007.
        server = new PollServer(TOKEN, messages);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startSavesTokenStartsServiceAndArmsAlarm() {
        assertEquals("com.obdara.app.ke", app.getPackageName());
        long before = System.currentTimeMillis();
        SelfPushService.start(app, TOKEN);

        assertEquals(TOKEN, prefs.getString("token", null));
        // start() sets the production URL, so nothing here reaches the stub until pointAt replaces
        // it.
        assertEquals("https://app-host.example/api/staff_push_poll.php", prefs.getString("poll_url", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SelfPushService.class.getName(), started.getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must fall between the time before the call plus 15000 ms and the time after
        // it plus 15000 ms, which pins the alarm at 15 s from when start() ran.
        assertTrue(alarm.getTriggerAtMs() >= before + 15000L && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 15000L);
        // The alarm's PendingIntent uses request code 19002, while the foreground notification
        // uses id 19001.
        assertEquals(19002, shadowOf(alarm.operation).getRequestCode());
        assertEquals(SelfPushAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
    }

    @Test
    public void startCommandEntersForegroundAndStartsOneLoop() throws Exception {
        SelfPushService service = SelfPushRun.launch(app, TOKEN, server).get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        // Idling the main looper lets the first poll start, so the next start command arrives
        // while it is still running.
        shadowOf(Looper.getMainLooper()).idle();
        // A second start command while the first poll is in flight.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        SelfPushRun.awaitPoll();

        assertEquals(19001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("qz_listen", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("qz_listen").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("qz_alert").getImportance());
        SelfPushRun.round();
        // Two queries, the first poll and the one from this round, prove the second start command
        // did not add a second loop.
        assertEquals(2, server.queries.size());
    }

    @Test
    public void pollShowsEachNewItemAndStoresHighestId() throws Exception {
        SelfPushRun.launch(app, TOKEN, server).startCommand(0, 1);
        SelfPushRun.round();

        // Message 10007 had an empty title, so the notification falls back to a fixed title while
        // keeping the body and https link.
        Notification seven = notifications.getNotification(20007);
        assertEquals("qz_alert", seven.getChannelId());
        assertEquals("新的待接单", String.valueOf(seven.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("body 7", String.valueOf(seven.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("https://a.example/7", shadowOf(seven.contentIntent).getSavedIntent().getDataString());
        Notification eight = notifications.getNotification(20008);
        assertEquals("eight", String.valueOf(eight.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("http://a.example/8", shadowOf(eight.contentIntent).getSavedIntent().getDataString());
        assertNull(shadowOf(notifications.getNotification(20009).contentIntent).getSavedIntent().getData());
        // after_id holds the highest id, 10009, even though the file lists 10009 before 10008.
        assertEquals(10009L, prefs.getLong("after_id", 0));

        SelfPushRun.round();
        assertEquals(2, server.queries.size());
        // The second poll asks only for ids above 10009, so it returns nothing new.
        assertTrue(server.queries.get(1).endsWith("&after_id=10009"));
        // Four notifications: the three items plus the foreground one, with none added by the
        // second poll.
        assertEquals(4, notifications.getAllNotifications().size());
    }

    @Test
    public void failedPollsShowNothingAndKeepAfterId() throws Exception {
        ServiceController<SelfPushService> service = SelfPushRun.launch(app, TOKEN, server);
        // No context on the stub matches this path, so the first poll fails and its query is not
        // recorded.
        SelfPushRun.pointAt(app, server.url().replace("staff_push_poll", "missing"));
        service.startCommand(0, 1);
        SelfPushRun.round();

        SelfPushService.start(app, "fedcba9876543210");
        SelfPushRun.pointAt(app, server.url());
        SelfPushRun.round();
        // The one recorded query comes from the wrong token, which the stub answered with ok
        // false.
        assertEquals(1, server.queries.size());

        SelfPushService.start(app, "short");
        SelfPushRun.pointAt(app, server.url());
        SelfPushRun.round();
        // With "short" stored, the round sends no request at all, so the count stays at 1.
        assertEquals(1, server.queries.size());
        assertEquals(1, notifications.getAllNotifications().size());
        // Only the foreground notification exists, and after_id is untouched by any failed poll.
        assertEquals(0L, prefs.getLong("after_id", 0));
    }

    @Test
    public void alarmRestartsServiceOnlyWithStoredToken() {
        SelfPushService.start(app, TOKEN);
        assertEquals(SelfPushService.class.getName(), SelfPushRun.fireAlarm(app).getComponent().getClassName());

        SelfPushService.start(app, "short");
        // fireAlarm returns null because the receiver starts nothing while the stored token is
        // "short".
        assertNull(SelfPushRun.fireAlarm(app));
    }

    @Test
    public void taskRemovedRestartsServiceAndArmsAlarm() {
        SelfPushService service = SelfPushRun.launch(app, TOKEN, server).get();
        // Takes the alarm start() armed off the queue, so the next lookup can only find one armed
        // by onTaskRemoved.
        alarms.getNextScheduledAlarm();

        service.onTaskRemoved(null);
        assertEquals(SelfPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(19002, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void destroyArmsAlarmReleasesWakeLockAndStopsPolling() throws Exception {
        ServiceController<SelfPushService> service = SelfPushRun.launch(app, TOKEN, server).startCommand(0, 1);
        SelfPushRun.round();
        // A wake lock is held while polling runs, and destroy must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        alarms.getNextScheduledAlarm();

        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(19002, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
        SelfPushRun.round();
        // The single query is from before destroy, so the later round caused no further poll.
        assertEquals(1, server.queries.size());
    }
}
