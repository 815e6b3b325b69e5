/*
 * Stand-in for the maker's native advanced-recording library (com.solsalia.naudio), which cannot
 * be had: it reports "not available" (getInstance() gives null), so the recorders skip it.
 */
package com.solsalia.naudio;

import android.content.Context;
import android.media.AudioRecord;

public class Conf
{
	public static Conf getInstance()
	{
		return null;
	}

	public boolean phase1(Context context, AudioRecord audioRecord, int audioSessionId, int mode)
	{
		return false;
	}

	public void phase2()
	{
	}
}
