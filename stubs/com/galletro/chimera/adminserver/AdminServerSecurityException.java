// Stand-in for the administration server that hosts the plug-in: its refused-login exception.
package com.galletro.chimera.adminserver;

public class AdminServerSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdminServerSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
