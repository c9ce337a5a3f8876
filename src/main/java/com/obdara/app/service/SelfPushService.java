/*
 * Keeps a foreground service polling an HTTP endpoint every 15 seconds and shows each new message
 * as a high-priority notification. It also stores the highest message id it has seen, so each poll
 * asks only for newer items. start() saves the token and poll URL, launches the service and arms
 * an exact alarm. When that alarm fires, SelfPushAlarmReceiver calls start() again, so polling
 * resumes after the process is killed. onStartCommand enters the foreground and posts pollTask
 * once. pollTask runs pollOnce on a new thread, then re-posts itself and re-arms the alarm;
 * running, handler and wakeLock are the state shared between the lifecycle callbacks and this
 * loop.
 */
package com.obdara.app.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.obdara.app.ke.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfPushService extends Service {
    /**
     * Used both as the handler re-post delay and as the alarm offset, so the in-process loop and
     * the alarm fallback fire on the same cadence.
     */
    private static final long INTERVAL_MS = 15000L;
    private Handler handler;
    /**
     * Set in onStartCommand and cleared in onDestroy; pollTask checks it so no further polls are
     * queued once the service is stopped.
     */
    private boolean running = false;
    /**
     * Created in onCreate and stays null if PowerManager is unavailable, which is why every use
     * checks for null.
     */
    private PowerManager.WakeLock wakeLock;

    private void acquireWake() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                // The ten-minute timeout lets the lock lapse on its own if onDestroy never runs.
                wakeLock.acquire(10 * 60 * 1000L);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Builds the ongoing notification required for startForeground; on API 26+ it must use the
     * "qz_listen" channel created in ensureChannels.
     */
    private Notification buildListenNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "qz_listen");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle("通知运行中");
        builder.setContentText("有新消息或变更会通知你，请不要关闭");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // API 23+ needs an explicit mutability flag; FLAG_UPDATE_CURRENT refreshes the extras
            // of an existing PendingIntent with request code 0.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(this, 0, launch, piFlags);
            builder.setContentIntent(pi);
        }
        return builder.build();
    }

    /**
     * Creating a channel that already exists only updates it, so calling this on every alert is
     * harmless; below API 26 channels do not exist.
     */
    private void ensureChannels() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // The id must match the builder in buildListenNotification; low importance keeps the
        // persistent notice silent.
        NotificationChannel listen = new NotificationChannel("qz_listen", "消息通知", NotificationManager.IMPORTANCE_LOW);
        listen.setShowBadge(false);
        nm.createNotificationChannel(listen);
        // High importance and public lockscreen visibility let showAlert's messages pop up and
        // show on the lock screen.
        NotificationChannel alert = new NotificationChannel("qz_alert", "重要通知", NotificationManager.IMPORTANCE_HIGH);
        alert.enableVibration(true);
        alert.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(alert);
    }

    /**
     * Runs on the main-looper handler but pushes network work to a fresh thread, because
     * HttpURLConnection is not allowed on the main thread.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pollOnce();
                    } catch (Throwable ignore) {
                    }
                    // The next poll is scheduled only after this one finishes, so polls never
                    // overlap even when a request takes the full 12-second timeout.
                    if (running && handler != null) {
                        handler.postDelayed(pollTask, INTERVAL_MS);
                    }
                    // The alarm is re-armed after every poll as well, so if the process dies, the
                    // receiver restarts polling within INTERVAL_MS.
                    SelfPushService.scheduleNext(SelfPushService.this);
                }
            }).start();
        }
    };

    /**
     * Fetches messages newer than the saved after_id, shows each one, then stores the new maximum
     * id; any failure leaves after_id unchanged.
     */
    private void pollOnce() {
        SharedPreferences prefs = getSharedPreferences("qz_self_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token == null) {
            token = "";
        }
        if (token.length() < 16) {
            return;
        }
        String base = prefs.getString("poll_url", "https://app-host.example/api/staff_push_poll.php");
        long afterId = prefs.getLong("after_id", 0);
        // Adds a query separator that fits the base URL; for example, base ".../poll.php" with
        // afterId 42 gives ".../poll.php?token=<encoded>&after_id=42".
        String url = base + (base.contains("?") ? "&" : "?") + "token=" + Uri.encode(token) + "&after_id=" + afterId;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // A non-2xx status ends this poll without touching after_id, so the same range is
            // asked for again next time.
            if (code < 200 || code >= 300) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without newlines, which does not change the parsed JSON.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONObject json = new JSONObject(sb.toString());
            // The server must return "ok": true; otherwise the items are ignored.
            if (!json.optBoolean("ok", false)) {
                return;
            }
            JSONArray items = json.optJSONArray("items");
            if (items == null || items.length() == 0) {
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long msgId = item.optLong("id", 0L);
                // Keeps the running maximum, so out-of-order ids still advance the cursor; for
                // example, items 7, 9 and 8 after 5 leave afterId at 9.
                if (msgId > afterId) {
                    afterId = msgId;
                }
                String title = item.optString("title", "新通知");
                String body = item.optString("body");
                String linkUrl = item.optString("link");
                // The long id is narrowed to int for use as the PendingIntent request code and the
                // notification id.
                showAlert(title, body, linkUrl, (int) msgId);
            }
            // Saved only after every item is shown; if an exception interrupts the loop, the whole
            // batch is fetched and shown again next poll.
            prefs.edit().putLong("after_id", afterId).apply();
            acquireWake();
        } catch (Throwable ignore) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Static so the receiver and start() can call it without a service instance.
     */
    public static void scheduleNext(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (mgr == null) {
                return;
            }
            Intent intent = new Intent(ctx, SelfPushAlarmReceiver.class);
            intent.setAction("com.kuknlr.klftqjr.SELF_PUSH_ALARM");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // A fixed request code with an identical intent returns the same PendingIntent, so
            // each call replaces the pending alarm rather than adding another.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 19002, intent, flags);
            long trigger = System.currentTimeMillis() + INTERVAL_MS;
            if (Build.VERSION.SDK_INT >= 23) {
                // The AllowWhileIdle variant on API 23+ lets the alarm fire during Doze.
                mgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                mgr.setExact(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Shows one message on the "qz_alert" channel; baseId sets both the click intent's request
     * code and the notification slot.
     */
    private void showAlert(String title, String body, String linkUrl, int baseId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, "qz_alert");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(title == null || title.isEmpty() ? "新的待接单" : title);
        builder.setContentText(body == null ? "" : body);
        builder.setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        Intent open;
        // Only http/https links open a browser view; anything else, including an empty link, falls
        // back to launching the app.
        if (linkUrl != null && (linkUrl.startsWith("http://") || linkUrl.startsWith("https://"))) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (open == null) {
                open = new Intent();
            }
        }
        // NEW_TASK is needed because the activity is started from a service context with no task
        // of its own.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // A per-message request code keeps each notification's click target separate instead of
        // overwriting one shared PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, baseId, open, piFlags);
        builder.setContentIntent(pi);
        try {
            // Sending the same intent as full-screen makes the alert appear as a heads-up or
            // full-screen prompt.
            builder.setFullScreenIntent(pi, true);
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        } catch (Throwable ignore) {
        }
        ensureChannels();
        // Maps ids into slots 20000–29999 for non-negative ids; ids 12345 and 22345 both give
        // 22345, so the newer one replaces the older. Java's remainder keeps the sign, so negative
        // ids land below 20000.
        int notifyId = 20000 + (baseId % 10000);
        nm.notify(notifyId, builder.build());
    }

    /**
     * Entry point for callers and the alarm receiver: it stores the token, starts the service, and
     * arms the fallback alarm.
     */
    public static void start(Context ctx, String token) {
        SharedPreferences prefs = ctx.getSharedPreferences("qz_self_push", Context.MODE_PRIVATE);
        // poll_url is reset to the default on every start, so any other stored value lasts only
        // until the next start.
        prefs.edit().putString("token", token).putString("poll_url", "https://app-host.example/api/staff_push_poll.php").apply();
        Intent intent = new Intent(ctx, SelfPushService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+ a background start must use startForegroundService, which obliges
            // onStartCommand to call startForeground promptly.
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
        scheduleNext(ctx);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so pollTask can be posted from its worker thread and still run
        // on a valid looper.
        handler = new Handler(Looper.getMainLooper());
        ensureChannels();
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qz:selfpush");
                // Non-reference-counted, so repeated acquireWake calls are all undone by a single
                // release in onDestroy.
                wakeLock.setReferenceCounted(false);
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onDestroy() {
        // Clearing running first stops a poll that is in flight from re-posting pollTask after the
        // callbacks are removed.
        running = false;
        if (handler != null) {
            handler.removeCallbacks(pollTask);
        }
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable ignore) {
        }
        // Arms the alarm even while stopping, so the receiver brings the service back.
        scheduleNext(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, because each startForegroundService call must be matched
        // by startForeground.
        Notification notification = buildListenNotification();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(19001, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } else {
                startForeground(19001, notification);
            }
        } catch (Throwable t) {
            // If the call with type bits fails, these fallbacks retry with a single type, then
            // with no type, so the service still enters the foreground where the platform allows
            // it.
            try {
                startForeground(19001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (Throwable ignore) {
                try {
                    startForeground(19001, notification);
                } catch (Throwable ignore2) {
                }
            }
        }
        // Repeated start commands from the alarm only refresh the foreground state; the guard
        // keeps a second poll loop from starting.
        if (!running) {
            running = true;
            acquireWake();
            handler.removeCallbacks(pollTask);
            handler.post(pollTask);
        }
        scheduleNext(this);
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            SharedPreferences prefs = getSharedPreferences("qz_self_push", Context.MODE_PRIVATE);
            String token = prefs.getString("token", "");
            if (token == null) {
                token = "";
            }
            // Uses the same 16-character threshold as the receiver and pollOnce.
            if (token.length() >= 16) {
                start(this, token);
            }
        } catch (Throwable ignore) {
        }
        scheduleNext(this);
    }
}
