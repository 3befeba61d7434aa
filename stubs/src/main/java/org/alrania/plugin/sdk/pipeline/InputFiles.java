/* Stands in for the Alrania SDK, which can't be had: the files handed to a run. */
package org.alrania.plugin.sdk.pipeline;

import java.util.List;

import org.alrania.plugin.sdk.InputFile;

public class InputFiles {
	private final List<InputFile> files;

	InputFiles(List<InputFile> files) {
		this.files = files;
	}

	public List<InputFile> getFiles() {
		return files;
	}
}
