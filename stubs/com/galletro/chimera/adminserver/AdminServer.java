// Stand-in for the administration server that hosts the plug-in: it holds the event broker and the
// plug-ins, inits them, runs the Runnable ones on a thread each and shuts them down. Its main is the
// host's start.
package com.galletro.chimera.adminserver;

import com.galletro.chimera.osmetrics.OSMetricsPlugin;
import com.galletro.common.networkevents.EventBroker;
import com.galletro.common.networkevents.IEventBroker;
import com.galletro.mf.runtime.activemq.ActiveMQManagementPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdminServer implements IAdministrationServer {
	public final Args m_args;
	private final EventBroker eventBroker = new EventBroker();
	private final List<ServerPluginInfo> plugins = new CopyOnWriteArrayList<ServerPluginInfo>();
	private final List<Thread> runThreads = new CopyOnWriteArrayList<Thread>();

	public AdminServer(Args args) {
		m_args = args;
	}

	@Override
	public IEventBroker getEventBroker() {
		return eventBroker;
	}

	@Override
	public ServerPluginInfo[] getServerPluginInfo() {
		return plugins.toArray(new ServerPluginInfo[0]);
	}

	public void addServerPluginInfo(ServerPluginInfo info) {
		plugins.add(info);
	}

	/** Registers every plug-in, inits each, then runs each Runnable one on its own thread. */
	public void start(IServerPlugin... hosted) {
		for (IServerPlugin plugin : hosted) {
			addServerPluginInfo(new ServerPluginInfo(plugin));
		}
		for (ServerPluginInfo info : getServerPluginInfo()) {
			info.getPluginInstance().init(info, this);
		}
		for (ServerPluginInfo info : getServerPluginInfo()) {
			if (info.getPluginInstance() instanceof Runnable) {
				Thread thread = new Thread((Runnable) info.getPluginInstance(), info.getPluginInstance().getPluginId());
				runThreads.add(thread);
				thread.start();
			}
		}
	}

	/** Waits for the run threads that start started. */
	public void join() throws InterruptedException {
		for (Thread thread : runThreads) {
			thread.join();
		}
	}

	public void shutdown() {
		for (ServerPluginInfo info : getServerPluginInfo()) {
			info.getPluginInstance().shutdown();
		}
	}

	public static void main(String[] args) throws Exception {
		final AdminServer server = new AdminServer(new Args());
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		server.start(new ActiveMQManagementPlugin(), new OSMetricsPlugin());
		server.join();
		Thread.currentThread().join();
	}

	/** The host's start arguments, read from system properties. */
	public static class Args {
		/** Comma separated groups whose members may administer this server. */
		public String getGroups() {
			return System.getProperty("fathom.admin.groups", "");
		}

		public boolean isNoAuditSuccAuth() {
			return Boolean.getBoolean("fathom.admin.noAuditSuccAuth");
		}
	}
}
