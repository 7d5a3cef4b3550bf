// Stand-in for the administration server that hosts the plug-in: a listener of its event broker.
package com.galletro.common.networkevents;

import java.rmi.RemoteException;

public interface IEventListener {
	void processEvent(IEventObject event) throws RemoteException;
}
