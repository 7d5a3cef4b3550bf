package com.galletro.mf.remote;

import com.galletro.chimera.adminserver.IServerPlugin;

/**
 * The remote of a managed plug-in: what other containers may call on it.
 */
public interface IPluginRemote {
	IServerPlugin getPluginObject();
}
