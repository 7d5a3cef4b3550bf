// Stand-in for the administration server that hosts the plug-in: its configuration locations.
package com.galletro.chimera.adminserver;

import java.io.File;

public class AdminServerType {
	/** The Shiro realm file that ships with the plug-in. */
	public static final String AMQS_REALM_INI_FULLFILE = "classpath:activemq-realm.ini";

	public static String getFathomConfigDir() {
		return FathomInitParams.getProgressDir() + File.separator + "config";
	}
}
