/* Stands in for the Alrania SDK, which can't be had: a plug-in's failure. */
package org.alrania.plugin.sdk.pipeline;

public class PipelinePluginException extends Exception {
	public PipelinePluginException(String message) {
		super(message);
	}
}
