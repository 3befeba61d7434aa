/* Stands in for the Alrania SDK, which can't be had: hands an input file on as an output file. */
package org.alrania.plugin.sdk;

public final class OutputFileFactory {
	public static OutputFile newOutputFile(InputFile inputFile) {
		return new OutputFile(inputFile.getFile());
	}
}
