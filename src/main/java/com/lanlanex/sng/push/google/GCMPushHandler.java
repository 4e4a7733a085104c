/*
 * Registers the device with Google Cloud Messaging through one shared instance and reports the
 * registration id or the error message to the delegate set on the PushHandler base.
 */
package com.lanlanex.sng.push.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanlanex.sng.push.PushHandler;

import java.io.IOException;

public class GCMPushHandler extends PushHandler {

	private static String LOG_TAG = "GCMPush";
	private static final GCMPushHandler INSTANCE = new GCMPushHandler();

	public static GCMPushHandler getInstance() {
		return INSTANCE;
	}

	private GCMPushHandler() { }

	// Registration blocks on the network, so it runs off the UI thread
	public void register(Activity activity, final String senderId) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
		new Thread(new Runnable() {
			public void run() {
				try {
					String registrationId = gcm.register(senderId);
					Log.d(LOG_TAG, "Registered with GCM: " + registrationId);
					// The delegate is called on the worker thread, not the UI thread, and is read
					// only when the call finishes, so a delegate set after register still gets the
					// result.
					if (delegate != null) delegate.onRegistered(registrationId);
				} catch (IOException e) {
					Log.w(LOG_TAG, "GCM registration failed: " + e.getMessage());
					if (delegate != null) delegate.onRegistrationError(e.getMessage());
				}
			}
		}).start();
	}
}
