/*
 * Checks the HMAC-SHA256 plug-in without Base64 options: one message signed with one key must give
 * the expected lowercase hex signature, which sign reads back from the element the plug-in adds. A
 * missing key or message must fail with a message that names that element.
 */
package org.alrania.plugin.pipeline.user.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.DataType;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.junit.jupiter.api.Test;

class HMACSHA256GeneratorTest {

	private static String sign(Map<String, String> elements) throws Exception {
		DataElements dataElements = new DataElements(elements);
		new HMACSHA256Generator().run(new PipelinePluginInput(List.of()), new PipelinePluginOutput(),
				new PipelinePluginContext(dataElements));
		return dataElements.get("Alrania.HMACSHA256.Signature", DataType.STRING).getValue();
	}

	@Test
	void signsTheMessageWithTheKey() throws Exception {
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", sign(Map.of(
				"Alrania.HMACSHA256.Key", "key", "Alrania.HMACSHA256.Message", "The quick brown fox jumps over the lazy dog")));
	}

	@Test
	void missingKeyOrMessageNamesIt() {
		// Each case sets only the other element, so the message must name whichever one is absent.
		assertEquals("The data element \"Alrania.HMACSHA256.Key\" has not been set.", assertThrows(Exception.class,
				() -> sign(Map.of("Alrania.HMACSHA256.Message", "m"))).getMessage());
		assertEquals("The data element \"Alrania.HMACSHA256.Message\" has not been set.", assertThrows(Exception.class,
				() -> sign(Map.of("Alrania.HMACSHA256.Key", "key"))).getMessage());
	}
}
