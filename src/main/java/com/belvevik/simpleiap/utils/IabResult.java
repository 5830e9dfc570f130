/*
 * Holds a store response code and a log message. Success means exactly code 0, so any other code,
 * such as 3 or 6, is a failure.
 */
package com.belvevik.simpleiap.utils;

/**
 * Outcome of one IabHelper call: the store's response code and a message for the log.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;
	
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}
	
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	
	public boolean isFailure() {
		return !isSuccess();
	}
	
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
