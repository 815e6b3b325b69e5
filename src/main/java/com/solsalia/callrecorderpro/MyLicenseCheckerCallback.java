/*
 * Runs a licensing check and caches the result in the default shared preferences. isLicensed only
 * reads the cached "moses" flag, while checkIfNotLicensed starts a check only when that flag is
 * false, and the licensing library then calls back allow, dontAllow or applicationError. allow
 * stores the flag, turns ads off, sets the shared pro flag and opens the tabbed screen. Both
 * failure callbacks raise a "delivery" counter that turns ads on once it passes ten.
 */
package com.solsalia.callrecorderpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.StrictPolicy;
import com.solsalia.callrecordercore.SettingsKeys;

public class MyLicenseCheckerCallback implements LicenseCheckerCallback {
	
		private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

        private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0 };		
        private LicenseChecker mChecker;
        private Context ctx;
        private Activity activity;
        SharedPreferences sharedPrefs;
        
        public MyLicenseCheckerCallback (Context context)
        {
        	sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        	ctx = context;
        	// activity stays null for a non-activity context, and allow then treats the caller as
        	// free to start a screen.
        	if (context instanceof Activity)
        		activity = (Activity)context;
        }
        
        //returns true if license is cached
        public boolean isLicensed()
        {
        	boolean moses = sharedPrefs.getBoolean("moses", false);
        	
        	return moses;
        }
               
        public void checkIfNotLicensed()
        {
        	boolean moses = sharedPrefs.getBoolean("moses", false);
        	
        	if(!moses)
        	{
        		Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Construct the LicenseChecker with a Policy.
                
        		mChecker = new LicenseChecker(
        			ctx, new StrictPolicy(), BASE64_PUBLIC_KEY);
        		mChecker.checkAccess(this);
        	}        	
        }        
        
        @Override
        public void allow() {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	editor.putBoolean("moses", true);	    	
	    	editor.putBoolean("enable_ads", false);	    	
	    	// commit writes synchronously, so the cached license and ad setting are stored before
	    	// the pro flag changes.
	    	editor.commit();
	    	
	    	SettingsKeys.ProVersion = true;
        	
	    	// The screen is opened unless the calling activity is already finishing.
	    	if (activity == null || !activity.isFinishing()) {
	    		Intent intent = new Intent(ctx, TabbedActivity.class);	
	    	    ctx.startActivity(intent); 
	    	    // Any registered instance of the other tabbed screen is finished so only the newly
	    	    // started one remains.
	    	    if (TabbedActivityNewLook.tabbedActivityPtr != null)
	    	    	TabbedActivityNewLook.tabbedActivityPtr.finish();
	        } 	    	    	   	    	        	
        }

        //Not Allowed or Error actions
        private void notAllowedorErrorAction()
        {
        	int delivery = sharedPrefs.getInt("delivery", 0);        	
        	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	editor.putInt("delivery", delivery + 1);
	    	
	    	// Example: a stored count of 10 becomes 11, which is over 10, so ads are enabled; a
	    	// stored 9 becomes 10 and leaves the ad setting untouched.
	    	if (delivery + 1 > 10)
	    		editor.putBoolean("enable_ads", true);
	    	
	    	editor.commit();       	
        }
        
        @Override
        public void dontAllow() {
        	notAllowedorErrorAction();
        	
        	if (activity != null && activity.isFinishing()) {
	    	    } 
        }	        
        
        @Override
        public void applicationError(
                com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode errorCode) {        	
        	notAllowedorErrorAction();
        	
        	if (activity != null && activity.isFinishing()) {
	    	    }        	        	
        }	    		
}
