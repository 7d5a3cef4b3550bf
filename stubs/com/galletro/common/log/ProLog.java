// Stand-in for the administration server that hosts the plug-in: its log. Each call is written to
// standard output with its subsystem, level and message id or text and arguments.
package com.galletro.common.log;

import java.util.Arrays;

public class ProLog {
	public static void log(String subsystem, int level, long messageId, Object... args) {
		write(subsystem, level, format(messageId, args));
	}

	public static String format(long messageId, Object... args) {
		return "message " + messageId + " " + Arrays.toString(args);
	}

	public static void logd(String subsystem, int level, String text) {
		write(subsystem, level, text);
	}

	public static void logd(String subsystem, int level, String text, Object[] args) {
		write(subsystem, level, String.format(text, args));
	}

	public static void logd(String subsystem, String text) {
		write(subsystem, 1, text);
	}

	public static void logX(Throwable th) {
		logX(th, String.valueOf(th));
	}

	public static void logX(Throwable th, String text) {
		write("Exception", 1, text);
		th.printStackTrace(System.out);
	}

	private static void write(String subsystem, int level, String text) {
		System.out.println("[" + subsystem + "] " + level + " " + text);
	}
}
