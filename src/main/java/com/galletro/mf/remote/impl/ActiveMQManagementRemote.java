package com.galletro.mf.remote.impl;

import com.galletro.chimera.adminserver.IServerPlugin;
import com.galletro.mf.remote.IActiveMQStatistics;
import com.galletro.mf.remote.IPluginRemote;
import com.galletro.mf.runtime.activemq.ActiveMQManagementPlugin;

import java.util.Map;

/**
 * Remote of the ActiveMQ management plug-in.
 */
public class ActiveMQManagementRemote implements IPluginRemote, IActiveMQStatistics {
	private final ActiveMQManagementPlugin plugin;

	public ActiveMQManagementRemote(ActiveMQManagementPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Nothing to prepare: every call goes through the plug-in to its current broker.
	 */
	public void setup() {
	}

	@Override
	public IServerPlugin getPluginObject() {
		return plugin;
	}

	@Override
	public Map<String, String> getBrokerStatistics() {
		return plugin.getBrokerStatistics();
	}
}
