package org.alrania.plugin.sdk.pipeline;

/** Stands in for the Alrania SDK, which can't be had: a plug-in's failure. */
public class PipelinePluginException extends Exception {
	public PipelinePluginException(String message) {
		super(message);
	}
}
