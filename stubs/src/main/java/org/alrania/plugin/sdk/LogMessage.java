/* Stands in for the Alrania SDK, which can't be had: the message that a plug-in leaves for the pipeline's log. */
package org.alrania.plugin.sdk;

public class LogMessage {
	private final String text;

	LogMessage(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
