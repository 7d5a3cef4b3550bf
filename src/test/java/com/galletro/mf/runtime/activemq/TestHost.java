package com.galletro.mf.runtime.activemq;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.chimera.adminserver.IServerPlugin;

import java.net.ServerSocket;

/**
 * Starts plug-ins in the stand-in host the way its main does, as container test.&lt;container&gt; on a
 * free 127.0.0.1 port, with one configured account (admin / secret in group mgr).
 */
final class TestHost {
	static AdminServer start(String container, IServerPlugin... plugins) throws Exception {
		System.setProperty("fathom.domain", "test");
		System.setProperty("fathom.container", container);
		System.setProperty("fathom.hostname", "127.0.0.1");
		System.setProperty("fathom.activemq.port", String.valueOf(freePort()));
		System.setProperty("fathom.admin.groups", "mgr");
		System.setProperty("fathom.account.user", "admin");
		System.setProperty("fathom.account.password", "secret");
		System.setProperty("fathom.account.group", "mgr");
		AdminServer server = new AdminServer(new AdminServer.Args());
		server.start(plugins);
		server.join();
		return server;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
