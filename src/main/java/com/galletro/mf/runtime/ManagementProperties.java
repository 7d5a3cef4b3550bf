package com.galletro.mf.runtime;

/**
 * Discovery settings of the management runtime, read from system properties.
 */
public class ManagementProperties {
	/** Multicast group on which containers announce themselves. */
	public String getDiscoveryAddress() {
		return System.getProperty("fathom.discovery.address", "239.255.41.17");
	}

	public int getDiscoveryPort() {
		return Integer.getInteger("fathom.discovery.port", 6155);
	}

	/** Seconds between two announcements. */
	public long getDiscoveryInterval() {
		return Long.getLong("fathom.discovery.interval", 10L);
	}
}
