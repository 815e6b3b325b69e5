package com.solsalia.callrecordercore;

import com.solsalia.callrecorder.widget.CallRecorderWidgetProvider;
import com.viewpagerindicator.R;

/**
 * Process-wide static settings chosen by the variant initializer. Every field stays at its default
 * until CreateSettingsKeys runs.
 */
public class SettingsKeys {
	
	public static final String DB_INBOX_DIRTY = "db-inbox-dirty";
	public static final String DB_ARCHIVE_DIRTY = "db-archive-dirty";
	/**
	 * Delay before recording starts, in milliseconds (1000 = one second).
	 */
	public static final int WaitBeforeRecordMilliseconds=1000;
	
	public static final int MAX_DELIVERY = 10;
	
	/**
	 * Indicates whether this version is Pro
	 */
	public static boolean ProVersionDoubleLock= false;
	/**
	 * Set only by the initializers. The variant is picked by the hardcoded ProVersionDoubleLock
	 * flag.
	 */
	public static boolean ProVersion= false;
	/**
	 * Indicates the launch activity
	 */
	public static Class<?> LaunchActivity =null;
	
	//App Info
	public static String AppTitle = "";
	public static String AppPackageName = "";	
	/**
	 * Number of calls before a prompt is shown: 1000 in the free variant and 300 in Pro.
	 */
	public static int CallsUntilPrompt = 1000;
	
	//Notification Icon
	public static int IconNotification = 0;
	
	//Widget Layout
	public static int widget_layout=0;
	
	
	//Tab Positions
	public static int currentPosition=0;
	public static int inboxPosition=0;
	public static int savedPosition=0;
	public static int searchPosition=0;
	
	public static String sPhoneNumber="";
	
	//Shake To Unlock
	public static int ShakeDefaultValue=5;
	
	//Continuous Recording
	public static RecordingNotification.NotificationType ContinuousRecordType = RecordingNotification.NotificationType.EMPTY;
	
	public static String PlayMarketProLocation = "market://details?id=com.solsalia.callrecorderpro";
	
	/**
	 * class of the custom widget provider
	 */
	public static Class widgetProviderClass;
	
	/**
	 * Function initializes settings keys for the Pro version.
	 */
	public static void CreateSettingsKeys(){
		// Always takes the Pro path. With ProVersionDoubleLock false, this ends the process.
		CreateProSettingsKeys();
	}
	
	/**
	 * 	Internal function sets values according to free version.	
	 */
	private static void CreateFreeSettingsKeys(){
		
		// Each initializer accepts only its own lock value and calls System.exit otherwise, so the
		// flag and the initializer used must agree.
		if (!ProVersionDoubleLock){
			//Check if values were set
			if(LaunchActivity == null){
				ProVersion = false;
				LaunchActivity = com.solsalia.callrecorder.TabbedActivity.class;
				AppTitle = "Auto Call Recorder";
				AppPackageName = "com.solsalia.callrecorder";
				IconNotification = R.drawable.icon_notification;
				CallsUntilPrompt = 1000;
				widget_layout = R.layout.widget_layout;
				widgetProviderClass = CallRecorderWidgetProvider.class;
			}
		}
		else{
			System.exit(0);
		}
	}
	
	/**
	 * 	Internal function sets values according to Pro version.	
	 */
	private static void CreateProSettingsKeys(){
		
		if (ProVersionDoubleLock){
			//Check if values were set
			if(LaunchActivity == null){
				ProVersion = true;
				LaunchActivity = com.solsalia.callrecorderpro.TabbedActivity.class;
				AppTitle = "Auto Call Recorder Pro";
				AppPackageName = "com.solsalia.callrecorderpro"; 
				IconNotification = R.drawable.iconpro_notification;
				CallsUntilPrompt = 300;
				widget_layout = R.layout.widget_layout_pro;
				widgetProviderClass = com.solsalia.callrecorderpro.widget.CallRecorderWidgetProvider.class;
			}
		}
		else{
			System.exit(0);
		}
	}
}
