/* Stands in for the Alrania SDK, which can't be had: a pipeline plug-in, and in run() the host's part of starting it. */
package org.alrania.plugin.sdk.pipeline;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.alrania.plugin.sdk.DataElement;
import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.InputFile;
import org.alrania.plugin.sdk.OutputFile;

public abstract class PipelinePlugin {

	public abstract PluginResult run(PipelinePluginInput input, PipelinePluginOutput output,
			PipelinePluginContext context) throws Exception;

	public Logger getDefaultLogger(PipelinePluginContext context) {
		return Logger.getLogger(getClass().getName());
	}

	/**
	 * Does the host's part: the data elements are the JVM's system properties and the input files
	 * the paths in the system property input.files, separated by ':'. Prints the result, the data
	 * elements that the plug-in added, the output files and the log message; a failure prints the
	 * exception's message and exits with 1.
	 */
	public void run() {
		List<InputFile> files = new ArrayList<>();
		for (String path : System.getProperty("input.files", "").split(":"))
			if (!path.isEmpty())
				files.add(new InputFile(new File(path)));
		DataElements dataElements = new DataElements(System.getProperties());
		PipelinePluginOutput output = new PipelinePluginOutput();
		try {
			System.out.println(run(new PipelinePluginInput(files), output, new PipelinePluginContext(dataElements)));
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		for (DataElement<?> element : dataElements.getAdded())
			System.out.println(element.getName() + " = " + element.getValue());
		for (OutputFile outputFile : output.getOutputFiles())
			System.out.println("Output file: " + outputFile.getFile());
		if (output.getLogMessage() != null)
			System.out.println(output.getLogMessage());
	}
}
