/*
 * Pro-edition tab host: it implements the same hook that the shared base activity calls at the end
 * of onCreate, storing true under pro_version_flag in the default preferences.
 */
package com.solsalia.callrecorderpro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TabbedActivityClassicLook extends com.solsalia.callrecordercore.TabbedActivityClassicLook
{
	
	public void setProversionFlag()
	{
//		when building Pro version set this flag to true
		SharedPreferences sharedPrefs = null;
		try{
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		} catch (Exception e){
			
		}
		SharedPreferences.Editor ed = sharedPrefs.edit();
		if (null != ed)
		{
			ed.putBoolean("pro_version_flag", true);
			ed.commit();
		}
	}

}
