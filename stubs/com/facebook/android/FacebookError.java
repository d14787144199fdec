package com.facebook.android;

/** Part of the Facebook SDK stand-in (see Facebook): an error that the login reported. */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
