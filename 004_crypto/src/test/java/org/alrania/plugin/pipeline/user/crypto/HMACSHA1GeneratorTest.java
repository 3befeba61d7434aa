/*
 * Tests the HMAC-SHA1 plug-in, which reads a key and a message from data elements and adds the
 * signature as a new element. sign runs it on fresh elements and reads the signature back. add
 * also stores its value as text, so get finds it as a string, and a missing signature would fail
 * with a NullPointerException. The tests check one expected hex signature, that each Base64 option
 * decodes only its own input, and the message for a missing key or message.
 */
package org.alrania.plugin.pipeline.user.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.DataType;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.junit.jupiter.api.Test;

class HMACSHA1GeneratorTest {

	private static final String KEY = "Alrania.HMACSHA1.Key";
	private static final String MESSAGE = "Alrania.HMACSHA1.Message";
	private static final String FOX = "The quick brown fox jumps over the lazy dog";
	/**
	 * Lowercase hex expected for FOX signed with the key text key; both Base64 tests must reach
	 * this same value.
	 */
	private static final String SIGNATURE = "de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9";

	private static String sign(Map<String, String> elements) throws Exception {
		DataElements dataElements = new DataElements(elements);
		new HMACSHA1Generator().run(new PipelinePluginInput(List.of()), new PipelinePluginOutput(),
				new PipelinePluginContext(dataElements));
		return dataElements.get("Alrania.HMACSHA1.Signature", DataType.STRING).getValue();
	}

	private static String base64(String text) {
		// getBytes uses the platform charset, but the texts here are plain ASCII, so the encoded
		// bytes match in any ASCII-compatible charset.
		return Base64.getEncoder().encodeToString(text.getBytes());
	}

	@Test
	void signsTheMessageWithTheKey() throws Exception {
		assertEquals(SIGNATURE, sign(Map.of(KEY, "key", MESSAGE, FOX)));
	}

	@Test
	void base64OptionsDecodeKeyAndMessageEachOnItsOwn() throws Exception {
		assertEquals(SIGNATURE, sign(Map.of(KEY, base64("key"), MESSAGE, FOX, "Alrania.HMACSHA1.Base64EncodedKey", "true")));
		assertEquals(SIGNATURE, sign(Map.of(KEY, "key", MESSAGE, base64(FOX), "Alrania.HMACSHA1.Base64EncodedMessage", "true")));
	}

	@Test
	void missingKeyOrMessageNamesIt() {
		assertEquals("The data element \"Alrania.HMACSHA1.Key\" has not been set.",
				assertThrows(Exception.class, () -> sign(Map.of(MESSAGE, FOX))).getMessage());
		assertEquals("The data element \"Alrania.HMACSHA1.Message\" has not been set.",
				assertThrows(Exception.class, () -> sign(Map.of(KEY, "key"))).getMessage());
	}
}
