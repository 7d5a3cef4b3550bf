package com.galletro.mf.remote.discovery;

/**
 * One announcement of another container's broker: alive or dead, its name, URI and time to live.
 */
public interface IRemoteAdminServerDiscoveryEvent {
	boolean isAlive();

	boolean isDead();

	String getBrokerName();

	String getBrokerURI();

	/** Milliseconds for which an alive announcement holds. */
	long getTTL();
}
