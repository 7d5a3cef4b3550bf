/*
 * An immutable record of one received announcement; the agent sets alive only when the first line
 * is exactly "alive", so "dead" and any other word both read as dead here.
 */
package com.galletro.mf.remote.discovery;

/**
 * An announcement heard by AMQDiscoveryAgent.
 */
public class AMQDiscoveryEvent implements IRemoteAdminServerDiscoveryEvent {
	private final boolean alive;
	private final String brokerName;
	private final String brokerURI;
	/**
	 * Milliseconds as the sender wrote them; the agent sends three times its interval.
	 */
	private final long ttl;

	public AMQDiscoveryEvent(boolean alive, String brokerName, String brokerURI, long ttl) {
		this.alive = alive;
		this.brokerName = brokerName;
		this.brokerURI = brokerURI;
		this.ttl = ttl;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public boolean isDead() {
		return !alive;
	}

	@Override
	public String getBrokerName() {
		return brokerName;
	}

	@Override
	public String getBrokerURI() {
		return brokerURI;
	}

	@Override
	public long getTTL() {
		return ttl;
	}
}
