package com.melmevik.Serko.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.melmevik.Serko.R;
import com.melmevik.Serko.activities.CameraActivity;
import com.melmevik.Serko.activities.MainActivity;
import com.melmevik.Serko.api.enums.Action;
import com.melmevik.Serko.api.enums.LoginType;
import com.melmevik.Serko.core.Const;
import com.melmevik.Serko.incharge_api.enums.InvoiceCaptureMethod;
import com.melmevik.Serko.util.PrefUtils;

/**
 * Home screen widget with one button for a new expense. Signed in with expense access, the button
 * opens the camera for a receipt (CameraActivity, capture method FromWidget); signed out, it opens
 * sign-in (MainActivity), which goes on to the expenses after login. UtilsApp.resetLocalData
 * sends an update at logout so the widget falls back to sign-in.
 */
public class InchargeWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        PendingIntent pendingIntent;
        LoginType scope = PrefUtils.getServiceScope();
        if (PrefUtils.isUserAuthenticated() && (scope == LoginType.Incharge || scope == LoginType.Both)) {
            Intent intent = new Intent(context, CameraActivity.class);
            intent.putExtra("invoice_capture_method", InvoiceCaptureMethod.FromWidget);
            intent.putExtra("from_widget", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pendingIntent = PendingIntent.getActivity(context, Const.Keys.PENDING_INTENT_SIC_EXPENSE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Bundle extras = new Bundle();
            extras.putSerializable("launch_action", Action.ACTION_OPEN_SIC);
            extras.putBoolean("from_widget", true);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("notification_extras", extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pendingIntent = PendingIntent.getActivity(context, Const.Keys.PENDING_INTENT_SIC_LOGIN, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_incharge);
            views.setOnClickPendingIntent(R.id.widget_incharge_button, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
