/*
 * The start: runs the push service as Android would, with Robolectric standing in for Android and
 * stubs/PollServer for the poll endpoint. It calls start(), points poll_url at the stand-in,
 * creates the service and sends it the start command, lets the poll loop run for some rounds of
 * 15 s, fires the alarm that the code armed, then destroys the service, printing every
 * notification posted on the way. Its name keeps it out of the plain test run:
 * mvn -B -q test -Dtest=SelfPushRun -Dtoken=… [-Dmessages=stubs/messages.tsv] [-Drounds=2]
 */
package com.obdara.app.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.PollServer;

@RunWith(RobolectricTestRunner.class)
public class SelfPushRun {
    private final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Calls start() as the app does, points poll_url at the stand-in (start() has just reset it)
     * and creates the service from the intent that start() sent.
     */
    static ServiceController<SelfPushService> launch(Application app, String token, PollServer server) {
        SelfPushService.start(app, token);
        pointAt(app, server.url());
        return Robolectric.buildService(SelfPushService.class, shadowOf(app).getNextStartedService()).create();
    }

    static void pointAt(Context ctx, String url) {
        ctx.getSharedPreferences("qz_self_push", Context.MODE_PRIVATE).edit().putString("poll_url", url).apply();
    }

    /**
     * Moves the clock on by one 15 s interval and waits for the poll that this starts.
     */
    static void round() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        awaitPoll();
    }

    /**
     * Waits until no poll thread runs and the next round is posted (three seconds at most when
     * nothing polls).
     */
    static void awaitPoll() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 300 && (polling() || main.getNextScheduledTaskTime().isZero()); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Fires the armed alarm as AlarmManager would and returns the service start that it caused, if
     * any.
     */
    static Intent fireAlarm(Application app) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static boolean polling() {
        String poll = SelfPushService.class.getName() + "$";
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(f -> f.getClassName().startsWith(poll));
    }

    private void printNotifications(Application app) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            if (!printed.add(n)) {
                continue;
            }
            String opens = "nothing";
            if (n.contentIntent != null) {
                Intent click = shadowOf(n.contentIntent).getSavedIntent();
                opens = click.getData() != null ? click.getData().toString() : "the app";
            }
            System.out.println("  notification " + sbn.getId() + " [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> opens " + opens);
        }
    }

    @Test
    public void run() throws Exception {
        String token = System.getProperty("token", "");
        int rounds = Integer.getInteger("rounds", 2);
        PollServer server = new PollServer(token, Paths.get(System.getProperty("messages", "stubs/messages.tsv")));
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("qz_self_push", Context.MODE_PRIVATE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        System.out.println("start, poll_url " + server.url());
        ServiceController<SelfPushService> service = launch(app, token, server).startCommand(0, 1);
        printNotifications(app);
        for (int i = 1; i <= rounds; i++) {
            round();
            System.out.println("round " + i + ", after_id " + prefs.getLong("after_id", 0));
            printNotifications(app);
        }

        Intent restart = fireAlarm(app);
        System.out.println("alarm fired: " + (restart != null ? "the receiver started the service" : "the receiver did nothing"));
        if (restart != null) {
            pointAt(app, server.url());
            service.withIntent(restart).startCommand(0, 2);
        }

        service.destroy();
        System.out.println("destroyed, after_id " + prefs.getLong("after_id", 0) + ", alarm armed: " + (alarms.peekNextScheduledAlarm() != null));
        server.stop();
    }
}
