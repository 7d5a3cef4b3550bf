// Stand-in for the administration server that hosts the plug-in: its event broker's contract.
package com.galletro.common.networkevents;

import java.rmi.RemoteException;

public interface IEventBroker {
	IEventStream openEventStream(String name) throws RemoteException;

	void closeEventStream(IEventStream stream) throws RemoteException;

	IEventInterestObject expressInterest(Class eventClass, IEventListener listener, IEventStream stream) throws RemoteException;

	void revokeInterest(IEventInterestObject interest) throws RemoteException;

	void postEvent(IEventObject event) throws RemoteException;
}
