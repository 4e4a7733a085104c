package com.lanlanex.sng.push.amazon;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lanlanex.sng.push.PushHandler;

public class ADMPushHandler extends PushHandler {

	private static String LOG_TAG = "ADMPush";
	private static final ADMPushHandler INSTANCE = new ADMPushHandler();

	public static ADMPushHandler getInstance() {
		return INSTANCE;
	}

	private ADMPushHandler() { }

	// ADM needs no sender id: the app's API key identifies it
	public void register(Activity activity, String senderId) {
		ADM adm = new ADM(activity);
		String registrationId = adm.getRegistrationId();
		if (registrationId == null) {
			// the result arrives at MessageHandler
			adm.startRegister();
		} else if (delegate != null) {
			delegate.onRegistered(registrationId);
		}
	}

	// Declared in the manifest: receives ADM's intents and hands them to MessageHandler
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(MessageHandler.class);
		}
	}

	// Declared in the manifest: ADM's registration results and messages are handled here
	public static class MessageHandler extends ADMMessageHandlerBase {
		public MessageHandler() {
			super(MessageHandler.class.getName());
		}

		@Override
		protected void onMessage(Intent intent) {
			Log.d(LOG_TAG, "Message: " + intent.getExtras());
		}

		@Override
		protected void onRegistered(String registrationId) {
			if (INSTANCE.delegate != null) INSTANCE.delegate.onRegistered(registrationId);
		}

		@Override
		protected void onUnregistered(String registrationId) {
			if (INSTANCE.delegate != null) INSTANCE.delegate.onUnregistered(registrationId);
		}

		@Override
		protected void onRegistrationError(String error) {
			if (INSTANCE.delegate != null) INSTANCE.delegate.onRegistrationError(error);
		}
	}
}
