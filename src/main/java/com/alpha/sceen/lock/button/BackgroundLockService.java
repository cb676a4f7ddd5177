/*
 * Keeps a bound foreground service that offers two ways to turn the screen off from its
 * notification. An activity binds through LocalBinder, then calls soft() or hard(), which post
 * notification 1 whose tap sends the matching action back to onStartCommand. "hard" locks at once
 * through the device policy manager; "soft" drops the system screen-off timeout to three seconds
 * and schedules mRestoreTimeoutRunnable to put back the value read in onCreate. Other classes read
 * the static state and working fields to learn which mode is active.
 */
package com.alpha.sceen.lock.button;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class BackgroundLockService extends Service {

    private final IBinder mBinder = new LocalBinder();
    DevicePolicyManager devicePolicyManager;
    /**
     * Holds "none", "soft" or "hard". It is null until onCreate first runs, and stopping the
     * service does not reset it, so it keeps the last mode chosen.
     */
    public static String state ;
    /**
     * Set true by soft() or hard() and cleared in onDestroy or from outside; the widget uses it to
     * decide whether state applies.
     */
    public static boolean working ;
    /**
     * Timeout in milliseconds, captured when the service is created. If the setting cannot be read
     * it keeps the int default of 0, and that is the value every restore writes back.
     */
    private int mSystemScreenOffTimeOut;
    private Handler mHandler = new Handler();




    /**
     * Returns the running instance itself, so a client in the same process can call soft() and
     * hard() directly.
     */
    public class LocalBinder extends Binder {
        BackgroundLockService getService() {
            return BackgroundLockService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        state = "none";
        working = false;

        try {
            // Read before any soft lock changes the setting, so later restores return to the
            // user's own value.
            mSystemScreenOffTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        /*----Notification Channel----*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id "lock" must match the id used by both notification builders below; before
            // Android O no channel is needed.
            NotificationChannel notificationChannel = new NotificationChannel("lock", "Screen Lock", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Actions come from the notification or widget PendingIntents. An intent without an
            // action, as from startService in the activity, does nothing here.
            if ("hard".equals(action)) {
                ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
            }
            else if("soft".equals(action))
            {
                try {
                    // Example: with a 3000 ms timeout the screen turns off after three seconds
                    // idle, and the restore runs at 3100 ms, 100 ms after the screen has gone
                    // dark.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 3000);
                    mHandler.postDelayed(mRestoreTimeoutRunnable, 3100);
                }
                catch(Exception e)
                {
                    // If the write fails, for example without write-settings access, only a toast
                    // is shown and no restore is scheduled.
                    Toast.makeText(this,"Permission Missing or Your phone does not support this feature", Toast.LENGTH_SHORT).show();
                }

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) { }



    @Override
    public void onDestroy() {
        working = false;
        // Only soft mode changes the system timeout, so only it needs restoring when the service
        // ends.
        if(state.equals("soft")) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mSystemScreenOffTimeOut);
            } catch (Exception e) {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onLowMemory(){
        if(state.equals("soft")) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mSystemScreenOffTimeOut);
            } catch (Exception e) {
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void soft()
    {
        Intent intent = new Intent(this, BackgroundLockService.class);
        intent.setAction("soft");
        // Request code 0 is shared with hard(), but the different action keeps the two
        // PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(this, "lock")
                .setContentTitle("Soft Lock Enabled")
                .setContentText("Click to lock your screen")
                .setSmallIcon(R.drawable.lock)
                .setContentIntent(pendingIntent).setNotificationSilent()
                .setColor(ContextCompat.getColor(this, R.color.thunderYellow)).setSound(null)
                .build();
        // Both modes use id 1, so switching modes replaces the same notification instead of adding
        // one.
        startForeground(1, notification);
        state = "soft";
        working = true;
    }

    public void hard()
    {
        Intent intent = new Intent(this, BackgroundLockService.class);
        intent.setAction("hard");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        Notification notification = new NotificationCompat.Builder(this, "lock")
                .setContentTitle("Hard Lock Enabled")
                .setContentText("Click to lock your screen")
                .setSmallIcon(R.drawable.lock)
                .setContentIntent(pendingIntent).setNotificationSilent()
                .setColor(ContextCompat.getColor(this, R.color.thunderYellow)).setSound(null)
                .build();
        startForeground(1, notification);
        state = "hard";
        working = true;
    }

    // Restores the original screen-off timeout after the soft lock has kicked in
    private Runnable mRestoreTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mSystemScreenOffTimeOut);
            } catch (Exception e) {
                Toast.makeText(BackgroundLockService.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Static so the activity and widget can read it without a binding.
     */
    public static boolean isWorking()
    {
        return working;
    }

    public static String getState()
    {
        return state;
    }
}
