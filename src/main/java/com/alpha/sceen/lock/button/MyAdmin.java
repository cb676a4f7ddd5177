/*
 * Receives device-admin enable and disable events. On disable it hides the hard-lock tick and
 * remove button through MainActivity's static views and shows a snackbar on its scroll view.
 */
package com.alpha.sceen.lock.button;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class MyAdmin extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
    }

    //If the user disables the administrator, we need to change interface at onDisabled(...)
    @Override
    public void onDisabled(Context context, Intent intent) {

        MainActivity.tick_hard.setVisibility(View.INVISIBLE);
        MainActivity.rPermissionHard.setVisibility(View.INVISIBLE);
        Snackbar.make(MainActivity.scroll,"You have disabled the Admin Device features",Snackbar.LENGTH_LONG).show();
    }
}
