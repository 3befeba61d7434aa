/* Stands in for the Alrania SDK, which can't be had: a file handed to a plug-in. */
package org.alrania.plugin.sdk;

import java.io.File;

public class InputFile {
	private final File file;

	public InputFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
