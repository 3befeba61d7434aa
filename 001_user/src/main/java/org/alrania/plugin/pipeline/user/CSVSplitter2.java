package org.alrania.plugin.pipeline.user;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.alrania.plugin.sdk.DataElement;
import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.DataType;
import org.alrania.plugin.sdk.InvalidValueException;
import org.alrania.plugin.sdk.pipeline.PipelinePlugin;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.alrania.plugin.sdk.pipeline.PluginResult;

/**
 * This Alrania PipelinePlugin splits one large CSV file into multiple chunks
 * based on the file_size limit and/or record number limit.
 */
public final class CSVSplitter2 extends PipelinePlugin {

	/** header line */
	private String header_line;

	/** input file name. full name: C:\test\data.csv */
	private String input_file_name;

	/** base output file name (exclude counter and extension), e.g. C:\output\chunk_ gives C:\output\chunk_00001.csv */
	private String base_output_file_name;

	/** limit of records per chunk file */
	private int chunk_record_size = -1;

	/** limit of chunk file size in characters, including header */
	private int chunk_file_size = -1;

	/** characters written to the current chunk file */
	private int size_counter;

	/** records written to the current chunk file */
	private int line_counter;

	/** set to true if input file has header */
	private boolean infile_has_header;

	int delimiter = ','; // Default delimiter
	int qualifier = '\"'; // Default qualifier
	private StringBuilder sb = new StringBuilder(1000); // collects the lines of a multi-line record
	/**
	 * Chunk number, incremented before use, so the first chunk ends in 00001.csv.
	 */
	private int chunk_counter = 0;
	FileWriter out = null;

	/**
	 * Make sure that fields in a complete CSV record are complete, return false
	 * if it is not, caller should read next line and pass it in again. Lines of
	 * a record spanning several lines are appended to sb.
	 * 
	 * @param line
	 *            this line
	 * @param first
	 *            true if this line is the first line of the record
	 * @return if full record has been built
	 */
	private boolean checkCompleteRecord(String line, boolean first) {
		// Lines of a record that spans several lines, the first one included, are appended to sb,
		// each followed by a newline. A record that fits on its first line is never appended.
		int pos = 0;
		int linelen = line.length();

		// On a continuation line the record is inside an open quoted field, so look for its
		// closing qualifier first. A doubled qualifier is an escaped one and keeps the field open.
		if (!first)
			for (; pos <= linelen; pos++) {
				pos = line.indexOf(qualifier, pos);
				if (pos < 0) {
					sb.append(line);
					sb.append('\n');
					return false;
				}
				// A qualifier as the last character closes the field at the end of the line, which
				// ends the record.
				if (++pos == linelen) {
					if (!first) {
						sb.append(line);
						sb.append('\n');
					}
					return true; // normal exit path
				}
				if (line.charAt(pos) != qualifier)
					break;
			}
		// Scan the remaining fields: delimiters are skipped, a quoted field is searched for its
		// closing qualifier, and any other field jumps to the next delimiter.
		for (; pos < linelen; pos++) {
			if (line.charAt(pos) == delimiter)
				continue;
			if (line.charAt(pos) == qualifier) {
				boolean closed = false;
				++pos;
				for (; pos < linelen; pos++) {
					pos = line.indexOf(qualifier, pos);
					if (pos < 0) {
						sb.append(line);
						sb.append('\n');
						return false;
					}
					if (++pos == linelen) {
						if (!first) {
							sb.append(line);
							sb.append('\n');
						}
						return true; // normal exit path
					}
					if (line.charAt(pos) != qualifier) {
						closed = true;
						break;
					}
				}
				// No closing qualifier on this line, so the quoted field and the record go on to
				// the next line.
				if (closed == false) {
					sb.append(line);
					sb.append('\n');
					return false;
				} else
					continue;
			}

			// No further delimiter means the last field is unquoted, so the record ends on this
			// line.
			pos = line.indexOf(delimiter, pos);
			if (pos < 0)
				break; // XXX assume no new line between fields
		}
		if (!first) {
			sb.append(line);
			sb.append('\n');
		}
		return true;
	}

	/**
	 * check if out_file_size + this record will be larger than file size limit
	 * or record size limit; if yes, close current chunk file, and open a new one.
	 * 
	 * @param rlen
	 *            length of the record to be written
	 * @throws IOException
	 */
	private void checkChunkSize(int rlen) throws IOException {

		// A new chunk is opened when none is open yet, when the current one holds chunk_record_size
		// records, or when this record would reach chunk_file_size; a non-positive limit is ignored.
		// Because of >=, a chunk stays below chunk_file_size, but a record longer than the limit is
		// still written alone into a fresh chunk.
		if (out == null
				|| (chunk_record_size > 0 && line_counter >= chunk_record_size)
				|| (chunk_file_size > 0 && size_counter + rlen >= chunk_file_size)
				) {

			String out_chunck_file_name = String.format("%s%05d.csv",
					base_output_file_name, (++chunk_counter));
			File out_chunck_file = new File(out_chunck_file_name);
			if (out != null)
				out.close();
			out = new FileWriter(out_chunck_file); // open a new output file
			out.write(header_line);
			out.write("\n");
			line_counter = 0; // reset counters
			// The header and its newline count toward the file size limit.
			size_counter = header_line.length() + 1;
		}
	}

	/**
	 * Main execution method.
	 */
	@SuppressWarnings("resource")
	public PluginResult run(PipelinePluginInput input,
			PipelinePluginOutput output, PipelinePluginContext context)
			throws Exception {

		handleDataElements(context);
		// new a file handle from a pathname
		File file = new File(input_file_name);
		// input buffer
		BufferedReader br = new BufferedReader(new FileReader(file));

		line_counter = 0;
		size_counter = 0;
		sb = new StringBuilder(1000);

		String line;
		try {
			// A header read from the file replaces any header_line data element.
			if (infile_has_header) // take the header line from the input file
				header_line = br.readLine();
			while ((line = br.readLine()) != null) {
				int lineNo = 0;
				while (!checkCompleteRecord(line, lineNo == 0)) {
					line = br.readLine();
					if (line == null)
						throw new Exception("Input file ends inside a quoted field");
					lineNo++;
				}
				// an entire record has been read; multi-line records are in sb
				int rlen = lineNo==0 ? line.length() + 1 : sb.length();
	
				// A single-line record adds one for its newline, while sb already holds a newline
				// after each line. For example, a,"x followed by y" gives a,"x\ny"\n, which is 8
				// characters.
				checkChunkSize(rlen);
				if(lineNo ==0) {
					out.write(line);
					out.write("\n");					
				}else {
					out.write(sb.toString());
					sb = new StringBuilder();
				}
			
				++line_counter;
				size_counter += rlen;
			}
		} catch (Exception e1) {
			throw e1;
		} finally {
			br.close(); // close reader
			if (out != null)
				out.close(); // close writer
		}  
		return PluginResult.SUCCESS;
	}

	private void handleDataElements(PipelinePluginContext context)
			throws Exception, InvalidValueException {

		// Retrieve the set of available data elements
		DataElements dataElements = context.getDataElements();

		DataElement element = dataElements.get("CSVSplitter2.header_line",
				DataType.STRING);
		if (element != null) {
			header_line = (String) element.getValue();
		} else {
			header_line = null;
		}
		element = dataElements.get("CSVSplitter2.infile_has_header",
				DataType.BOOLEAN);
		if (element != null) {
			infile_has_header = ((Boolean) element.getValue()).booleanValue();
		} else {
			infile_has_header = false;
		}
		// header_line may be left out only when the input file supplies the header.
		if (header_line == null && infile_has_header == false)
			throw new Exception("Header_line is missing");

		element = dataElements
				.get("CSVSplitter2.input_file_name", DataType.STRING);
		if (element != null) {
			input_file_name = (String) element.getValue();

			element = dataElements.get("CSVSplitter2.base_output_file_name",
					DataType.STRING);
			if (element != null) {
				base_output_file_name = (String) element.getValue();
			} else
				throw new Exception(
						"Input data element $CSVSplitter2.base_output_file_name"
								+ " must be specified");

			element = dataElements.get("CSVSplitter2.chunk_record_size",
					DataType.INTEGER);
			if (element != null) {
				chunk_record_size = (Integer) element.getValue();
			}

			element = dataElements.get("CSVSplitter2.chunk_file_size",
					DataType.INTEGER);
			if (element != null) {
				chunk_file_size = (Integer) element.getValue();
			}

			// -1 marks a limit as unset. A 0 passes this check but, like any non-positive value,
			// disables that limit.
			if (chunk_file_size < 0 && chunk_record_size < 0)
				throw new Exception(
						"File size limit or record size limit must be specified");
		} else
			throw new Exception(
					"Input data element $CSVSplitter2.input_file_name must be specified");
	}

	/**
	 * a main method to test plugin part
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		CSVSplitter2 splitter = new CSVSplitter2();
		splitter.run();
	}
}
