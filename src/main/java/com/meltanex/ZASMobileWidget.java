package com.meltanex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class ZASMobileWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		Log.i(getClass().getName(),"Update!");
		
		for(int i=0;i<appWidgetIds.length;i++){
			
			int appWidgetId = appWidgetIds[i];
			
			// Every widget gets the same request code and Intent, so they all share one
			// PendingIntent. Each widget's button opens MeltaNex.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MeltaNex.class), 71303168);
			
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			updateViews.setOnClickPendingIntent(R.id.widgetButton, pendingIntent);
			
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			
		}
		
	}

}
