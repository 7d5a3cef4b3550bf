package com.galletro.mf.remote.discovery;

/**
 * Receives what a discovery agent hears of other containers.
 */
public interface IRemoteAdminServerDiscoveryListener {
	void processEvent(IRemoteAdminServerDiscoveryEvent event);
}
