/*
 * Background service that, for each intent it receives, calls native PISDPause(0) on the
 * IntentService worker thread, logging before and after so the log shows whether the native call
 * returned.
 */
package uk.co.welbenor.java;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class PISDSuspendingService extends IntentService {

	public PISDSuspendingService()
	{
		super("PISDSuspendingService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("PISDLtd", "PISDSuspendingService::onHandleIntent()... Passing pause request to NDK");
		PISDPause(0);
		Log.i("PISDLtd", "PISDSuspendingService::onHandleIntent()... Pause request processed by NDK");
	}

	public static native void PISDPause(int k);

}
