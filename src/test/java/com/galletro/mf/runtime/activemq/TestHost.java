package com.galletro.mf.runtime.activemq;

import com.galletro.chimera.adminserver.AdminServer;
import com.galletro.chimera.adminserver.IServerPlugin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/**
 * Starts plug-ins in the stand-in host the way its main does, as container test.&lt;container&gt; on a
 * free 127.0.0.1 port, with one configured account (admin / secret in group mgr).
 */
final class TestHost {
	static final String BROKER_PASSWORD = "test-broker-password";

	static AdminServer start(String container, IServerPlugin... plugins) throws Exception {
		System.setProperty("fathom.domain", "test");
		System.setProperty("fathom.container", container);
		System.setProperty("fathom.hostname", "127.0.0.1");
		System.setProperty("fathom.activemq.port", String.valueOf(freePort()));
		System.setProperty("psc.activemq.password", BROKER_PASSWORD);
		System.setProperty("fathom.admin.groups", "mgr");
		System.setProperty("fathom.account.user", "admin");
		System.setProperty("fathom.account.password", "secret");
		System.setProperty("fathom.account.group", "mgr");
		AdminServer server = new AdminServer(new AdminServer.Args());
		server.start(plugins);
		server.join();
		return server;
	}

	/** Runs the action and returns what it wrote to standard output (where ProLog writes), waiting
	 * up to five seconds after it for a line that contains the awaited text, when one is given. */
	static String captureOut(Callable<?> action, String awaited) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				captured.write(b);
			}
		}, true));
		try {
			action.call();
			for (int i = 0; awaited != null && i < 50 && !captured.toString().contains(awaited); i++) {
				Thread.sleep(100);
			}
			return captured.toString();
		} finally {
			System.setOut(original);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
