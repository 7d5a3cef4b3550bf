// Stand-in for the administration server that hosts the plug-in: its event broker. postEvent hands
// the event, on the caller's thread, to each listener whose interest class the event is an instance
// of; closing a stream revokes the interests expressed on it.
package com.galletro.common.networkevents;

import com.galletro.common.log.ProLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBroker implements IEventBroker {
	private final List<Interest> interests = new CopyOnWriteArrayList<Interest>();

	@Override
	public IEventStream openEventStream(String name) {
		return new IEventStream() {
		};
	}

	@Override
	public void closeEventStream(IEventStream stream) {
		interests.removeIf(interest -> interest.stream == stream);
	}

	@Override
	public IEventInterestObject expressInterest(Class eventClass, IEventListener listener, IEventStream stream) {
		Interest interest = new Interest(eventClass, listener, stream);
		interests.add(interest);
		return interest;
	}

	@Override
	public void revokeInterest(IEventInterestObject interest) {
		interests.remove(interest);
	}

	@Override
	public void postEvent(IEventObject event) {
		for (Interest interest : interests) {
			if (interest.eventClass.isInstance(event)) {
				try {
					interest.listener.processEvent(event);
				} catch (Exception ex) {
					ProLog.logX(ex, "Event listener failed on " + event);
				}
			}
		}
	}

	private static class Interest implements IEventInterestObject {
		private final Class eventClass;
		private final IEventListener listener;
		private final IEventStream stream;

		Interest(Class eventClass, IEventListener listener, IEventStream stream) {
			this.eventClass = eventClass;
			this.listener = listener;
			this.stream = stream;
		}
	}
}
