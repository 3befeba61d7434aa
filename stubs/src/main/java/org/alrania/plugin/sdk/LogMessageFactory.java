/* Stands in for the Alrania SDK, which can't be had: makes log messages. */
package org.alrania.plugin.sdk;

public final class LogMessageFactory {
	public static LogMessage information(String text) {
		return new LogMessage("INFORMATION: " + text);
	}
}
