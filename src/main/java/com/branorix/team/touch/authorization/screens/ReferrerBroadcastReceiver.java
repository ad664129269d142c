/*
 * Handles a broadcast carrying a "referrer" extra. It saves the value in Preferences even when it
 * is null or empty, and re-sends it in-process on a fixed local action only when it is non-empty.
 */
package com.branorix.team.touch.authorization.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.branorix.team.touch.preferences.Preferences;

public class ReferrerBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ReferrerBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Intent received");
		// An intent with no extras is ignored entirely; nothing is stored or sent.
		if (intent.getExtras() != null) {
			String referrer = intent.getExtras().getString("referrer");
			Preferences.setReferrer(referrer, context);
			
			Intent internalBroadcast = new Intent("com.branorix.internal.INSTALL_REFERRER");
			if (!TextUtils.isEmpty(referrer)) {
				Bundle extras = new Bundle();
				extras.putString("referrer", referrer);
				internalBroadcast.putExtras(extras);
				// LocalBroadcastManager delivers only to receivers registered in this process.
				LocalBroadcastManager.getInstance(context).sendBroadcast(internalBroadcast);
			}
		}
	}

}
