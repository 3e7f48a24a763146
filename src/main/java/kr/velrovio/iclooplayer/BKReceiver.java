/*
 * Logs each broadcast it receives, with the intent's action and data string, and does nothing
 * else.
 */
package kr.velrovio.iclooplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class BKReceiver extends BroadcastReceiver {
	final static String TAG = BKReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = "";
        String path = "";
		// Action and path stay empty when the intent or its data URI is null, so the line is still
		// logged.
		if( intent != null ) {
			Uri uri = intent.getData();
			if( uri != null ) {
				action = intent.getAction();
                path = intent.getDataString();
			}
		}
        Log.i(TAG, "Media mounted! [ACTION]:" + action + ",  [PATH]:" + path);
	}
}
