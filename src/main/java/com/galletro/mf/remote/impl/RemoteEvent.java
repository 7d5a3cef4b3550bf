package com.galletro.mf.remote.impl;

import com.galletro.common.networkevents.INotificationEvent;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * The serializable form of a notification event that goes out on a container's notification topic:
 * its source and its kind (the event's class name).
 */
public class RemoteEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String source;
	private final String kind;

	/**
	 * The source stays null when the event cannot give it.
	 */
	public RemoteEvent(INotificationEvent event) {
		try {
			this.source = event.getSource();
		} catch (RemoteException ex) {
		}
		this.kind = event.getClass().getName();
	}

	public String getSource() {
		return source;
	}

	public String getKind() {
		return kind;
	}

	@Override
	public String toString() {
		return "RemoteEvent[source=" + source + ", kind=" + kind + "]";
	}
}
