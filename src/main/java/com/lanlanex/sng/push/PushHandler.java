package com.lanlanex.sng.push;

import android.app.Activity;

///////////////////////////////////////////////////////////////////////////////////////////////
///
/// - This file is the abstract base class for both Amazon and Google versions of push
///   registration that defines the interface that must be followed by all implementations
///
///////////////////////////////////////////////////////////////////////////////////////////////

public abstract class PushHandler {

	public interface Delegate {
		void onRegistered(String registrationId);
		void onUnregistered(String registrationId);
		void onRegistrationError(String error);
	};

	protected Delegate delegate = null;

	public void setDelegate(Delegate _delegate){
		this.delegate = _delegate;
	}

	public abstract void register(Activity activity, String senderId);
}
