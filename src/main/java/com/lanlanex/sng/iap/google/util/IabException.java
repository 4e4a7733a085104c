package com.lanlanex.sng.iap.google.util;

/**
 * Thrown by IabHelper's synchronous operations; holds the IabResult of the failure.
 */
public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult r) {
		super(r.getMessage());
		mResult = r;
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabResult getResult() { return mResult; }
}
