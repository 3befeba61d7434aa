/* Stands in for the Alrania SDK, which can't be had: what a run hands on. */
package org.alrania.plugin.sdk.pipeline;

import java.util.ArrayList;
import java.util.List;

import org.alrania.plugin.sdk.LogMessage;
import org.alrania.plugin.sdk.OutputFile;

public class PipelinePluginOutput {
	private final List<OutputFile> outputFiles = new ArrayList<>();
	private LogMessage logMessage;

	public List<OutputFile> getOutputFiles() {
		return outputFiles;
	}

	public LogMessage getLogMessage() {
		return logMessage;
	}

	public void setLogMessage(LogMessage logMessage) {
		this.logMessage = logMessage;
	}
}
