/*
 * Handles a broadcast by posting a high-priority notification that opens MainActivity, unless the
 * "notification" string in the "pref" preferences is set. If it is set, the receiver removes it
 * and posts nothing, so the next broadcast notifies again. On Android O and later it first creates
 * the "default" channel that the builder names.
 */
package com.fensara.teldelix.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fensara.teldelix.MainActivity;
import com.fensara.teldelix.R;

public class NotificationApp extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        if (sharedPreferences.getString("notification", null) == null) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; creating the same id again keeps a single
            // channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("default", "Channel name", importance);
                mChannel.setDescription("Channel description");
                mNotificationManager.createNotificationChannel(mChannel);
            }
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);

            Intent startIntent = new Intent(context, MainActivity.class);
            // If MainActivity is already running, it comes to the front and the activities above
            // it are closed.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With a fixed request code 0 and FLAG_UPDATE_CURRENT, later posts update the same
            // pending intent instead of creating new ones.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            String msg = "Make photo amazing with " + context.getResources().getString(R.string.app_name);

            NotificationCompat.Builder mBuilder;
            mBuilder = new NotificationCompat.Builder(context, "default").setContentTitle(
                    context.getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setSound(defaultSoundUri).setSmallIcon(R.drawable.ic_notification)
                    .setContentText(msg).setLargeIcon(icon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
                    .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

            // A fixed id means each new post replaces the previous notification.
            int notifyID = 100;
            mNotificationManager.notify(notifyID, mBuilder.build());
        }else{
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Putting null removes the key, so the check above reads null next time.
            editor.putString("notification",null);
            editor.commit();
        }
    }
}
