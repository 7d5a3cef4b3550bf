package com.galletro.mf;

/**
 * Lifecycle adapter of one managed plug-in.
 */
public class PluginLifecycleAdapter implements IPluginLifecycleAdapter {
	public PluginLifecycleAdapter(IManagedPlugin plugin) {
	}
}
