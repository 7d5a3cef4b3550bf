/*
 * Starts a fresh test server named "events" with the ActiveMQ plug-in before each test and shuts
 * it down after. The tests post events on the server's event broker and check how the plug-in
 * reacts. Only a notification from this container that is not local-only goes out on the
 * container's JMS topic as a RemoteEvent. A plug-in announced online late gets its remote
 * registered once, and after shutdown neither reaction happens.
 */
package com.galletro.mf.runtime.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.chimera.adminserver.ServerPluginInfo;
import com.galletro.chimera.osmetrics.OSMetricsPlugin;
import com.galletro.common.networkevents.ILocalNotificationEvent;
import com.galletro.common.networkevents.INotificationEvent;
import com.galletro.mf.EPluginOnline;
import com.galletro.mf.common.ContainerName;
import com.galletro.mf.remote.ISystemRemote;
import com.galletro.mf.remote.impl.RemoteEvent;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.camel.CamelContext;
import org.apache.camel.component.bean.ProxyHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HostEventsTest {
	private ActiveMQManagementPlugin plugin;
	private AdminServer server;

	@Before
	public void startContainer() throws Exception {
		plugin = new ActiveMQManagementPlugin();
		server = TestHost.start("events", plugin);
	}

	@After
	public void stopContainer() {
		server.shutdown();
	}

	@Test
	public void ownNotificationsGoOutOnContainerTopicAsRemoteEvents() throws Exception {
		// The endpoint looks like "jms:topic:<name>?options"; the substring below keeps only the
		// topic name and needs a '?' to be present.
		String endpoint = plugin.getAMQBroker().buildEndpointNameForContainerNotifications(new ContainerName("test", "events"));
		// create=false joins the broker already running in this VM instead of creating a new one
		// when none exists.
		Connection connection = new ActiveMQConnectionFactory("fathom", TestHost.BROKER_PASSWORD, "vm://test.events?create=false").createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The consumer subscribes before anything is posted, since a non-durable topic
			// subscriber gets only messages sent after it subscribes.
			MessageConsumer consumer = session.createConsumer(session.createTopic(endpoint.substring("jms:topic:".length(), endpoint.indexOf('?'))));

			// Three sources: another container, a local-only event from this container, and a
			// plain event from this container; only the last may reach the topic.
			INotificationEvent other = () -> "test.elsewhere.comp";
			ILocalNotificationEvent local = () -> "test.events.comp";
			INotificationEvent own = () -> "test.events.comp";
			server.getEventBroker().postEvent(other);
			server.getEventBroker().postEvent(local);
			server.getEventBroker().postEvent(own);

			RemoteEvent received = (RemoteEvent) ((ObjectMessage) consumer.receive(5000)).getObject();
			assertEquals("test.events.comp", received.getSource());
			assertEquals(own.getClass().getName(), received.getKind());
			// Nothing more within 1 s shows that neither of the other two events was sent.
			assertNull(consumer.receive(1000));
		} finally {
			connection.close();
		}
	}

	@Test
	public void pluginComingOnlateGetsItsRemoteRegisteredOnce() throws Exception {
		OSMetricsPlugin late = new OSMetricsPlugin();
		ServerPluginInfo info = new ServerPluginInfo(late);
		server.addServerPluginInfo(info);
		late.init(info, server);
		server.getEventBroker().postEvent(new EPluginOnline(late));

		CamelContext context = plugin.getAMQBroker().getCamelContext();
		// The proxy sends each call through direct:domain.container.component to the plug-in's
		// remote.
		ISystemRemote remote = ProxyHelper.createProxy(context.getEndpoint("direct:test.events.osmetrics"), ISystemRemote.class);
		assertTrue(remote.isLibraryInitialized());

		String out = TestHost.captureOut(() -> {
			// A second online event for the same plug-in must log no new registration and leave
			// four routes, the count PluginStartTest expects with osmetrics present from the
			// start.
			server.getEventBroker().postEvent(new EPluginOnline(late));
			return null;
		}, null);
		assertFalse(out, out.contains("Plugin remote registered"));
		assertEquals(4, context.getRoutes().size());
	}

	@Test
	public void shutdownRevokesInterests() throws Exception {
		// Shuts down first, so the posts below must trigger neither registration nor forwarding.
		server.shutdown();
		OSMetricsPlugin late = new OSMetricsPlugin();
		server.addServerPluginInfo(new ServerPluginInfo(late));
		String out = TestHost.captureOut(() -> {
			server.getEventBroker().postEvent(new EPluginOnline(late));
			server.getEventBroker().postEvent((INotificationEvent) () -> "test.events.comp");
			return null;
		}, null);
		assertFalse(out, out.contains("Plugin remote registered"));
		assertFalse(out, out.contains("Send remote event"));
	}
}
