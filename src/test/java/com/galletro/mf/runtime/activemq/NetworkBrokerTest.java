/*
 * Covers the plug-in's links to other containers and its broker configuration. A duplex network
 * connector to a second broker is set up and logged, then removed by container name. deleteRoutes
 * drops only routes of the named container. A broker configuration file in the install directory
 * is applied when it parses and skipped when it does not, and the broker name comes from the
 * container either way.
 */
package com.galletro.mf.runtime.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.mf.common.ContainerName;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.apache.activemq.broker.BrokerService;
import org.apache.camel.CamelContext;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.junit.Test;

public class NetworkBrokerTest {
	/**
	 * A TreeSet lets route id sets compare without regard to order.
	 */
	private static Set<String> routeIds(CamelContext context) {
		Set<String> ids = new TreeSet<String>();
		for (Route route : context.getRoutes()) {
			ids.add(route.getId());
		}
		return ids;
	}

	@Test
	public void duplexBridgeIsSetUpLoggedAndDeleted() throws Exception {
		ActiveMQManagementPlugin plugin = new ActiveMQManagementPlugin();
		AdminServer server = TestHost.start("net", plugin);
		// The far broker runs in this VM without persistence or JMX, listening on a free nio port.
		BrokerService far = new BrokerService();
		far.setBrokerName("test.far");
		far.setPersistent(false);
		far.setUseJmx(false);
		int farPort = TestHost.freePort();
		String farUri = "nio://127.0.0.1:" + farPort;
		far.addConnector(farUri);
		far.start();
		ContainerName farName = new ContainerName("test", "far");
		try {
			// With no URI nothing is bridged, so the broker has no network connectors.
			plugin.setupNetworkBroker(farName, null, null, null);
			assertEquals(0, plugin.getAMQBroker().getBroker().getNetworkConnectors().size());

			String started = TestHost.captureOut(() -> {
				// "static:(uri)" is ActiveMQ's form for a connector to one fixed broker.
				plugin.setupNetworkBroker(farName, "static:(" + farUri + ")", null, null);
				return null;
			}, "Address:");
			assertTrue(started, started.contains("Remote monitoring connection started."));
			// (?s) lets .* span the lines of captured output; the host may vary but the port must
			// be the far broker's.
			assertTrue(started, started.matches("(?s).*Broker URL: nio://[^\\n]*:" + farPort + ".*"));
			assertTrue(started, started.contains("Broker ID: " + far.getBroker().getBrokerId()));
			assertTrue(started, started.contains("Address: tcp:///127.0.0.1:"));
			// The connector is named after the far container, "test.far", and is duplex.
			assertTrue(plugin.getAMQBroker().getBroker().getNetworkConnectorByName("test.far").isDuplex());

			String stopped = TestHost.captureOut(() -> {
				assertTrue(plugin.deleteNetworkConnection(farName, null, null));
				return null;
			}, "Remote monitoring connection stopped.");
			assertTrue(stopped, stopped.contains("Remote monitoring connection stopped."));
			assertNull(plugin.getAMQBroker().getBroker().getNetworkConnectorByName("test.far"));
		} finally {
			far.stop();
			server.shutdown();
		}
	}

	@Test
	public void deleteRoutesRemovesOnlyRoutesOfThatContainer() throws Exception {
		ActiveMQManagementPlugin plugin = new ActiveMQManagementPlugin();
		AdminServer server = TestHost.start("routes", plugin);
		try {
			CamelContext context = plugin.getAMQBroker().getCamelContext();
			Set<String> own = routeIds(context);
			// Adds two routes whose ids begin with "test.far." next to the server's own routes.
			context.addRoutes(new RouteBuilder() {
				@Override
				public void configure() {
					from("direct:test.far.x").routeId("test.far.x").to("log:x");
					from("direct:test.far.y").routeId("test.far.y").to("log:y");
				}
			});
			// Equal sets after deleting mean both far routes are gone and every own route
			// survived.
			assertTrue(plugin.deleteRoutes(new ContainerName("test", "far")));
			assertEquals(own, routeIds(context));
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void brokerConfigurationFileIsUsedWhenItLoads() throws Exception {
		File installDir = Files.createTempDirectory("install").toFile();
		// The plug-in looks for properties/activemq.xml under the fathom.install.dir directory.
		File config = new File(installDir, "properties/activemq.xml");
		config.getParentFile().mkdirs();
		System.setProperty("fathom.install.dir", installDir.getPath());
		try {
			// A Spring file whose broker sets its own name and a purge period of 12345.
			Files.writeString(config.toPath(), "<beans xmlns=\"http://www.springframework.org/schema/beans\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
					+ "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
					+ " http://activemq.apache.org/schema/core http://activemq.apache.org/schema/core/activemq-core.xsd\">"
					+ "<broker xmlns=\"http://activemq.apache.org/schema/core\" brokerName=\"fromFile\""
					+ " persistent=\"false\" useJmx=\"false\" schedulePeriodForDestinationPurge=\"12345\"/></beans>");
			ActiveMQManagementPlugin plugin = new ActiveMQManagementPlugin();
			AdminServer server = TestHost.start("conf", plugin);
			// The broker is kept before shutdown, since the plug-in returns null for it
			// afterwards.
			BrokerService broker = plugin.getAMQBroker().getBroker();
			server.shutdown();
			assertEquals(12345, broker.getSchedulePeriodForDestinationPurge());
			// The purge period comes from the file, but the broker name is still
			// "domain.container", "test.conf".
			assertEquals("test.conf", broker.getBrokerName());

			// An unparsable file still lets the server start, with the default purge period of 0
			// and two broker plug-ins.
			Files.writeString(config.toPath(), "<beans>not a broker");
			plugin = new ActiveMQManagementPlugin();
			server = TestHost.start("conf", plugin);
			broker = plugin.getAMQBroker().getBroker();
			server.shutdown();
			assertEquals(0, broker.getSchedulePeriodForDestinationPurge());
			assertEquals(2, broker.getPlugins().length);
		} finally {
			// Cleared so later tests in this JVM do not load this file.
			System.clearProperty("fathom.install.dir");
		}
	}
}
