/*
 * Translates remote admin server discovery events into network events on the admin server's event
 * broker. An alive event becomes a RemoteAdminServerDiscovered post and a dead event a
 * RemoteAdminServerUnDiscovered post, each carrying the broker name, URI and TTL with this
 * listener as source.
 */
package com.galletro.mf.runtime.activemq;

import com.galletro.chimera.adminserver.IAdministrationServer;
import com.galletro.mf.RemoteAdminServerDiscovered;
import com.galletro.mf.RemoteAdminServerUnDiscovered;
import com.galletro.mf.remote.discovery.IRemoteAdminServerDiscoveryEvent;
import com.galletro.mf.remote.discovery.IRemoteAdminServerDiscoveryListener;

import java.rmi.RemoteException;

/**
 * Adaptor between remote admin server discovery events and the Network Events framework in the OE Management runtime
 */
public class AMQDiscoveryListener implements IRemoteAdminServerDiscoveryListener {
	
	private final IAdministrationServer adminServer;
	
	public AMQDiscoveryListener(IAdministrationServer adminServer) {
		this.adminServer = adminServer;
	}

	/**
	 * @param rawEvent the event to process 
	 */
	@Override
	public void processEvent(IRemoteAdminServerDiscoveryEvent rawEvent) {
		
		// isAlive is checked first, so isDead is only consulted when it is false; an event that is
		// neither posts nothing.
		if (rawEvent.isAlive()) {
			// A RemoteException while building or posting the event is caught and the event is
			// dropped without logging.
			try {
				RemoteAdminServerDiscovered remoteContainer = new RemoteAdminServerDiscovered(this, rawEvent.getBrokerName(), rawEvent.getBrokerURI(), rawEvent.getTTL());
				adminServer.getEventBroker().postEvent(remoteContainer);
			} catch (RemoteException ex) {
			}
		} else if (rawEvent.isDead())  {
			try {
				RemoteAdminServerUnDiscovered remoteContainer = new RemoteAdminServerUnDiscovered(this, rawEvent.getBrokerName(), rawEvent.getBrokerURI(), rawEvent.getTTL());
				adminServer.getEventBroker().postEvent(remoteContainer);
			} catch (RemoteException ex) {
			}
		}
		
	}

}
