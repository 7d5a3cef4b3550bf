// Stand-in for the administration server that hosts the plug-in: the host's record of one plug-in.
package com.galletro.chimera.adminserver;

public class ServerPluginInfo {
	private final IServerPlugin pluginInstance;

	public ServerPluginInfo(IServerPlugin pluginInstance) {
		this.pluginInstance = pluginInstance;
	}

	public IServerPlugin getPluginInstance() {
		return pluginInstance;
	}
}
