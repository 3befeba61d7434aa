/*
 * Computes an HMAC-SHA256 signature inside a pipeline step and stores it as a lowercase hex string
 * data element. run first stores the context, because every helper reads or writes data elements
 * through that field. It then reads the required key and message, reads an optional text encoding,
 * signs the message and adds the result to the context.
 */
package org.alrania.plugin.pipeline.user.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.alrania.plugin.sdk.DataElement;
import org.alrania.plugin.sdk.DataElementFactory;
import org.alrania.plugin.sdk.DataType;
import org.alrania.plugin.sdk.pipeline.PipelinePlugin;
import org.alrania.plugin.sdk.pipeline.PipelinePluginContext;
import org.alrania.plugin.sdk.pipeline.PipelinePluginInput;
import org.alrania.plugin.sdk.pipeline.PipelinePluginOutput;
import org.alrania.plugin.sdk.pipeline.PluginResult;

public class HMACSHA256Generator extends PipelinePlugin {
	private PipelinePluginContext context;
	private String key;
	private String message;
	private String encoding;
	
	@Override
	public PluginResult run(PipelinePluginInput input, PipelinePluginOutput output, PipelinePluginContext context) throws Exception {
		this.context = context;
		
		readKeyAndMessage();
		readEncoding();
		
		String signature = generateSignature();
		
		addSignatureToOutput(signature);
		
		return PluginResult.SUCCESS;
	}
	
	private void readKeyAndMessage() throws Exception {
		key = readStringDataElement("Alrania.HMACSHA256.Key");
		message = readStringDataElement("Alrania.HMACSHA256.Message");
	}
	
	private String readStringDataElement(String id) throws Exception {
		DataElement dataElement = context.getDataElements().get(
				id,
				DataType.STRING);
		// A missing key or message ends the run with an exception, so no signature element is
		// added.
		if (dataElement == null) {
			throw new Exception("The data element \"" + id + "\" has not been set.");
		}
		return (String) dataElement.getValue();
	}
	
	private void readEncoding() {
		DataElement encodingDataElement = context.getDataElements().get(
				"Alrania.HMACSHA256.Encoding",
				DataType.STRING);
		
		// Falls back to US-ASCII when no encoding element is set.
		encoding = (encodingDataElement == null) ? "US-ASCII" : (String) encodingDataElement.getValue();
	}
	
	private String generateSignature() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		// The key and message are turned into bytes with the same charset, and an unknown charset
		// name throws here.
		mac.init(new SecretKeySpec(key.getBytes(encoding), "HmacSHA256"));
		byte[] rawHmac = mac.doFinal(message.getBytes(encoding)); 
		return toHexString(rawHmac);
	}
	
	private static String toHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length);
		for(byte byteValue : bytes) {
			// Masking with 0xff turns a signed byte into 0 to 255, so -1 prints as "ff". Each byte
			// gives two hex digits, so the 32-byte MAC becomes 64 characters.
			builder.append(String.format("%02x", byteValue & 0xff));
		}
		return builder.toString().toLowerCase();
	}
	
	private void addSignatureToOutput(String signature) throws Exception {
		// The signature is written to the context's data elements, not to the output parameter.
		DataElement dataElement = DataElementFactory.newDataElement("Alrania.HMACSHA256.Signature", DataType.STRING, signature);
		context.getDataElements().add(dataElement);
	}
	
	public static void main(String args[]) {
		new HMACSHA256Generator().run();
	}
}
