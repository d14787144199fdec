package com.facebook.android;

/** Part of the Facebook SDK stand-in (see Facebook): the login could not be run. */
public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
