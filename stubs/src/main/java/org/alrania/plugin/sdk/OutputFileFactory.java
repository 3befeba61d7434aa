package org.alrania.plugin.sdk;

/** Stands in for the Alrania SDK, which can't be had: hands an input file on as an output file. */
public final class OutputFileFactory {
	public static OutputFile newOutputFile(InputFile inputFile) {
		return new OutputFile(inputFile.getFile());
	}
}
