package com.solsalia.callrecordercore.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solsalia.callrecordercore.CallDatabase;
import com.solsalia.callrecordercore.RecordSettings;
import com.solsalia.callrecorderpro.R;

//This is the widget provider. It gets invoked when widget is created,
//or when phone is rebooted. It attaches the click actions and updates the widget.
public class CallRecorderWidgetProvider extends AppWidgetProvider {
	/**
	 * Rebuilds each widget's views from scratch, so every click action must be set again here.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for(int i=0; i < N; i++)
		{
			int appWidgetId = appWidgetIds[i];
			
			Intent tempIntent = new Intent(context, RecordSettings.serviceClass);
            tempIntent.setAction("com.callrecorder.widget.inbox");
            PendingIntent intent = PendingIntent.getActivity(context, 0, tempIntent, PendingIntent.FLAG_IMMUTABLE);
            
            Intent tempIntent2 = new Intent(context, RecordSettings.serviceClass);
            PendingIntent.getActivity(context, 0, tempIntent2, PendingIntent.FLAG_IMMUTABLE);
            
            Intent searchActivity = new Intent(context, RecordSettings.serviceClass);
            searchActivity.setAction("com.callrecorder.widget.search.saved");
            searchActivity.putExtra("SearchCalledFrom", "saved");
            searchActivity.putExtra("Option", "search");
            
            // Request code 2 keeps this PendingIntent apart from the ones built above with request
            // code 0.
            PendingIntent searchintent = PendingIntent.getActivity(context, 2, searchActivity, PendingIntent.FLAG_IMMUTABLE);
            

            RemoteViews views = new RemoteViews(context.getPackageName(), RecordSettings.platformLevel);
            
            //attach onclick to initialize search
            views.setOnClickPendingIntent(R.id.widgetSearchIcon, searchintent);
            
            //attach onclick to icon to start the whole library
            views.setOnClickPendingIntent(R.id.widgetIcon, intent);
            // The icon and the text area share one PendingIntent, so both send the inbox action.
            views.setOnClickPendingIntent(R.id.widgetTextArea, intent);
			
            appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		// The counts are filled in once, after every id has its click actions. This also runs when
		// appWidgetIds is empty.
		updateWidget(context);
	}


	private void updateWidget(Context context)
	{		
		// The counts and the tab taps are set by the database, which refreshes the widget on
		// every change too.
		CallDatabase db = new CallDatabase(context);
		// Closing in finally releases the database even if openReadable or updateWidget throws.
		try {
			db.openReadable();
			db.updateWidget();
		} finally {
			db.close();
		}
	}
}
