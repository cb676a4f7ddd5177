/*
 * Points every home-screen widget button at the right target. While the lock service is working, a
 * tap sends the current mode's action to the service; otherwise it opens MainActivity.
 */
package com.alpha.sceen.lock.button;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Belongs to each instance and starts at "none". It is replaced only while the service is
     * working, so a provider created after the lock stops falls back to opening the activity.
     */
    String state = "none";
    PendingIntent pendingIntent;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The state and pendingIntent fields carry over between loop passes, so all widgets in one
        // call get the same target.
        for(int i=0 ; i < appWidgetIds.length ; i++)
        {
            int widgetId = appWidgetIds[i];
            if(BackgroundLockService.isWorking())
            {
                state = BackgroundLockService.getState();
            }

            if(state.equals("soft"))
            {
                Intent intent = new Intent(context, BackgroundLockService.class);
                intent.setAction("soft");
                // Same component, request code and action as the service's own notification
                // intent, so the widget and the notification share an equivalent PendingIntent.
                pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            }
            else if(state.equals("hard"))
            {
                Intent intent = new Intent(context, BackgroundLockService.class);
                intent.setAction("hard");
                pendingIntent = PendingIntent.getService(context, 0, intent, 0 );
            }
            else // for enable service
            {
                Intent intent = new Intent(context, MainActivity.class);
                pendingIntent = PendingIntent.getActivity(context, 0 , intent, 0);
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.button, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
