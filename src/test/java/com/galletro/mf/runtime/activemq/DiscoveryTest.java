/*
 * Runs discovery agents on loopback in daemon threads and collects what each hears in a queue. One
 * test checks that two agents on one group and port hear each other alive, then dead, and never
 * themselves. The other starts a test server with the ActiveMQ plug-in and discovery switched on
 * by system properties, and checks that another agent's announcements become
 * RemoteAdminServerDiscovered and RemoteAdminServerUnDiscovered events. It also checks that the
 * server announces itself alive, then dead after shutdown.
 */
package com.galletro.mf.runtime.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.mf.RemoteAdminServerDiscovered;
import com.galletro.mf.RemoteAdminServerUnDiscovered;
import com.galletro.mf.remote.discovery.AMQDiscoveryAgent;
import com.galletro.mf.remote.discovery.IRemoteAdminServerDiscoveryEvent;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Multicast stays on loopback: every agent here announces a broker on 127.0.0.1. */
public class DiscoveryTest {
	/**
	 * This group differs from the default in ManagementProperties.
	 */
	private static final String GROUP = "239.255.41.18";

	private static AMQDiscoveryAgent agent(String name, int port, BlockingQueue<IRemoteAdminServerDiscoveryEvent> heard) throws Exception {
		// With a 200 ms interval each agent announces every 200 ms with a ttl of 600, and each
		// receive waits at most 200 ms; the listener only queues the event.
		AMQDiscoveryAgent agent = new AMQDiscoveryAgent(name, new URI("nio://127.0.0.1:61616"), UUID.randomUUID(), GROUP, port, 200, heard::add);
		Thread thread = new Thread(agent);
		// As a daemon, a loop left running cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return agent;
	}

	@Test
	public void agentsHearEachOtherAliveThenDeadButNotThemselves() throws Exception {
		// Both agents bind this port and join the same group, so each gets the other's datagrams
		// and its own looped back.
		int port = TestHost.freePort();
		BlockingQueue<IRemoteAdminServerDiscoveryEvent> heardByA = new LinkedBlockingQueue<IRemoteAdminServerDiscoveryEvent>();
		BlockingQueue<IRemoteAdminServerDiscoveryEvent> heardByB = new LinkedBlockingQueue<IRemoteAdminServerDiscoveryEvent>();
		AMQDiscoveryAgent a = agent("d.a", port, heardByA);
		AMQDiscoveryAgent b = agent("d.b", port, heardByB);
		try {
			// The first event A hears must be B's, because A drops datagrams carrying its own
			// uuid.
			IRemoteAdminServerDiscoveryEvent alive = heardByA.poll(5, TimeUnit.SECONDS);
			assertTrue(alive.isAlive());
			assertEquals("d.b", alive.getBrokerName());
			assertEquals("nio://127.0.0.1:61616", alive.getBrokerURI());
			assertEquals("d.a", heardByB.poll(5, TimeUnit.SECONDS).getBrokerName());

			// B keeps announcing alive until shutdown, so alive events queued before the dead one
			// are skipped.
			b.sendDead();
			IRemoteAdminServerDiscoveryEvent last = heardByA.poll(5, TimeUnit.SECONDS);
			while (last.isAlive()) {
				last = heardByA.poll(5, TimeUnit.SECONDS);
			}
			assertEquals("d.b", last.getBrokerName());
			// Every event B queued names d.a, so B never delivered its own announcements.
			for (IRemoteAdminServerDiscoveryEvent event : heardByB) {
				assertEquals("d.a", event.getBrokerName());
			}
		} finally {
			a.shutdown();
			b.shutdown();
		}
		// Waits up to 2 s for a's loop to close its socket and count down.
		a.waitForShutdown(2000);
	}

	@Test
	public void pluginPostsDiscoveredAndUndiscoveredEvents() throws Exception {
		int port = TestHost.freePort();
		// The interval property is read as seconds, so "1" means an announcement every second.
		System.setProperty("fathom.discovery", "true");
		System.setProperty("fathom.discovery.address", GROUP);
		System.setProperty("fathom.discovery.port", String.valueOf(port));
		System.setProperty("fathom.discovery.interval", "1");
		BlockingQueue<Object> posted = new LinkedBlockingQueue<Object>();
		AdminServer server;
		try {
			server = TestHost.start("finder", new ActiveMQManagementPlugin());
		} finally {
			System.clearProperty("fathom.discovery");
		}
		// Both kinds go to one queue, so their order of arrival is kept.
		server.getEventBroker().expressInterest(RemoteAdminServerDiscovered.class, posted::add, server.getEventBroker().openEventStream("test"));
		server.getEventBroker().expressInterest(RemoteAdminServerUnDiscovered.class, posted::add, server.getEventBroker().openEventStream("test"));

		BlockingQueue<IRemoteAdminServerDiscoveryEvent> heard = new LinkedBlockingQueue<IRemoteAdminServerDiscoveryEvent>();
		AMQDiscoveryAgent other = agent("test.other", port, heard);
		try {
			RemoteAdminServerDiscovered discovered = (RemoteAdminServerDiscovered) posted.poll(5, TimeUnit.SECONDS);
			assertEquals("test.other", discovered.getBrokerName());
			other.sendDead();
			Object gone = posted.poll(5, TimeUnit.SECONDS);
			while (gone instanceof RemoteAdminServerDiscovered) {
				gone = posted.poll(5, TimeUnit.SECONDS);
			}
			assertEquals("test.other", ((RemoteAdminServerUnDiscovered) gone).getBrokerName());

			// The plug-in announces under "domain.container", here "test.finder".
			assertEquals("test.finder", heard.poll(5, TimeUnit.SECONDS).getBrokerName());
			server.shutdown();
			// Alive announcements heard before shutdown are skipped until the dead one arrives.
			IRemoteAdminServerDiscoveryEvent last = heard.poll(5, TimeUnit.SECONDS);
			while (last.isAlive()) {
				last = heard.poll(5, TimeUnit.SECONDS);
			}
			assertFalse(last.isAlive());
			assertEquals("test.finder", last.getBrokerName());
		} finally {
			other.shutdown();
			server.shutdown();
		}
	}
}
