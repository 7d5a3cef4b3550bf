// Stand-in for the administration server that hosts the plug-in: a notification event; its source
// is the name of the component that raised it.
package com.galletro.common.networkevents;

import java.rmi.RemoteException;

public interface INotificationEvent extends IEventObject {
	String getSource() throws RemoteException;
}
