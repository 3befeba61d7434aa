/* Stands in for the Alrania SDK, which can't be had: a run's input. */
package org.alrania.plugin.sdk.pipeline;

import java.util.List;

import org.alrania.plugin.sdk.InputFile;

public class PipelinePluginInput {
	private final InputFiles inputFiles;

	public PipelinePluginInput(List<InputFile> files) {
		inputFiles = new InputFiles(files);
	}

	public InputFiles getInputFiles() {
		return inputFiles;
	}
}
