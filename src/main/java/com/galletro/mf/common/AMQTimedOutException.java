package com.galletro.mf.common;

/**
 * A request to a remote container got no answer in time.
 */
public class AMQTimedOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public AMQTimedOutException(String message) {
		super(message);
	}
}
