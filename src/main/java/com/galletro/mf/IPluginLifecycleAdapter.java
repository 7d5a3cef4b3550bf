package com.galletro.mf;

/**
 * Ties a managed plug-in to the lifecycle of the management runtime.
 */
public interface IPluginLifecycleAdapter {
}
