package com.lanlanex.sng.iap.google.util;

/**
 * The result of an in-app billing operation: Play's response code (or one of IabHelper's own
 * IABHELPER_* codes) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The response code is appended to the message, so "Problem purchasing item." with 6 reads
		// "Problem purchasing item. (response: 6)".
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + getMessage(); }
}
