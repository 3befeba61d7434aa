/*
 * Adds OASIS WS-Security and WS-Addressing headers to a SOAP request file passed through a
 * pipeline. run reads the options, builds a WSS4J config, parses the first input file into
 * requestDoc, adds a wsse:Security header, appends wsa:To and wsa:Action, then writes the document
 * back over the same file. requestDoc is the state shared by all these steps, so parsing must
 * happen before any header step and serialization must come last. Each run re-reads every option
 * and reparses the document, so no state carries over between runs.
 */
package org.alrania.plugin.pipeline.user;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecTimestamp;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.alrania.plugin.sdk.DataElement;
import org.alrania.plugin.sdk.DataElements;
import org.alrania.plugin.sdk.DataType;
import org.alrania.plugin.sdk.InputFile;
import org.alrania.plugin.sdk.OutputFile;
import org.alrania.plugin.sdk.OutputFileFactory;
import org.alrania.plugin.sdk.pipeline.PipelinePlugin;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginException;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.alrania.plugin.sdk.pipeline.PluginResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This is the plugin that adds OASIS Web Service Security header.
 * 
 * The headers that may be included are:
 *     wsse:Security with a wsse:UserNameToken and an optional wsu:Timestamp
 *     wsa:To
 *     wsa:Action
 * 
 */
public class OasisWebServiceSecurityPlugin extends PipelinePlugin {

	/**
	 * Assigned at the start of run, so every method that logs must be called after that point.
	 */
	private Logger logger;
		
	/**
	 * The option fields are filled by extractOptions at the start of each run, and the defaults of
	 * the optional ones are chosen there.
	 */
	private boolean includeTimestamp;
	/**
	 * Seconds, handed to WSSecTimestamp; for example, 300 puts Expires 300 seconds after Created.
	 */
	private int timeToLive;
	private boolean usePasswordDigest;
	private boolean includeNonce;
	private boolean includeCreated;
    private boolean useMilliSecondPrecision;
    private boolean wssMustUnderstand;
	/**
	 * When null, no wsa:To element is added; wsaAction works the same way for wsa:Action.
	 */
	private String wsaTo;
	private boolean wsaToMustUnderstand;
	private String wsaAction;
	private String user;
	private String password;
	
	/**
	 * Parsed by loadOriginalRequest, changed in place by the header steps, and serialized by
	 * writeNewRequest.
	 */
	private Document requestDoc;
	
	/**
	 * Shared by the timestamp and username token builders so that both use the same precision
	 * setting.
	 */
	private WSSConfig wsConfig;
	
	/**
	 * Delegates to the inherited no-argument run, which is expected to end up in the overridden
	 * run below.
	 */
	public static void main(String[] args) {
		new OasisWebServiceSecurityPlugin().run();
	}

	@Override
	public PluginResult run(final PipelinePluginInput input, final PipelinePluginOutput output, final PipelinePluginContext context)
			throws Exception {
		logger = getDefaultLogger(context);
    	logger.info("Starting the WSS UserNameTokenAppender");

		// Must come first, because the config, the header steps and the logging all read the
		// option fields.
		extractOptions(context);

		// Built after the options are read so the precision setting applies
    	wsConfig = createWsConfig();
		
		// Loads the request XML document into memory
		final InputFile inputFile = loadOriginalRequest(input);
		
		// Adds the header
		addSecurityHeader();

		// Adds Wsa Headers
		addAdditionalHeaders();

		// Overwrites the input file and passes that same file on as the output.
		writeOutput(inputFile, output);
		
	    return PluginResult.SUCCESS;
	}

	/**
	 * Uses only the first Header in the SOAP envelope's namespace, whatever prefix the request gives
	 * the envelope.
	 */
	private void addAdditionalHeaders() {
		final String headerTagName = "soapenv:Header";
		final String wsaNamespace = "http://www.w3.org/2005/08/addressing";

	    // Finds the Header
		final Element envelope = requestDoc.getDocumentElement();
		// Searches in the envelope's own namespace, so SOAP 1.1 and 1.2 envelopes both match no
		// matter which prefix they use.
		NodeList headerList = requestDoc.getElementsByTagNameNS(envelope.getNamespaceURI(), "Header");
		Node headerNode = null;
		if (headerList != null && headerList.getLength() > 0) {
			headerNode = headerList.item(0);
		}
		
		// Creates a Header if it didn't exist before
		if (headerNode == null) {
			headerNode = requestDoc.createElement(headerTagName);
		}
		
		// Adds the wsa:To
		if (wsaTo != null) {
			final Element wsaToNode = requestDoc.createElementNS(wsaNamespace, "wsa:To");
			// The attribute is always written, as "1" when wsaToMustUnderstand is true and "0"
			// otherwise.
			wsaToNode.setAttributeNS(envelope.getNamespaceURI(), "soapenv:mustUnderstand", wsaToMustUnderstand ? "1" : "0");
			wsaToNode.setTextContent(wsaTo);
			
			headerNode.appendChild(wsaToNode);
		}

		// Adds the wsa:Action
		if (wsaAction != null) {
			// Appended after wsa:To, so the two elements keep that order inside the header.
			final Element wsaActionNode = requestDoc.createElementNS(wsaNamespace, "wsa:Action");
			wsaActionNode.setTextContent(wsaAction);
			
			headerNode.appendChild(wsaActionNode);
		}
	}
	
	private InputFile loadOriginalRequest(final PipelinePluginInput input)
			throws Exception {
		// Only the first input file is used; any other input files are ignored and do not reach
		// the output.
		final Iterator<InputFile> inputFileIterator = input.getInputFiles().getFiles().iterator();
		if(inputFileIterator.hasNext()) {
			final InputFile inputFile = inputFileIterator.next();
			requestDoc = loadDocument(inputFile.getFile());
			return inputFile;
		}
		// Reached when the input has no files, which stops the run before any header is built.
		throw new PipelinePluginException("Invalid input. No input file was given.");
	}

	private Document loadDocument(final File file) throws ParserConfigurationException, IOException, SAXException {
		logger.info("Reading the original request from the file " + file);
	    final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	    // Namespace awareness is needed for getElementsByTagNameNS in addAdditionalHeaders and for
	    // the WSS4J builders to find the SOAP elements.
	    docFactory.setNamespaceAware(true);
	    // SOAP messages carry no DTD; refusing it keeps external entities out
	    docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

	    return docBuilder.parse(file);
	}

    private WSSConfig createWsConfig() {
        final WSSConfig wsConfig = WSSConfig.getNewInstance();
        // With this set to true, Created and Expires values carry milliseconds; with false, they
        // stop at whole seconds.
        wsConfig.setPrecisionInMilliSeconds(useMilliSecondPrecision);
        return wsConfig;
    }

	private void addSecurityHeader() {
		logger.info("Adding security header");
		
		// The Security element must exist before the token and timestamp can be built into it.
		final WSSecHeader header = createHeader();
		addWssUserNameToken(header);
		
		// Added after the username token, so within the Security header the timestamp follows the
		// token.
		if(includeTimestamp)
			addWssTimestamp(header);
	}
	
	private WSSecHeader createHeader() {
		WSSecHeader header = new WSSecHeader();
        // Sets the mustUnderstand flag on the Security header; this defaults to true when the
        // option is absent.
        header.setMustUnderstand(wssMustUnderstand);
		header.insertSecurityHeader(requestDoc);
		return header;
	}

	public void addWssTimestamp(final WSSecHeader header) {
		logger.info("Adding the Timestamp");

		WSSecTimestamp timestamp = new WSSecTimestamp();
        timestamp.setWsConfig(wsConfig);
		timestamp.setTimeToLive(timeToLive);
		timestamp.build(requestDoc, header);
	}
	
	public void addWssUserNameToken(final WSSecHeader header) {
		logger.info("Adding the UserNameToken");

		WSSecUsernameToken builder = new WSSecUsernameToken();
        builder.setWsConfig(wsConfig);

		// With PasswordDigest, the token profile sends Base64(SHA-1(nonce + created + password))
		// in place of the clear password, so the nonce and created options feed into that digest.
		String passwordType = usePasswordDigest ?
				  "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest"
		        : "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
		builder.setPasswordType(passwordType);
				
		builder.setUserInfo(user, password);
		
		// Both the nonce and the created time default to true when their options are absent.
		if(includeNonce)
			builder.addNonce();
		
		if(includeCreated)
			builder.addCreated();
		
		// Writes the configured token into the Security header that createHeader inserted into
		// requestDoc.
		builder.build(requestDoc, header);
	}

	private void writeOutput(final InputFile inputFile,
			final PipelinePluginOutput output) throws Exception {
		// Writes the new request into the input file
		writeNewRequest(inputFile.getFile());
		// The output entry is built from the input file, so it refers to the file that
		// writeNewRequest just rewrote.
		final OutputFile outputFile = OutputFileFactory.newOutputFile(inputFile);
		output.getOutputFiles().add(outputFile);
	}
	
	private void writeNewRequest(final File file) throws Exception {
		logger.info("Writing the modified request to the file " + file);
		FileOutputStream os = null;
		try {
			// Opening the stream truncates the original file, so the document must already be
			// fully parsed into memory at this point.
			os = new FileOutputStream(file);
	
			// Merges adjacent text nodes so that the serialized output contains no split text
			// runs.
			requestDoc.getDocumentElement().normalize();
			   
			DOMSource source = new DOMSource(requestDoc);
			StreamResult result = new StreamResult(new OutputStreamWriter(os, "utf-8"));

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			// Sets the indent width used when OutputKeys.INDENT is "yes"; the factory must support
			// this attribute or setAttribute throws.
			transformerFactory.setAttribute("indent-number", 4);
			Transformer transformer = transformerFactory.newTransformer();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			transformer.transform(source, result);
		} finally {
			close(os);
		}
	}

	private void extractOptions(final PipelinePluginContext context)
			throws PipelinePluginException {
		// Obtains the options
		final DataElements dataElements = context.getDataElements();
		// A required option that is absent makes getRequiredDataElementValue throw, which ends the
		// run before the file is read.
		includeTimestamp = getRequiredDataElementValue(dataElements, "WSS.IncludeTimestamp", DataType.BOOLEAN);
		timeToLive = getRequiredDataElementValue(dataElements, "WSS.TimeToLive", DataType.INTEGER);
		usePasswordDigest = getRequiredDataElementValue(dataElements, "WSS.UsePasswordDigest", DataType.BOOLEAN);
		includeNonce = getOptionalDataElementValue(dataElements, "WSS.IncludeNonce", DataType.BOOLEAN, true);
		includeCreated = getOptionalDataElementValue(dataElements, "WSS.IncludeCreated", DataType.BOOLEAN, true);
		useMilliSecondPrecision = getOptionalDataElementValue(dataElements, "WSS.UseMilliSecondPrecision", DataType.BOOLEAN, false);
		wssMustUnderstand = getOptionalDataElementValue(dataElements, "WSS.MustUnderstand", DataType.BOOLEAN, true);
		// A null default means the matching wsa element is left out unless the option is set.
		wsaTo = getOptionalDataElementValue(dataElements, "WSA.To", DataType.STRING, null);
		wsaToMustUnderstand = getOptionalDataElementValue(dataElements, "WSA.ToMustUnderstand", DataType.BOOLEAN, false);
		wsaAction = getOptionalDataElementValue(dataElements, "WSA.Action", DataType.STRING, null);
		user = getRequiredDataElementValue(dataElements, "WSS.User", DataType.STRING);
		// The password is kept only in memory; logInputOptions prints a fixed placeholder in its
		// place.
		password = getRequiredDataElementValue(dataElements, "WSS.Password", DataType.STRING);

        logInputOptions();
	}

    private void logInputOptions() {
        StringBuilder logMessage = new StringBuilder("Input options:\n");
        logMessage.append("User: ").append(user).append("\n");
        logMessage.append("Password: [not logged for security reasons]\n");
        logMessage.append("Include timestamp: ").append(includeTimestamp).append("\n");
        logMessage.append("Time to live (s): ").append(timeToLive).append("\n");
        logMessage.append("Use PasswordDigest: ").append(usePasswordDigest).append("\n");
        logMessage.append("Use MilliSecond Precision: ").append(useMilliSecondPrecision).append("\n");
        logMessage.append("WSS Must Understand: ").append(wssMustUnderstand).append("\n");
		logMessage.append("WSA To: ").append(wsaTo).append("\n");
		logMessage.append("WSA To Must Understand: ").append(wsaToMustUnderstand).append("\n");
		logMessage.append("WSA Action: ").append(wsaAction);

        logger.info(logMessage.toString());
    }

	private <T> T getRequiredDataElementValue(
			final DataElements dataElements, final String dataElementName,
			final DataType<T> type) throws PipelinePluginException {
		// Returns the element's value after getRequiredDataElement has made sure the element is
		// present.
		return getRequiredDataElement(dataElements, dataElementName, type)
				   .getValue();
	}

	private <T> DataElement<T> getRequiredDataElement(
			final DataElements dataElements, final String dataElementName,
			final DataType<T> type) throws PipelinePluginException {
		// A null result, returned when the name is not found for that type, becomes a
		// PipelinePluginException naming the missing option.
		final DataElement<T> dataElement = dataElements.get(dataElementName, type);
		if(dataElement == null) {
			throw new PipelinePluginException("Invalid input. The required data element " + dataElementName + " is missing");
		}
		return dataElement;
	}
	
	private <T> T getOptionalDataElementValue(
			final DataElements dataElements, final String dataElementName,
			final DataType<T> type, final  T defaultValue) {
		final DataElement<T> dataElement = dataElements.get(dataElementName, type);
		// Uses the default only when the element is absent; an element that is present is returned
		// as it is.
		return dataElement != null
				   ? dataElement.getValue()
				   : defaultValue;
	}

	/**
	 * Accepts null, so it can be called in a finally block even when the stream was never opened;
	 * a failure on close is printed and not rethrown.
	 */
	private static void close(final Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

}
