/*
 * Shows the what's-new screen: a WebView loads a bundled HTML page with JavaScript on, and both
 * the Done button and a back press leave it after storing the what's-new flag through AppSettings.
 * Feature texts are kept as string resource ids and resolved on request. runJavascriptWithStrings
 * turns strings or resource ids into a javascript: URL call on the loaded page. On creation the
 * welcome dialog may also open on top.
 */
package com.solsalia.callrecordercore;

import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import com.solsalia.callrecorderpro.R;

import java.util.Locale;

public class WhatsNewActivity extends FragmentActivity
{
	/**
	 * String resource ids in display order, turned into text by getNewFeaturesStrings.
	 */
	private int[] featuresNewResources = { R.string.feature_google_drive_support, 
			R.string.feature_improved_dropbox_integration,
			R.string.feature_ui_improvements,
			R.string.feature_new_edit_mode,
			R.string.feature_bug_fixes};
	
	private int[] featuresPrevResources = {R.string.feature_additional_languages};
	
	private WebView webview;
	private void updatePrefs()
	{
		AppSettings.setWhatsNewSeen(this, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whatsnew);
			
		Button b = (Button)findViewById(R.id.doneButton);
		b.setOnClickListener(new WhatsNewDoneListener(this));
		webview = (WebView)findViewById(R.id.wnwebview);
		// Turning off the cache and clearing history, form data and cache makes the asset page
		// load fresh each time the activity opens.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);		
		
		webview.clearHistory();
		webview.clearFormData();
		webview.clearCache(true);


		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webview.setWebChromeClient(new WebChromeClient());
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl("file:///android_asset/www/whats_new/index.html");
		webview.setWebViewClient(new WhatsNewWebViewClient(this));
		
		// The dialog goes through the support fragment manager under the tag "dialog".
		if(AppSettings.shouldShowWelcome(this)) {
	    	WelcomeDialog welcomeDialog = new WelcomeDialog();
	    	FragmentManager fm = getSupportFragmentManager();
	    	welcomeDialog.show(fm, "dialog");
	    }
		
	}
	
	final String[] getNewFeaturesStrings()
	{
		return getStrings(featuresNewResources);
	}
	
	final String[] getPrevFeaturesStrings()
	{
		return getStrings(featuresPrevResources);
	}
	
	/**
	 * Resolves each id in the same order; an empty array gives an empty result.
	 */
	private String[] getStrings(int[] resources)
	{
		Resources r = getResources();
		String[] features = new String[resources.length];
		for(int i = 0; i < resources.length; i++) {
			features[i] = r.getString(resources[i]);
		}
		return features;
	}
	
	final void updateDirection()
	{
		// Only Hebrew ("iw") or Arabic default locales switch the page. The empty int array
		// selects the resource overload, and the built URL is javascript:setRTL();.
		if(Locale.getDefault().getLanguage().startsWith("iw") ||
				Locale.getDefault().getLanguage().startsWith("ar")) {
			runJavascriptWithStrings("setRTL", null, new int[0]);
		}
	}
	
	/**
	 * Each string is HTML-encoded, so a quote becomes an entity instead of ending the JavaScript
	 * string literal. For example, function f, jsArray "x" and strings a and b give
	 * javascript:f("x","a","b"); and a comma goes before every argument after the first.
	 */
	private void runJavascriptWithStrings(String function, String jsArray, String ... strings)
	{
		String[] encodedStrings = new String[strings.length];
		for(int i = 0; i < strings.length; i++) {
			encodedStrings[i] = TextUtils.htmlEncode(strings[i]);
		}
		
		StringBuilder sb = new StringBuilder("javascript:");
		sb.append(function);
		sb.append("(");
		if( jsArray != null) {
			sb.append("\"");
			sb.append(jsArray);
			sb.append("\"");
		}
		for(int i = 0; i < encodedStrings.length; i++) {
			if(i > 0 || jsArray != null) {
				sb.append(",");
			}
			sb.append("\"");
			sb.append(encodedStrings[i]);
			sb.append("\"");
		}
		sb.append(");");
		webview.loadUrl(sb.toString());
	}
	
	/**
	 * Builds the call the same way as the string overload, but reads each argument from a string
	 * resource first.
	 */
	private void runJavascriptWithStrings(String function, String jsArray, int ... resources)
	{
		String[] encodedStrings = new String[resources.length];
		for(int i = 0; i < resources.length; i++) {
			encodedStrings[i] = TextUtils.htmlEncode(getResources().getString(resources[i]));
		}
		
		StringBuilder sb = new StringBuilder("javascript:");
		sb.append(function);
		sb.append("(");
		if( jsArray != null) {
			sb.append("\"");
			sb.append(jsArray);
			sb.append("\"");
		}
		for(int i = 0; i < encodedStrings.length; i++) {
			if(i > 0 || jsArray != null) {
				sb.append(",");
			}
			sb.append("\"");
			sb.append(encodedStrings[i]);
			sb.append("\"");
		}
		sb.append(");");
		webview.loadUrl(sb.toString());
	}
	
	
	private void runJavascriptWithStrings(String function, int ... resources)
	{
		runJavascriptWithStrings(function, null, resources);
	}

	@Override
	public void onBackPressed()
	{
		AppSettings.setWhatsNewSeen(this, false);
		super.onBackPressed();
	}

	public class JavascriptInterface
	{
		/**
		 * Stores the flag through updatePrefs before closing the outer activity.
		 */
		public void finish()
		{
			updatePrefs();
			WhatsNewActivity.this.finish();
		}
	}
}
