package com.dradetro.partner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dradetro.partner.util.AppGlobal;
import com.dradetro.partner.volley.RegisterUserDevice;

/**
 * Receives the cloud-to-device intents: a registration stores the push token as "token" (and
 * registers the device when a session is stored); a report message posts a notification that
 * opens the report's thread.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppGlobal.PREFS_NAME, Context.MODE_PRIVATE);
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String token = intent.getStringExtra("registration_id");
            if (token == null)
                return;
            sharedPreferences.edit().putString("token", token).apply();
            if (sharedPreferences.contains("api_token"))
                new RegisterUserDevice(context).parseData();
        } else if (intent.hasExtra("complainId")) {
            int complainId = Integer.parseInt(intent.getStringExtra("complainId"));
            Intent open = new Intent(context, ReportDetailsActivity.class);
            open.putExtra("requestCode", AppGlobal.REQUEST_REPORT_DETAILS);
            open.putExtra("requestType", AppGlobal.NOTIFICATION_REPORT_DETAILS);
            open.putExtra("complainId", complainId);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, complainId, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel("reports",
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                builder = new Notification.Builder(context, "reports");
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(intent.getStringExtra("message"))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            manager.notify(complainId, builder.build());
        }
    }
}
