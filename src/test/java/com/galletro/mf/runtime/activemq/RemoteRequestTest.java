/*
 * Starts one hosted container, test.remote, once for the whole class with the ActiveMQ management
 * plug-in and the OS-metrics plug-in, then checks how requests reach plug-in remotes from outside
 * and from inside that container. request builds a short-lived Camel client that sends a
 * BeanInvocation over JMS to the container queue with an encrypted Shiro token, so a good and a
 * bad password can be compared. Other tests probe the container by broker URI, probe a bare broker
 * that has no container route, and call remotes through a direct endpoint or directly. The static
 * server, plugin and brokerUri are shared by every test, so startContainer must run before any of
 * them.
 */
package com.galletro.mf.runtime.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.chimera.adminserver.AdminServerSecurityException;
import com.galletro.chimera.adminserver.IAdminServerConst;
import com.galletro.chimera.osmetrics.OSMetricsPlugin;
import com.galletro.mf.common.AMQTimedOutException;
import com.galletro.mf.common.ContainerName;
import com.galletro.mf.remote.IActiveMQStatistics;
import com.galletro.mf.remote.ISystemRemote;

import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.camel.component.bean.ProxyHelper;
import org.apache.camel.component.shiro.security.ShiroSecurityToken;
import org.apache.camel.component.shiro.security.ShiroSecurityTokenInjector;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteRequestTest {
	private static AdminServer server;
	private static ActiveMQManagementPlugin plugin;
	private static String brokerUri;

	@BeforeClass
	public static void startContainer() throws Exception {
		plugin = new ActiveMQManagementPlugin();
		// TestHost.start sets the container's system properties and returns only after the run
		// threads of the Runnable plug-ins have ended.
		server = TestHost.start("remote", plugin, new OSMetricsPlugin());
		// Reads back the free port that TestHost.start stored, so the URI points at this
		// container's broker.
		brokerUri = "nio://127.0.0.1:" + System.getProperty("fathom.activemq.port");
	}

	@AfterClass
	public static void stopContainer() {
		server.shutdown();
	}

	/** Sends getBrokerStatistics of the ActiveMQS remote as a BeanInvocation on the container queue. */
	private Exchange request(String password) throws Exception {
		CamelContext client = new DefaultCamelContext();
		ActiveMQComponent jms = new ActiveMQComponent(client);
		// This broker login (user fathom) is separate from the admin account that the security
		// token carries.
		jms.setConnectionFactory(new ActiveMQConnectionFactory("fathom", TestHost.BROKER_PASSWORD, brokerUri));
		client.addComponent("jms", jms);
		client.start();
		try {
			// The token holds the admin account and the password under test. It is encrypted with
			// the shared key and Base64-encoded so it can travel as a string header.
			String token = new ShiroSecurityTokenInjector(new ShiroSecurityToken("admin", password),
					IAdminServerConst.shiroPassPhrase).encrypt().toBase64();
			BeanInvocation invocation = new BeanInvocation(IActiveMQStatistics.class.getMethod("getBrokerStatistics"), new Object[0]);
			// transferException=true returns an exception raised at the container in the reply
			// exchange, where the tests read it. jmsMessageType=Object sends the BeanInvocation as
			// an object message.
			return client.createProducerTemplate().request("jms:queue:test.remote?transferException=true&jmsMessageType=Object", exchange -> {
				// Names the target component as domain.container.component: here test, remote and
				// ActiveMQS.
				exchange.getIn().setHeader("COMPONENT_NAME", "test.remote.ActiveMQS");
				exchange.getIn().setHeader("SHIRO_SECURITY_TOKEN", token);
				exchange.getIn().setBody(invocation);
			});
		} finally {
			// Stopping in finally closes the client's connection even when the request fails. The
			// returned exchange stays readable afterwards.
			client.stop();
		}
	}

	@Test
	public void requestOnContainerQueueReachesPluginRemoteOnlyWithValidAccount() throws Exception {
		Exchange reply = request("secret");
		assertEquals(null, reply.getException());
		assertEquals("test.remote", ((Map<?, ?>) reply.getOut().getBody()).get("brokerName"));

		// A one-element array lets the lambda hand out the exchange, because a local variable
		// captured by a lambda must be effectively final.
		Exchange[] refused = new Exchange[1];
		// With no awaited text, captureOut returns right after the call.
		String out = TestHost.captureOut(() -> refused[0] = request("wrong"), null);
		assertTrue(String.valueOf(refused[0].getException()), refused[0].getException() instanceof AdminServerSecurityException);
		// A refused request must not write any line containing Invoking.
		assertFalse(out, out.contains("Invoking"));
	}

	@Test
	public void probeReturnsContainerNameAndRefusesWrongPassword() throws Exception {
		assertEquals(new ContainerName("test", "remote"), plugin.probeRemoteContainer(brokerUri, "admin", "secret"));
		try {
			plugin.probeRemoteContainer(brokerUri, "admin", "wrong");
			fail("wrong password accepted");
		} catch (AdminServerSecurityException expected) {
		}
	}

	@Test
	public void probeOfBrokerWithoutContainerRouteTimesOut() throws Exception {
		// Nothing on this broker consumes the container queue, so the probe can only time out.
		BrokerService bare = new BrokerService();
		bare.setBrokerName("test.bare");
		bare.setPersistent(false);
		bare.setUseJmx(false);
		String bareUri = "nio://127.0.0.1:" + TestHost.freePort();
		bare.addConnector(bareUri);
		bare.start();
		// The time-out is lowered just around the probe and cleared in finally, so later tests do
		// not inherit it.
		System.setProperty("fathom.activemq.timeout", "2000");
		try {
			plugin.probeRemoteContainer(bareUri, "admin", "secret");
			fail("no time-out");
		} catch (AMQTimedOutException expected) {
		} finally {
			System.clearProperty("fathom.activemq.timeout");
			bare.stop();
		}
	}

	@Test
	public void localCallerReachesRemoteThroughDirectRoute() throws Exception {
		CamelContext context = plugin.getAMQBroker().getCamelContext();
		// The direct endpoint calls the OS-metrics remote inside the JVM, without JMS. It answers
		// true because init ran during start.
		ISystemRemote remote = ProxyHelper.createProxy(context.getEndpoint("direct:test.remote.osmetrics"), ISystemRemote.class);
		assertTrue(remote.isLibraryInitialized());
	}

	@Test
	public void brokerStatisticsHoldBrokerInfoAndPluginStatistics() {
		IActiveMQStatistics remote = (IActiveMQStatistics) plugin.getPluginRemote();
		// Calls twice so that a second call is checked to give the same values.
		for (int call = 0; call < 2; call++) {
			Map<String, String> stats = remote.getBrokerStatistics();
			assertEquals("test.remote", stats.get("brokerName"));
			assertEquals("true", stats.get("isAdvisorySupport"));
		}
		// After the calls, the broker's Camel context must hold no route named ActiveMQStatistics.
		assertNull(plugin.getAMQBroker().getCamelContext().getRoute("ActiveMQStatistics"));
	}
}
