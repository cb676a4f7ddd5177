/*
 * Lets the user pick a soft or hard lock, grant the permission each needs, and run or stop the
 * lock service. onStart binds to BackgroundLockService, and the connection callback shows the
 * disable button and checks the radio button that matches the service's static state. start()
 * checks the chosen type's permission, starts the service, calls hard() or soft() on the bound
 * instance, then refreshes every home-screen widget so its tap target matches. Hard lock needs
 * this app to be an active device admin and soft lock needs write access to system settings; the
 * tick marks show both. Some views are static so MyAdmin can change them.
 */
package com.alpha.sceen.lock.button;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends AppCompatActivity {

    private DevicePolicyManager devicePolicyManager ;
    private ComponentName compName ;
    /**
     * Request code for the device-admin screen, matched in onActivityResult.
     */
    public static final int RESULT_ENABLE = 11;
    private Button lock , DLock ;
    private RadioButton hard , soft;
    /**
     * Stays "none" until a radio button is tapped, and start() refuses to run in that case.
     */
    private String lock_type = "none";
    public static int CODE_WRITE_SETTINGS_PERMISSION = 42;
    /**
     * Static so MyAdmin.onDisabled can hide it when admin rights are withdrawn.
     */
    public static ImageView tick_hard;
    public ImageView tick_soft;
    public static ScrollView scroll;
    public static Button rPermissionHard;
    private BackgroundLockService lockService;
    /**
     * Set by the connection callbacks and checked in onDestroy, so unbindService runs only for a
     * live binding.
     */
    boolean mBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {

            Log.v("Check","Service Connected");
            // The cast works because the service runs in the same process and returns its
            // LocalBinder.
            BackgroundLockService.LocalBinder b = (BackgroundLockService.LocalBinder) binder;
            lockService = b.getService();
            mBound = true;
            // Restores the button layout when the activity comes back while a lock is already
            // active.
            if(BackgroundLockService.isWorking()) {
                DLock.setVisibility(View.VISIBLE);
                lock.setVisibility(View.INVISIBLE);
            }
            // Checks the radio button for the mode the service last ran in, even when working is
            // false, since stopping does not reset state.
            if(BackgroundLockService.getState().trim().equals("soft"))
                soft.setChecked(true);
            else if(BackgroundLockService.getState().trim().equals("hard"))
                hard.setChecked(true);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        compName = new ComponentName(this, MyAdmin.class);

        lock = findViewById(R.id.lock);
        rPermissionHard = findViewById(R.id.remove_permission_hard);
        DLock = findViewById(R.id.unlock);
        tick_hard = findViewById(R.id.tick_hard);
        tick_soft = findViewById(R.id.tick_soft);
        hard = findViewById(R.id.radioButtonHard);
        soft = findViewById(R.id.radioButtonSoft);
        scroll = findViewById(R.id.scroll);

        // The tick and the remove button both follow the device-admin check, so the remove option
        // appears only when there is an admin to remove.
        tick_hard.setVisibility(checkHardPermission()? View.VISIBLE : View.INVISIBLE);
        rPermissionHard.setVisibility(checkHardPermission()? View.VISIBLE : View.INVISIBLE);
        tick_soft.setVisibility(checkSoftPermission()? View.VISIBLE : View.INVISIBLE);


        hard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lock_type = "hard";
                // disable earlier service if working
                if (BackgroundLockService.getState().equals("soft")) {
                    stopLockService();
                    Snackbar.make(scroll, "Lock method changed. Click Enable lock.", Snackbar.LENGTH_LONG).show();
                }
            }
        });


        soft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lock_type = "soft";
                // disable earlier service if working
                if (BackgroundLockService.getState().equals("hard")) {
                    stopLockService();
                    Snackbar.make(scroll, "Lock method changed. Click Enable lock.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Stops the service, removes its notification and clears working, but leaves state unchanged.
     * The widgets are then updated: a new WidgetProvider sees working false, keeps its own "none"
     * state, and points each widget back at this activity.
     */
    private void stopLockService()
    {
        lockService.stopSelf();
        lockService.stopForeground(true);
        BackgroundLockService.working = false;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName c = new ComponentName(getApplication(), WidgetProvider.class);
        int[] ids = widgetManager.getAppWidgetIds(c);
        WidgetProvider provider = new WidgetProvider();
        provider.onUpdate(this, AppWidgetManager.getInstance(this), ids);

        DLock.setVisibility(View.INVISIBLE);
        lock.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this,BackgroundLockService.class);
        // BIND_AUTO_CREATE creates the service if needed, so binding alone runs its onCreate and
        // sets state to "none" before the radio handlers read it.
        bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed here because both permission screens are separate activities, and the user
        // comes back through onResume after granting or denying.
        tick_hard.setVisibility(checkHardPermission() ? View.VISIBLE : View.INVISIBLE);
        rPermissionHard.setVisibility(checkHardPermission() ? View.VISIBLE : View.INVISIBLE);
        tick_soft.setVisibility(checkSoftPermission() ? View.VISIBLE : View.INVISIBLE);
    }

    public void start(View v)
    {
        // "none" means no radio button has been tapped yet.
        if(lock_type.trim().equals("none"))
        {
            Toast.makeText(this,"Select one of the lock types", Toast.LENGTH_SHORT ).show();
        }
        else if(lock_type.trim().equals("hard"))
        {
            if(checkHardPermission()) {
                Intent intent = new Intent(this, BackgroundLockService.class);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                // startService on top of the binding keeps the service running after unbinding.
                // The intent has no action, so onStartCommand does nothing with it.
                startService(intent);
                // Uses the instance set by onServiceConnected. hard() enters foreground mode and
                // sets state before the widgets are refreshed, so they read "hard".
                lockService.hard();
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                ComponentName c = new ComponentName(getApplication(), WidgetProvider.class);
                int[] ids = widgetManager.getAppWidgetIds(c);
                WidgetProvider provider = new WidgetProvider();
                // Calling onUpdate directly on a new provider pushes fresh click targets to every
                // placed widget right away.
                provider.onUpdate(this, AppWidgetManager.getInstance(this), ids);
                DLock.setVisibility(View.VISIBLE);
                lock.setVisibility(View.INVISIBLE);
            }
            else
            {
                Snackbar.make(scroll,"Please Grant Hard Lock Permission",Snackbar.LENGTH_LONG).show();
            }
        }
        else if(lock_type.trim().equals("soft"))
        {
            if(checkSoftPermission()) {
                Intent intent = new Intent(this, BackgroundLockService.class);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                startService(intent);
                lockService.soft();
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
                ComponentName c = new ComponentName(getApplication(), WidgetProvider.class);
                int[] ids = widgetManager.getAppWidgetIds(c);
                WidgetProvider provider = new WidgetProvider();
                provider.onUpdate(this, AppWidgetManager.getInstance(this), ids);

                DLock.setVisibility(View.VISIBLE);
                lock.setVisibility(View.INVISIBLE);
            }
            else
            {
                Snackbar.make(scroll,"Please Grant Soft Lock Permission",Snackbar.LENGTH_LONG).show();
            }
        }
    }

    public void stop(View v)
    {
        stopLockService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws for a connection that is not bound, hence the flag.
        if(mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the device-admin request uses this code, but the ticks are refreshed for any
        // result.
        if(requestCode == RESULT_ENABLE){
            if(resultCode == Activity.RESULT_OK){
                Snackbar.make(scroll,"You have enabled the Admin Device features",Snackbar.LENGTH_LONG).show();
            }else{
                Snackbar.make(scroll,"Problem to enable the Admin Device features",Snackbar.LENGTH_LONG).show();
            }
        }
        tick_hard.setVisibility(checkHardPermission() ? View.VISIBLE : View.INVISIBLE);
        rPermissionHard.setVisibility(checkHardPermission() ? View.VISIBLE : View.INVISIBLE);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void requestWriteSettingsPermission(Activity context){
        // From Android M on, write-settings access is granted on a system settings page for this
        // package rather than through the runtime permission dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_SETTINGS}, CODE_WRITE_SETTINGS_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * True when MyAdmin is an active device administrator, which the service's lockNow call needs.
     */
    public boolean checkHardPermission()
    {
        return devicePolicyManager.isAdminActive(compName);
    }

    public boolean checkSoftPermission()
    {
        // Settings.System.canWrite is what lets the service's timeout writes succeed.
        return Settings.System.canWrite(this);
    }

    public void hardPermission(View v)
    {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
        // The explanation string is shown on the system's admin activation screen.
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Additional text explaining why we need this permission");
        startActivityForResult(intent, RESULT_ENABLE);
    }

    public void softPermission(View V)
    {
        if(checkSoftPermission())
        {
            Snackbar.make(scroll,"Soft Lock Permission already Granted",Snackbar.LENGTH_LONG).show();
        }
        else
        {
            requestWriteSettingsPermission(this);
            // This runs right after the settings page is launched, before the user acts, so the
            // final result shows up through onResume.
            tick_soft.setVisibility(checkSoftPermission() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void revokeHardPermission(View v)
    {
        // The service is stopped first so no hard-lock notification is left once the admin rights
        // that lockNow needs are removed. The removal then triggers MyAdmin.onDisabled.
        stopLockService();
        devicePolicyManager.removeActiveAdmin(compName);
    }
}
