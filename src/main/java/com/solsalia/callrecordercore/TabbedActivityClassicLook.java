package com.solsalia.callrecordercore;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.viewpagerindicator.R;

/**
 * Main UI for the call recorder service. This is the front door for the
 * application. It launch the service, that records phone calls. It is also the
 * front end for the user to view and listen to recorded phone calls.
 * <p>
 * This UI was designed for use in the Classic Google Android look
 * <p>
 * This class inherits from {@link TabActivity}. The UI is composed of three
 * tabs that correspond to different functions as described above. The first tab
 * (called "Inbox" in this code) shows a list of recently recorded (default is
 * last 10) calls. The behavior of this list is controlled by the
 * {@link InboxActivity} class.
 */
public abstract class TabbedActivityClassicLook extends TabActivity {

	/**
	 * Static handle to the latest created tab screen, set in onCreate and never cleared here.
	 */
	public static TabbedActivityClassicLook TabbedActivityClassicLookPtr = null;

	private TabHost 	 tabHost;

	private SharedPreferences sharedPrefs;
	private AdView adView;
	
	public boolean enableFromRecordingPreferences = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Settings keys are created before anything reads them in load or setProversionFlag.
		SettingsKeys.CreateSettingsKeys();
		TabbedActivityClassicLookPtr = this;
		AppRater.app_launched(this);
		load(false);
		// Runs after load, so the layout choice in load sees the SettingsKeys.ProVersion value
		// from before this write.
		setProversionFlag();
	}
	
	//When building Pro version set this flag to true
	public abstract void setProversionFlag();

	  /**
	   * Builds the whole tab screen. The argument is kept in enableFromRecordingPreferences and
	   * also decides whether an ad is requested at once.
	   */
	  public void load(boolean EnableFromRecordingPreferences) {
		  // Created for every build so onResume always has a non-null adView, even in the no-ads
		  // layout.
		  adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		  
		  enableFromRecordingPreferences = EnableFromRecordingPreferences;
		  sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Pro users get the layout without an ad container unless they turned "enable_ads" on.
			if (SettingsKeys.ProVersion && !sharedPrefs.getBoolean("enable_ads", false))
			{
				setContentView(R.layout.tabs_pro);
			}
			else
			{
				setContentView(R.layout.tabs);

				adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
				RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.adContainer);
			    // 80 is Gravity.BOTTOM, which pins the banner to the bottom of the container.
			    layout1.setGravity(80);
			    layout1.addView(adView);
				
				tabHost = getTabHost();

				if (EnableFromRecordingPreferences){
					AdRequest request = new AdRequest();
					adView.loadAd(request);
				}
			}
			
			tabHost = getTabHost();  // The activity TabHost
  		    TabHost.TabSpec spec;  // Resusable TabSpec for each tab
  		    Intent intent;  // Reusable Intent for each tab

		Resources res = getResources();
			

			// Create one intent for each tab in TabHost. The tag identifier of each intent
			// is also used in the strings.xml file from where we retrieve the tab label.
			String inbox 			= res.getString(R.string.tabTitleInbox);
			String settings  		= res.getString(R.string.tabTitleSettings);
			String saved 			= res.getString(R.string.tabTitleSaved);
			
			intent = new Intent().setClass(this, InboxActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			spec = tabHost.newTabSpec(inbox).setIndicator(inbox, res.getDrawable(R.drawable.inbox_36)).setContent(intent);
			// Exceptions from adding the first tab are swallowed, so the later tabs are still
			// added.
			try{
				tabHost.addTab(spec);
			}
			catch (Exception e){
				
			}

			intent = new Intent().setClass(this, ArchiveActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			spec = tabHost.newTabSpec(saved).setIndicator(saved, res.getDrawable(R.drawable.disc_36)).setContent(intent);
			tabHost.addTab(spec);
			 
			// Settings
			intent = new Intent().setClass(this, RecordingPreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			spec = tabHost.newTabSpec(settings).setIndicator(settings, res.getDrawable(R.drawable.settings_36)).setContent(intent);
			tabHost.addTab(spec);

			// The order of addTab calls sets the indexes: 0 is Inbox, 1 is Saved, 2 is Settings.
			tabHost.setCurrentTab(0);

		    // Check to see if any instructions were passed to the activity
		    String tab = null;  // Initialize to show default tab unless overridden
		    tab = getIntent().getStringExtra("tab");


		    if (tab != null) {
		   	// Only "saved" is recognised; any other value leaves the Inbox tab selected.
		   	if (tab.equals("saved")) {
		      	tabHost.setCurrentTab(1);
		      }
		    }
		  }

	  @Override
	  protected void onResume() {

		  super.onResume();
		
		// Request a new ad unless this is the Pro version without ads enabled
			if (!SettingsKeys.ProVersion || sharedPrefs.getBoolean("enable_ads", false))
			{
				AdRequest request = new AdRequest();
				adView.loadAd(request);
			}

			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			// Prompts on each resume while the recorder service is not running; the flag in
			// createMsgEnableService keeps it to one dialog at a time.
			if (!isMyServiceRunning()) {
				createMsgEnableService();
			}

			// Pro only, when call state is 2 and load was not triggered from the preferences
			// screen.
			if ((2 == CallRecorderService.CurrentCallState) && SettingsKeys.ProVersion&& (enableFromRecordingPreferences==false)){
				ManualRecording.GetInstance().app_launched(this);
			}
	  }
	  
	  private boolean isMyServiceRunning() {
		    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    // Matches by full class name, so renaming or moving CallRecorderService changes this
		    // result.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if ("com.solsalia.callrecordercore.CallRecorderService".equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;
		}

		/**
		 * True while the enable dialog is open; both buttons reset it so the next resume can ask
		 * again.
		 */
		private boolean MsgEnableService = false;

		private void createMsgEnableService() {
			if (!MsgEnableService) {
				MsgEnableService = true;
				sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				sharedPrefs.edit();

					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					String msg = String
							.format("Call recording is not enabled.\nEnable Call recording?");
					builder.setMessage(msg).setCancelable(false)
							.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startService(new Intent(TabbedActivityClassicLook.this, CallRecorderService.class));
									// The preferences screen may not exist yet; when it does, its
									// switch is updated to show the service as on.
									if (RecordingPreferencesActivity.recordingPreferencesActivity != null) {
										RecordingPreferencesActivity.recordingPreferencesActivity.setRecordingServiceState(true);
									}
									MsgEnableService = false;
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									MsgEnableService = false;
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
			}
		}

}
