package com.solsalia.callrecordercore.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solsalia.callrecordercore.SearchCallsActivity;
import com.solsalia.callrecordercore.SettingsKeys;
import com.viewpagerindicator.R;

//This is the widget provider. It gets invoked when widget is created,
//or when phone is rebooted. It attaches the click actions and asks for a widget update.
public class CallRecorderWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		SettingsKeys.CreateSettingsKeys();
		
		for(int i=0; i < N; i++)
		{
			int appWidgetId = appWidgetIds[i];
			
			Intent tempIntent = new Intent(context, SettingsKeys.LaunchActivity);
            PendingIntent intent = PendingIntent.getActivity(context, 0, tempIntent, 0);
            
            Intent tempIntent2 = new Intent(context, SettingsKeys.LaunchActivity);
            PendingIntent.getActivity(context, 0, tempIntent2, 0);
            
            Intent searchActivity = new Intent(context, SearchCallsActivity.class);
            searchActivity.putExtra("SearchCalledFrom", "inbox");
            searchActivity.putExtra("Option", "search");
            
            PendingIntent searchintent = PendingIntent.getActivity(context, 0, searchActivity, 0);
            

            RemoteViews views = new RemoteViews(context.getPackageName(), SettingsKeys.widget_layout);
            
            //attach onclick to initialize search
            views.setOnClickPendingIntent(R.id.widgetSearchIcon, searchintent);
            
            //attach onclick to icon to start the whole library
            views.setOnClickPendingIntent(R.id.widgetIcon, intent);
            views.setOnClickPendingIntent(R.id.widgetTextArea, intent);
			
            appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		updateWidget(context);
	}


	private void updateWidget(Context context)
	{		
		Intent i = new Intent();
		i.setAction("solsalia.callrecorder.custom.intent.UPDATE_WIDGET");
		context.sendBroadcast(i);		
	}
}
