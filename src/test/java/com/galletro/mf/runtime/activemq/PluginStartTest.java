package com.galletro.mf.runtime.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.chimera.osmetrics.OSMetricsPlugin;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.TreeSet;

import org.apache.activemq.broker.BrokerService;
import org.apache.camel.Route;
import org.junit.Test;

public class PluginStartTest {
	@Test
	public void hostStartsBrokerWithConnectorAndRoutesAndShutdownStopsIt() throws Exception {
		ActiveMQManagementPlugin plugin = new ActiveMQManagementPlugin();
		AdminServer server = TestHost.start("start", plugin, new OSMetricsPlugin());
		// Kept in a local so the checks after shutdown can still reach it.
		BrokerService broker = plugin.getAMQBroker().getBroker();
		try {
			assertTrue(broker.isStarted());
			assertEquals("test.start", plugin.getBrokerName());
			// Unboxing needs fathom.activemq.port to be set by the time this runs.
			int port = Integer.getInteger("fathom.activemq.port");
			InetSocketAddress bound = (InetSocketAddress) broker.getTransportConnectors().get(0).getServer().getSocketAddress();
			assertEquals("nio", broker.getTransportConnectors().get(0).getUri().getScheme());
			assertEquals("127.0.0.1:" + port, bound.getAddress().getHostAddress() + ":" + bound.getPort());

			Set<String> routeIds = new TreeSet<String>();
			for (Route route : plugin.getAMQBroker().getCamelContext().getRoutes()) {
				routeIds.add(route.getId());
			}
			// One route named after the container, one per managed component, and
			// ConnectionListenerRoute.
			assertEquals(new TreeSet<String>(Set.of("ConnectionListenerRoute", "test.start",
					"test.start.ActiveMQS", "test.start.osmetrics")), routeIds);
		} finally {
			server.shutdown();
		}
		assertFalse(broker.isStarted());
		assertEquals(null, plugin.getAMQBroker());
	}
}
