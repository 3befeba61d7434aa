/* Stands in for the Alrania SDK, which can't be had: a file that a plug-in hands on. */
package org.alrania.plugin.sdk;

import java.io.File;

public class OutputFile {
	private final File file;

	OutputFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
