/*
 * Restarts the polling push service when its alarm fires, but only if a stored token of at least
 * 16 characters exists.
 */
package com.obdara.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class SelfPushAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("qz_self_push", Context.MODE_PRIVATE);
            String token = prefs.getString("token", "");
            // getString can still return null if null was stored, so normalise before checking the
            // length.
            if (token == null) {
                token = "";
            }
            // A short or empty token means no session was saved, so the alarm chain stops here.
            if (token.length() < 16) {
                return;
            }
            SelfPushService.start(context, token);
        } catch (Throwable ignore) {
        }
    }
}
