/* Stands in for the Alrania SDK, which can't be had: what a run knows beside its files. */
package org.alrania.plugin.sdk.pipeline;

import org.alrania.plugin.sdk.DataElements;

public class PipelinePluginContext {
	private final DataElements dataElements;

	public PipelinePluginContext(DataElements dataElements) {
		this.dataElements = dataElements;
	}

	public DataElements getDataElements() {
		return dataElements;
	}
}
