// Stand-in for the administration server that hosts the plug-in: what a plug-in sees of its host.
package com.galletro.chimera.adminserver;

import com.galletro.common.networkevents.IEventBroker;

import java.rmi.RemoteException;

public interface IAdministrationServer {
	IEventBroker getEventBroker() throws RemoteException;

	ServerPluginInfo[] getServerPluginInfo() throws RemoteException;
}
