package com.galletro.mf.remote;

import com.galletro.chimera.adminserver.AdminServerSecurityException;

/**
 * Remote of the OS-metrics plug-in.
 */
public interface ISystemRemote extends IPluginRemote {
	/**
	 * Declares AdminServerSecurityException so that a refused login reaches a caller through a
	 * Camel bean proxy as that exception.
	 */
	boolean isLibraryInitialized() throws AdminServerSecurityException;
}
