package com.galletro.mf;

import com.galletro.chimera.adminserver.IServerPlugin;
import com.galletro.mf.remote.IPluginRemote;

/**
 * A server plug-in that other containers can manage through its remote.
 */
public interface IManagedPlugin extends IServerPlugin {
	IComponentName getComponentName();

	IPluginRemote getPluginRemote();

	IPluginLifecycleAdapter getLifecycleAdapter();
}
