// Stand-in for the administration server that hosts the plug-in: its start-up folders and time-out,
// read from system properties.
package com.galletro.chimera.adminserver;

public class FathomInitParams {
	/** Install folder; the broker configuration file is looked for in its properties folder. */
	public static String getProgressDir() {
		return System.getProperty("fathom.install.dir", "target/install");
	}

	/** Work folder; the broker keeps its data and temporary files under it. */
	public static String getProgressWorkDir() {
		return System.getProperty("fathom.work.dir", "target/work");
	}

	/** Request time-out in milliseconds, the same setting that probeRemoteContainer reads. */
	public static int getRequestTimeout() {
		return Integer.getInteger("fathom.activemq.timeout", 20000);
	}
}
