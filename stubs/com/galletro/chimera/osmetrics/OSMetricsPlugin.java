// Stand-in for the administration server's OS-metrics plug-in (component "osmetrics"). It reads no
// OS metrics; its remote only answers whether the plug-in has been initialized, which is what
// probeRemoteContainer asks of a far container.
package com.galletro.chimera.osmetrics;

import com.galletro.chimera.adminserver.IAdministrationServer;
import com.galletro.chimera.adminserver.IServerPlugin;
import com.galletro.chimera.adminserver.ServerPluginInfo;
import com.galletro.mf.IComponentName;
import com.galletro.mf.IManagedPlugin;
import com.galletro.mf.IPluginLifecycleAdapter;
import com.galletro.mf.PluginLifecycleAdapter;
import com.galletro.mf.common.ComponentName;
import com.galletro.mf.remote.IPluginRemote;
import com.galletro.mf.remote.ISystemRemote;
import com.galletro.mf.runtime.ManagementPlugin;

import java.rmi.Remote;

public class OSMetricsPlugin implements IManagedPlugin {
	private final IPluginLifecycleAdapter lifecycleAdapter = new PluginLifecycleAdapter(this);
	private volatile boolean initialized;

	private final ISystemRemote remote = new ISystemRemote() {
		@Override
		public IServerPlugin getPluginObject() {
			return OSMetricsPlugin.this;
		}

		@Override
		public boolean isLibraryInitialized() {
			return initialized;
		}
	};

	@Override
	public boolean init(ServerPluginInfo info, IAdministrationServer server) {
		initialized = true;
		return true;
	}

	@Override
	public Remote getRemoteObject(String serviceId, String clsName) {
		return null;
	}

	@Override
	public String getPluginId() {
		return "osmetrics";
	}

	@Override
	public void shutdown() {
		initialized = false;
	}

	@Override
	public IPluginLifecycleAdapter getLifecycleAdapter() {
		return lifecycleAdapter;
	}

	@Override
	public IComponentName getComponentName() {
		return new ComponentName(ManagementPlugin.get().getDomainName(), ManagementPlugin.get().getContainerName(), getPluginId());
	}

	@Override
	public IPluginRemote getPluginRemote() {
		return remote;
	}
}
