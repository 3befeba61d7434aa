/*
 * Tests the web service security plug-in, which rewrites a SOAP request file in place. secure
 * writes a minimal envelope whose prefix a test can change and lays the test's elements over
 * defaults for user, password, timestamp and digest. It runs the plug-in, checks that the request
 * file itself is the first output, and parses the result with namespaces on so elements are found
 * by namespace and local name. The tests cover the username token, the password digest, the
 * timestamp lifetime, the addressing headers with their mustUnderstand flag, and refused input.
 */
package org.alrania.plugin.pipeline.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.InputFile;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginException;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class OasisWebServiceSecurityPluginTest {

	/**
	 * Lookups match these namespace URIs, never prefixes, so the tests hold whatever prefixes the
	 * plug-in writes.
	 */
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	private static final String WSA = "http://www.w3.org/2005/08/addressing";

	@TempDir
	File dir;

	/** the prefix the request gives the SOAP envelope */
	private String prefix = "soapenv";

	/** Runs the plug-in on a request with the given elements added to a user, a password and no
	 * timestamp, and returns the rewritten request. */
	private Document secure(String... elements) throws Exception {
		File request = new File(dir, "request.xml");
		// Every soapenv in the text is swapped for prefix, element names and the xmlns declaration
		// alike, so the envelope namespace stays the same whatever the prefix.
		Files.writeString(request.toPath(), ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><ping/></soapenv:Body></soapenv:Envelope>").replace("soapenv", prefix));
		// Map.of is immutable, so it is copied into a HashMap before the test's elements are put
		// over these defaults.
		Map<String, String> map = new HashMap<>(Map.of("WSS.User", "alice", "WSS.Password", "secret",
				"WSS.IncludeTimestamp", "false", "WSS.TimeToLive", "300", "WSS.UsePasswordDigest", "false"));
		for (int i = 0; i < elements.length; i += 2)
			map.put(elements[i], elements[i + 1]);
		PipelinePluginOutput output = new PipelinePluginOutput();
		new OasisWebServiceSecurityPlugin().run(new PipelinePluginInput(List.of(new InputFile(request))), output,
				new PipelinePluginContext(new DataElements(map)));
		// The plug-in hands on the input file itself, so the rewritten request is read back from
		// the same path.
		assertEquals(request, output.getOutputFiles().get(0).getFile());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(request);
	}

	private static Element element(Document document, String namespace, String name) {
		// Takes the first match; with no match item(0) is null, so a missing element shows up as a
		// NullPointerException in the calling assertion.
		return (Element) document.getElementsByTagNameNS(namespace, name).item(0);
	}

	@Test
	void addsUsernameTokenAndAddressingHeaders() throws Exception {
		Document request = secure("WSA.To", "http://example.org/service", "WSA.Action", "urn:ping");
		assertEquals("alice", element(request, WSSE, "Username").getTextContent());
		assertEquals("secret", element(request, WSSE, "Password").getTextContent());
		// The nonce is checked only by the length of its Base64 text: 24 characters carry 16 to 18
		// bytes, as each 4 characters hold 3 bytes.
		assertEquals(24, element(request, WSSE, "Nonce").getTextContent().length());
		assertEquals("Header", element(request, WSA, "To").getParentNode().getLocalName());
		assertEquals("http://example.org/service", element(request, WSA, "To").getTextContent());
		assertEquals("urn:ping", element(request, WSA, "Action").getTextContent());
	}

	@Test
	void passwordDigestIsSha1OfNonceCreatedAndPassword() throws Exception {
		Document request = secure("WSS.UsePasswordDigest", "true");
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Rebuilds the digest from the request's own nonce and Created text, so the test does not
		// depend on their values: SHA-1 over the decoded nonce bytes, then Created, then the
		// password, in that order.
		sha1.update(Base64.getDecoder().decode(element(request, WSSE, "Nonce").getTextContent()));
		sha1.update(element(request, WSU, "Created").getTextContent().getBytes(StandardCharsets.UTF_8));
		sha1.update("secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(sha1.digest()), element(request, WSSE, "Password").getTextContent());
	}

	@Test
	void timestampExpiresTimeToLiveAfterCreated() throws Exception {
		Element timestamp = element(secure("WSS.IncludeTimestamp", "true", "WSS.TimeToLive", "300"), WSU, "Timestamp");
		// Instant.parse needs ISO-8601 text, so this also checks Created's format, and Expires
		// must be exactly 300 seconds later in Instant's text form.
		Instant created = Instant.parse(timestamp.getElementsByTagNameNS(WSU, "Created").item(0).getTextContent());
		assertEquals(created.plusSeconds(300).toString(), timestamp.getElementsByTagNameNS(WSU, "Expires").item(0).getTextContent());
	}

	@Test
	void wsaToMustUnderstandFollowsItsElement() throws Exception {
		String soap = "http://schemas.xmlsoap.org/soap/envelope/";
		assertEquals("1", element(secure("WSA.To", "x", "WSA.ToMustUnderstand", "true"), WSA, "To").getAttributeNS(soap, "mustUnderstand"));
		// Without WSA.ToMustUnderstand the attribute is still written, as 0.
		assertEquals("0", element(secure("WSA.To", "x"), WSA, "To").getAttributeNS(soap, "mustUnderstand"));
	}

	@Test
	void addressingHeadersGoIntoTheHeaderOfAnEnvelopeWithAnotherPrefix() throws Exception {
		// With the prefix S the envelope has no soapenv element, so the headers can only reach
		// Header by its namespace.
		prefix = "S";
		Element to = element(secure("WSA.To", "x", "WSA.ToMustUnderstand", "true"), WSA, "To");
		assertEquals("Header", to.getParentNode().getLocalName());
		assertEquals("1", to.getAttributeNS("http://schemas.xmlsoap.org/soap/envelope/", "mustUnderstand"));
	}

	@Test
	void missingRequiredElementOrInputFileIsRefused() {
		Map<String, String> map = new HashMap<>(Map.of("WSS.Password", "secret", "WSS.IncludeTimestamp", "false",
				"WSS.TimeToLive", "300", "WSS.UsePasswordDigest", "false"));
		PipelinePluginInput noFile = new PipelinePluginInput(List.of());
		// Output is null, so the run must fail before touching it; the first call has neither user
		// nor file, so the user check comes first.
		assertEquals("Invalid input. The required data element WSS.User is missing", assertThrows(PipelinePluginException.class,
				() -> new OasisWebServiceSecurityPlugin().run(noFile, null, new PipelinePluginContext(new DataElements(map)))).getMessage());
		map.put("WSS.User", "alice");
		assertEquals("Invalid input. No input file was given.", assertThrows(PipelinePluginException.class,
				() -> new OasisWebServiceSecurityPlugin().run(noFile, null, new PipelinePluginContext(new DataElements(map)))).getMessage());
	}
}
