/*
 * Shows the option rows built by getTitles and routes taps by position. Row 0 opens recording
 * preferences, and rows 3, 5, 7 and 9 are delete, search, save and share. Delete and search, and
 * share in pro builds, show an inbox/saved chooser handled by ActionChoiceListener. Save opens
 * SearchCallsActivity in pro builds. Non-pro save and share open the pro download page instead.
 */
package com.solsalia.callrecordercore;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.solsalia.callrecorderpro.R;

public class OptionsFragment extends ListFragment {

	/**
	 * Records which row opened the chooser: 1 delete, 2 search, 3 share; it stays 0 until one is
	 * tapped.
	 */
	int ActionDeleteFlag = 0;
	private static Resources appRes = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must come before getTitles, which reads appRes.
		appRes = this.getResources();

		setListAdapter(new OptionsListAdapter(getActivity(),
				getTitles()));

		ListView list = getListView();
		// Zero height drops the row dividers; the empty titles act as spacing rows.
		list.setDividerHeight(0);

		if (AppConfig.isPro) {
			getTitles()[7] = appRes.getString(R.string.save);
			getTitles()[9] = appRes.getString(R.string.share);
		}
	}

	/**
	 * Handle list click events: basically update main activity accordingly.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();

		// Positions follow getTitles: 0 settings, 1 section header, even indexes from 2 are blank
		// spacers.
		if (position == 0) // settings activity is called
		{
			intent.setClass(getActivity(), RecordingPreferencesActivity.class);
			startActivity(intent);
		} else if (3 == position || 5 == position || 7 == position
				|| 9 == position) {
			// Chooser index 0 is inbox and 1 is saved.
			CharSequence[] resultActions = {
					appRes.getString(R.string.inbox),
					appRes.getString(R.string.saved) };

			AlertDialog.Builder alertLocationDialog = new AlertDialog.Builder(
					getActivity());

			switch (position) {
			case 3:
				alertLocationDialog.setTitle(appRes
						.getString(R.string.delete));
				ActionDeleteFlag = 1;

				break;
			case 5:
				alertLocationDialog.setTitle(appRes
						.getString(R.string.search));
				ActionDeleteFlag = 2;

				break;
			case 7:
				alertLocationDialog.setTitle(appRes
						.getString(R.string.save));

				if (AppConfig.isPro) {
					intent.setClass(getActivity(), SearchCallsActivity.class);
					// Passes the inbox origin and the save option as extras to
					// SearchCallsActivity.
					intent.putExtra("SearchCalledFrom",
							"inbox");// from Inbox
					intent.putExtra("Option", "save");
					startActivity(intent);
					return;

				} else {
					Intent myIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(AppConfig.proDownloadUrl));
					// If no app handles the view intent, the exception is swallowed and nothing
					// opens.
					try {
						startActivity(myIntent);
					} catch (Exception e) {
					}
				}
				return;

			case 9:
				if (AppConfig.isPro) {
					alertLocationDialog.setTitle(appRes
							.getString(R.string.share));
					ActionDeleteFlag = 3;
					alertLocationDialog.setTitle("");
				} else {
					Intent myIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(AppConfig.proDownloadUrl));
					try {
						startActivity(myIntent);
					} catch (Exception e) {
					}
					return;
				}
				break;

			default:
				alertLocationDialog.setTitle("");
			}

			// The intent is still empty here; the listener gets it together with this fragment.
			alertLocationDialog.setItems(resultActions,
					new ActionChoiceListener(this, intent));

			// Create the dialog and show it
			alertLocationDialog.create().show();
		}
	}

	public String[] getTitles() {

		// Eleven entries, rebuilt on each call; pro-only actions carry a "(Pro)" suffix.
		return new String[] { appRes.getString(R.string.settings),
				appRes.getString(R.string.actions), // Section header
				"", appRes.getString(R.string.delete), "",
				appRes.getString(R.string.search), "",
				appRes.getString(R.string.save) + " (Pro)", "",
				appRes.getString(R.string.share) + " (Pro)", "" };
	}
}
