/*
 * Runs the app's jobs end to end under Robolectric. Each test opens MainActivity from the launch
 * intent, clicks views by their visible text, and then checks radio buttons, tick and lock/unlock
 * visibility, snackbars, toasts, notifications and the screen-off setting. setUp creates one
 * BackgroundLockService and registers its binder, so the activity's bindService reaches that same
 * instance. Started-service intents are only recorded by Robolectric, so the helpers pass them to
 * this instance by hand. Admin state is set on the shadow DevicePolicyManager, write-settings
 * permission through AppOpsManager modes, and widgets through the shadow AppWidgetManager.
 */
package com.alpha.sceen.lock.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** Each job of the app, run as its user runs it, with Robolectric as the phone. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    /**
     * JUnit builds a new instance for each test, so these fields refer to that test's fresh
     * application and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The admin component that the add-admin request, setActiveAdmin and the disabled broadcast
     * must all name.
     */
    private final ComponentName admin = new ComponentName(app, MyAdmin.class);
    private final DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
    /**
     * Widgets created here are the ones whose current views clickWidget reads and clicks.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The single service instance for the test; onBind, onStartCommand and onDestroy are called on
     * it directly.
     */
    private BackgroundLockService service;
    /**
     * Controller of the most recently opened activity; open replaces it, and tests use it to
     * pause, resume or destroy that activity.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        // A device has a screen-off timeout of its own, read when the service is created.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // setupService runs onCreate, so the 60000 ms written just above is the timeout the
        // service reads; later tests expect that value back after a soft lock.
        service = Robolectric.setupService(BackgroundLockService.class);
        // The host's part: the activity's bindService reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundLockService.class), service.onBind(null));
    }

    /** Opens the app as the launcher does, from the manifest's launcher entry. */
    private MainActivity open() {
        // Without a launcher entry in the manifest this would be null, and the next line would
        // throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup drives create, start, resume and makes the window visible, so the views can be
        // found and clicked.
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Runs work the lifecycle posted to the main looper before callers make assertions.
        idle();
        return screen.get();
    }

    /** Opens the app and enables a lock of the given type, as its user does. */
    private MainActivity enable(String type) {
        MainActivity activity = open();
        // The type must be chosen first; Enable lock with no type checked only shows a toast, as
        // enableLockAsksForATypeThenForItsPermission shows.
        click(activity, type);
        click(activity, "Enable lock");
        return activity;
    }

    private static void idle() {
        // Runs only tasks already due; delayed tasks wait until a test advances the clock with
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // TextView matching is a case-insensitive substring test, so Hard also matches the
        // hard-permission buttons. The first match in view-tree order wins, and no match makes
        // get(0) throw.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // performClick runs the listener synchronously; the idle call after it runs anything the
        // listener posted.
        found.get(0).performClick();
        idle();
    }

    private static int shown(Activity activity, int id) {
        // Returns one of View.VISIBLE, INVISIBLE or GONE; an id missing from the layout throws a
        // NullPointerException here.
        return activity.findViewById(id).getVisibility();
    }

    private static String snackbar(Activity activity) {
        // The Material library's id for a snackbar's message view. With no snackbar attached, this
        // is null and the next line throws.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text.getText().toString();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the operation. The tests rely on Settings.System.canWrite following
        // this mode, both in the app and in EnforcedSystemSettings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int screenOffTimeout() {
        // The -1 default tells an absent value apart from the 60000 and 3000 the tests compare
        // against.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /** The host's part: a started service receives the intent in onStartCommand. */
    private Intent deliverStartedService() {
        // Removes the oldest recorded startService intent; callers clear the queue before tapping
        // so that this is the tap's intent.
        Intent intent = shadowOf(app).getNextStartedService();
        // Passes flags 0 and startId 1, as the system would for a first plain start.
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    private void tapNotification() throws Exception {
        // Drops earlier starts, such as the one enable recorded, so the next one read comes from
        // the tap.
        shadowOf(app).clearStartedServices();
        // Firing the PendingIntent only records the service start; deliverStartedService then
        // hands it to the service.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
    }

    private void clickWidget(int widgetId) {
        shadowOf(app).clearStartedServices();
        // Clicks the view the provider last gave the host; its PendingIntent either opens the app
        // or starts the service, depending on the running mode.
        widgets.getViewFor(widgetId).performClick();
    }

    @Test
    public void openingTheAppShowsTheLockChoice() {
        MainActivity activity = open();
        assertEquals("Hard", ((RadioButton) activity.findViewById(R.id.radioButtonHard)).getText());
        assertEquals("Soft", ((RadioButton) activity.findViewById(R.id.radioButtonSoft)).getText());
        // With no admin and write-settings left at its default mode, only the soft tick shows.
        assertEquals(View.INVISIBLE, shown(activity, R.id.tick_hard));
        assertEquals(View.INVISIBLE, shown(activity, R.id.remove_permission_hard));
        assertEquals(View.VISIBLE, shown(activity, R.id.tick_soft));
        assertEquals(View.VISIBLE, shown(activity, R.id.lock));
        assertEquals(View.INVISIBLE, shown(activity, R.id.unlock));
    }

    @Test
    public void grantingHardPermissionAsksForTheAdminAndShowsTheAnswer() {
        MainActivity activity = open();
        click(activity, "Grant hard lock permission");
        // Removes the recorded startActivityForResult, carrying both the intent and its request
        // code.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(MainActivity.RESULT_ENABLE, request.requestCode);

        // receiveResult uses the request's intent to find the request code and calls
        // onActivityResult with it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Problem to enable the Admin Device features", snackbar(activity));
        assertEquals(View.INVISIBLE, shown(activity, R.id.tick_hard));
        // Lets the failure snackbar's display time run out before the success message is shown and
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The admin is made active before the OK result, so the policy already reports it when the
        // activity handles the result.
        shadowOf(policy).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("You have enabled the Admin Device features", snackbar(activity));
        assertEquals(View.VISIBLE, shown(activity, R.id.tick_hard));
        assertEquals(View.VISIBLE, shown(activity, R.id.remove_permission_hard));
    }

    @Test
    public void grantingSoftPermissionOpensWriteSettingsOrSaysItIsGranted() {
        // Denied before opening, so the check done on opening hides the soft tick.
        allowWriteSettings(false);
        MainActivity activity = open();
        assertEquals(View.INVISIBLE, shown(activity, R.id.tick_soft));
        click(activity, "Grant soft lock permission");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.alpha.sceen.lock.button", settings.getDataString());

        allowWriteSettings(true);
        // The tick follows the new mode only after the activity resumes again.
        screen.pause().resume();
        assertEquals(View.VISIBLE, shown(activity, R.id.tick_soft));
        click(activity, "Grant soft lock permission");
        assertEquals("Soft Lock Permission already Granted", snackbar(activity));
    }

    @Test
    public void enableLockAsksForATypeThenForItsPermission() {
        MainActivity activity = open();
        click(activity, "Enable lock");
        // No type is checked yet, so only a toast appears; Hard without an active admin then asks
        // for permission and leaves the service idle.
        assertEquals("Select one of the lock types", ShadowToast.getTextOfLatestToast());
        click(activity, "Hard");
        click(activity, "Enable lock");
        assertEquals("Please Grant Hard Lock Permission", snackbar(activity));
        assertFalse(BackgroundLockService.isWorking());
    }

    @Test
    public void enableLockRunsTheServiceInTheForeground() {
        // An active admin lets Hard pass the permission check.
        shadowOf(policy).setActiveAdmin(admin);
        MainActivity activity = enable("Hard");
        assertEquals(BackgroundLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // "android.title" is Notification.EXTRA_TITLE, and the title names the enabled mode.
        assertEquals("Hard Lock Enabled", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals(View.VISIBLE, shown(activity, R.id.unlock));
        assertEquals(View.INVISIBLE, shown(activity, R.id.lock));
    }

    @Test
    public void disableLockStopsTheServiceAndTheWidgetsOpenTheApp() {
        // The widget exists before enabling; after Disable lock, its click goes back to opening
        // the app.
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        MainActivity activity = enable("Soft");
        click(activity, "Disable lock");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(BackgroundLockService.isWorking());
        assertEquals(View.VISIBLE, shown(activity, R.id.lock));
        assertEquals(View.INVISIBLE, shown(activity, R.id.unlock));
        clickWidget(widget);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchingTheTypeStopsTheRunningLock() {
        MainActivity activity = enable("Soft");
        // Picking the other type while a lock runs stops the service and shows Enable lock again.
        click(activity, "Hard");
        assertEquals("Lock method changed. Click Enable lock.", snackbar(activity));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, shown(activity, R.id.lock));
    }

    @Test
    public void theNotificationsHardLockLocksTheScreen() throws Exception {
        shadowOf(policy).setActiveAdmin(admin);
        enable("Hard");
        tapNotification();
        assertEquals("hard", deliverStartedService().getAction());
        // The notification's intent carries the hard action, and delivering it leaves the keyguard
        // locked.
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void theWidgetsSoftLockShortensTheTimeoutThenPutsItBack() {
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        enable("Soft");
        clickWidget(widget);
        assertEquals("soft", deliverStartedService().getAction());
        // At 3099 ms the timeout is still 3000, and one more millisecond restores 60000, so the
        // restore runs exactly 3100 ms after delivery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3099));
        assertEquals(3000, screenOffTimeout());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(60000, screenOffTimeout());

        clickWidget(widget);
        deliverStartedService();
        // Destroying the service before the 3100 ms pass puts the 60000 back at once.
        service.onDestroy();
        assertEquals(60000, screenOffTimeout());
    }

    /** The host's part: Android's settings provider refuses writes from an app that may not write settings. */
    @Implements(Settings.System.class)
    public static class EnforcedSystemSettings extends ShadowSettings.ShadowSystem {
        /**
         * The plain shadow accepts every write; this override checks canWrite first and throws a
         * SecurityException when it is false.
         */
        @Implementation
        protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int user) {
            if (!Settings.System.canWrite(RuntimeEnvironment.getApplication())) {
                throw new SecurityException("WRITE_SETTINGS not granted");
            }
            // A permitted write goes to the usual shadow store, so screenOffTimeout reads it back.
            return ShadowSettings.ShadowSystem.putStringForUser(resolver, name, value, user);
        }
    }

    @Test
    @Config(shadows = EnforcedSystemSettings.class)
    public void aSoftLockWithoutWritePermissionSaysSo() throws Exception {
        // Permission is present while enabling and revoked just before the tap, so only the
        // service's timeout write fails.
        enable("Soft");
        allowWriteSettings(false);
        tapNotification();
        deliverStartedService();
        assertEquals("Permission Missing or Your phone does not support this feature", ShadowToast.getTextOfLatestToast());
        // The failed write leaves the timeout at the device's 60000.
        assertEquals(60000, screenOffTimeout());
    }

    @Test
    public void theHostsWidgetUpdateFollowsTheRunningMode() {
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // Before any lock is enabled, the widget opens the app.
        clickWidget(widget);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        enable("Soft");
        // Update broadcast addressed to the package, as a host sends it, so WidgetProvider redraws
        // for the now running soft mode.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        idle();
        clickWidget(widget);
        assertEquals("soft", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void removingHardPermissionStopsTheLockAndTheAdmin() {
        shadowOf(policy).setActiveAdmin(admin);
        MainActivity activity = enable("Hard");
        assertEquals(View.VISIBLE, shown(activity, R.id.remove_permission_hard));
        // Removing the permission stops the running lock and turns off the admin in the policy.
        click(activity, "Remove hard lock permission");
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(policy.isAdminActive(admin));
    }

    @Test
    public void adminTurnedOffOutsideTheAppHidesItsControls() {
        shadowOf(policy).setActiveAdmin(admin);
        MainActivity activity = open();
        assertEquals(View.VISIBLE, shown(activity, R.id.tick_hard));
        // The disabled broadcast is addressed to the admin component, as the system sends it when
        // the admin is turned off in settings.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        idle();
        assertEquals(View.INVISIBLE, shown(activity, R.id.tick_hard));
        assertEquals(View.INVISIBLE, shown(activity, R.id.remove_permission_hard));
        assertEquals("You have disabled the Admin Device features", snackbar(activity));
    }

    @Test
    public void reopeningWhileALockRunsShowsIt() {
        enable("Soft");
        // Destroying the activity leaves the service running; the new activity must read the
        // running mode to show Unlock and check Soft.
        screen.pause().stop().destroy();
        MainActivity activity = open();
        assertEquals(View.VISIBLE, shown(activity, R.id.unlock));
        assertEquals(View.INVISIBLE, shown(activity, R.id.lock));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonSoft)).isChecked());
    }
}
