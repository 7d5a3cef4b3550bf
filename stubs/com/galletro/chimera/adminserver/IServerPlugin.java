// Stand-in for the administration server that hosts the plug-in: its plug-in contract.
package com.galletro.chimera.adminserver;

import java.rmi.Remote;

public interface IServerPlugin {
	boolean init(ServerPluginInfo info, IAdministrationServer server);

	Remote getRemoteObject(String serviceId, String clsName);

	String getPluginId();

	void shutdown();
}
