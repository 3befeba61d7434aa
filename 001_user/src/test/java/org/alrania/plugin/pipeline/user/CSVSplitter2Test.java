/*
 * Tests the CSV splitting plug-in end to end on real files in a temporary directory. split writes
 * the input text and builds the data elements from fixed input and output paths plus the test's
 * own settings. It then runs the plug-in and reads the numbered chunk files back in order. The
 * tests check record and size limits, that each chunk repeats the header, that a quoted field
 * spanning lines stays in one record, and the messages for missing settings.
 */
package org.alrania.plugin.pipeline.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVSplitter2Test {

	/**
	 * JUnit makes a fresh directory for each test, so chunk files from one test never show up in
	 * another.
	 */
	@TempDir
	Path dir;

	/** Splits csv with the given element names (without "CSVSplitter2.") and values, a null value
	 * leaving that element out, and returns the chunk files' contents. */
	private List<String> split(String csv, String... elements) throws Exception {
		Files.writeString(dir.resolve("in.csv"), csv);
		Map<String, String> map = new HashMap<>(Map.of("CSVSplitter2.input_file_name", dir.resolve("in.csv").toString(),
				"CSVSplitter2.base_output_file_name", dir.resolve("chunk_").toString()));
		// elements holds name, value pairs, so the loop steps by two, and an odd count would index
		// past the end. A null value removes one of the two default paths, which is how the
		// missing-path tests are written.
		for (int i = 0; i < elements.length; i += 2)
			if (elements[i + 1] == null)
				map.remove("CSVSplitter2." + elements[i]);
			else
				map.put("CSVSplitter2." + elements[i], elements[i + 1]);
		new CSVSplitter2().run(new PipelinePluginInput(List.of()), new PipelinePluginOutput(),
				new PipelinePluginContext(new DataElements(map)));
		List<String> chunks = new ArrayList<>();
		// Chunks are read as chunk_00001.csv, chunk_00002.csv and so on, stopping at the first
		// absent number, so a gap in the numbering would hide every later chunk.
		for (Path chunk; Files.exists(chunk = dir.resolve(String.format("chunk_%05d.csv", chunks.size() + 1)));)
			chunks.add(Files.readString(chunk));
		return chunks;
	}

	@Test
	void splitsIntoChunksEachBeginningWithTheHeader() throws Exception {
		// A chunk holds as many records as the limit.
		assertEquals(List.of("id,name\n1,a\n2,b\n", "id,name\n3,c\n"),
				split("1,a\n2,b\n3,c\n", "header_line", "id,name", "chunk_record_size", "2"));
	}

	@Test
	void keepsAQuotedMultiLineRecordWhole() throws Exception {
		// an escaped "" ends the continuation line and an empty line stands inside the field
		assertEquals(List.of("h\n1,\"a\n\"\"b\"\"\n\nc\",d\n", "h\n2,x\n"),
				split("1,\"a\n\"\"b\"\"\n\nc\",d\n2,x\n", "header_line", "h", "chunk_record_size", "1"));
	}

	@Test
	void sizeLimitCountsTheHeader() throws Exception {
		// "hhhh\n" and "1,a\n" are 9 characters, so the next record would reach 13 and opens a chunk.
		assertEquals(List.of("hhhh\n1,a\n", "hhhh\n2,b\n"),
				split("1,a\n2,b\n", "header_line", "hhhh", "chunk_file_size", "13"));
	}

	@Test
	void headerFromTheFileReplacesHeaderLine() throws Exception {
		// The file's first line, id,name, becomes the chunk header and is not copied again as a
		// record, so the header_line value other appears nowhere.
		assertEquals(List.of("id,name\n1,a\n"),
				split("id,name\n1,a\n", "header_line", "other", "infile_has_header", "true", "chunk_record_size", "5"));
	}

	@Test
	void missingSettingsAreRefused() {
		assertEquals("Header_line is missing",
				assertThrows(Exception.class, () -> split("1,a\n", "chunk_record_size", "5")).getMessage());
		assertEquals("Input data element $CSVSplitter2.input_file_name must be specified", assertThrows(Exception.class,
				() -> split("1,a\n", "header_line", "h", "chunk_record_size", "5", "input_file_name", null)).getMessage());
		assertEquals("Input data element $CSVSplitter2.base_output_file_name must be specified", assertThrows(Exception.class,
				() -> split("1,a\n", "header_line", "h", "chunk_record_size", "5", "base_output_file_name", null)).getMessage());
		assertEquals("File size limit or record size limit must be specified",
				assertThrows(Exception.class, () -> split("1,a\n", "header_line", "h")).getMessage());
	}
}
