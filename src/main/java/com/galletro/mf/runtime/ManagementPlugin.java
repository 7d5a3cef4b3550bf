package com.galletro.mf.runtime;

/**
 * Settings of the management runtime, read from system properties at each call.
 */
public class ManagementPlugin {
	private static final ManagementPlugin instance = new ManagementPlugin();
	private final ManagementProperties properties = new ManagementProperties();

	public static ManagementPlugin get() {
		return instance;
	}

	public String getDomainName() {
		return System.getProperty("fathom.domain", "defaultDomain");
	}

	public String getContainerName() {
		return System.getProperty("fathom.container", "defaultContainer");
	}

	/** Host name or address the broker's connector binds to. */
	public String getHostName() {
		return System.getProperty("fathom.hostname", "127.0.0.1");
	}

	public int getPort() {
		return Integer.getInteger("fathom.activemq.port", 61616);
	}

	/** True when other containers may reach this one: the broker then opens its nio connector. */
	public boolean getIsMonitored() {
		return Boolean.parseBoolean(System.getProperty("fathom.monitored", "true"));
	}

	/** Discovery stays off unless fathom.discovery is true. */
	public boolean isDiscoveryAllowed() {
		return Boolean.getBoolean("fathom.discovery");
	}

	public ManagementProperties getProperties() {
		return properties;
	}
}
