/*
 * A WorkManager worker whose doWork asks SignalService to start with the "START" action and then
 * reports success. Besides that, private helpers run a random-number loop on its own thread. Other
 * helpers build a notification channel and a notification that opens the app's launch activity.
 */
package com.torretix.plugins.signal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Random;

public class RestartJobSchedulerWorker extends Worker {
    /**
     * The loop in startRandomNumberGenerator runs while this is true; the new thread sets it just
     * before the loop begins.
     */
    private boolean mIsRandomGeneratorOn;
    private int mRandomNumber;
    Context workerContext;
    public NotificationManagerCompat notificationManager;

    public static final int NOTIFICATION_ID = -574543923;

    public RestartJobSchedulerWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        this.workerContext = context;
    }

    /**
     * Success is returned as soon as the start request is sent, so WorkManager does not retry even
     * if the service later fails.
     */
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Intent signalServiceIntent = new Intent(context, SignalService.class);
        signalServiceIntent.setAction("START");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(signalServiceIntent);
        } else {
            context.startService(signalServiceIntent);
        }

        return Result.success();
    }

    private void doBackgroundWork() {
        Thread myThread = new Thread(()->{
            mIsRandomGeneratorOn = true;
            startRandomNumberGenerator();
        });
        myThread.start();
    }

    private void startRandomNumberGenerator(){
        // The flag is checked again after each one-second sleep, so clearing it ends the loop
        // within about a second without logging another number. An interrupt is only logged, and
        // the loop goes on while the flag stays true.
        while(mIsRandomGeneratorOn) {

            try {
                Thread.sleep(1000);

                if (mIsRandomGeneratorOn) {
                    Random rd = new Random();
                    mRandomNumber = rd.nextInt(100);
                    Log.i("Job", "Rundom Number: " + mRandomNumber);
                }

            } catch (InterruptedException error) {
                Log.i("RandomNumberGenerator", "Thread interrupted" + error);
            }
        }
    }

    /**
     * Returns null below API 26, where notification channels do not exist.
     */
    private NotificationChannel createNotificationChannel(String channelID, String channelName, int channelImportance) {
        NotificationChannel serviceChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = channelName;
            // The user-visible description of the channel.
            String description = "Calvenix service for handle commands";
            int importance = channelImportance;
            serviceChannel = new NotificationChannel(channelID, name, importance);
            serviceChannel.setDescription(description);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The "call_channel" id also gets lights and no sound.
            if(channelID=="call_channel"){
                serviceChannel.enableLights(true);
                serviceChannel.setSound(null, null);
            }
        }
        return serviceChannel;
    }

    private Notification createNotification(String message, String channelID) {
        Intent notificationIntent = getApplicationContext()
                .getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext()
                        .getPackageName());

        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // replace its extras; FLAG_IMMUTABLE stops other apps from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), channelID);
        builder.setContentTitle("Calvenix info");
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.notification);
        builder.setOngoing(false);
        // The content intent is set only when a PendingIntent exists; tapping the notification
        // then opens the launch activity.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        // This later call sets the final value, so the built notification is ongoing.
        builder.setOngoing(true);
        return builder.build();
    }

}
