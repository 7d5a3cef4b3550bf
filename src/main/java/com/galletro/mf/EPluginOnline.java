package com.galletro.mf;

import com.galletro.common.networkevents.IEventObject;

/**
 * Posted by a plug-in that comes online; issuer() is that plug-in.
 */
public class EPluginOnline implements IEventObject {
	private final Object issuer;

	public EPluginOnline(Object issuer) {
		this.issuer = issuer;
	}

	public Object issuer() {
		return issuer;
	}
}
