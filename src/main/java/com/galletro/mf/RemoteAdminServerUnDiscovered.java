package com.galletro.mf;

import com.galletro.common.networkevents.IEventObject;

/**
 * Posted when another container announces that it is gone: its broker name, broker URI and time to live.
 */
public class RemoteAdminServerUnDiscovered implements IEventObject {
	private final String brokerName;
	private final String brokerURI;
	private final long ttl;

	public RemoteAdminServerUnDiscovered(Object source, String brokerName, String brokerURI, long ttl) {
		this.brokerName = brokerName;
		this.brokerURI = brokerURI;
		this.ttl = ttl;
	}

	public String getBrokerName() {
		return brokerName;
	}

	public String getBrokerURI() {
		return brokerURI;
	}

	public long getTTL() {
		return ttl;
	}
}
