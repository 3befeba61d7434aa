package org.alrania.plugin.pipeline.user.crypto;

import java.util.Base64;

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

/**
 * Pipeline user-defined component plugin that computes an HMAC-SHA1 signature using a given key and message and produces
 * the output as a hex string. The Key, Message, Encoding, Base64EncodedKey and Base64EncodedMessage are read from the
 * data elements Alrania.HMACSHA1.Key, Alrania.HMACSHA1.Message, Alrania.HMACSHA1.Encoding,
 * Alrania.HMACSHA1.Base64EncodedKey and Alrania.HMACSHA1.Base64EncodedMessage, respectively. The result is
 * available in Alrania.HMACSHA1.Signature.
 *
 */
public class HMACSHA1Generator extends PipelinePlugin {

	private PipelinePluginContext context;

	private String key; 
	private String message;
	private String encoding;
	private boolean base64EncodedKey = false;
	private boolean base64EncodedMessage = false;

	@Override
	public PluginResult run(PipelinePluginInput input, PipelinePluginOutput output, PipelinePluginContext context) throws Exception {

		// The helper methods read data elements through this field, so it must be set first.
		this.context = context;

		// Key and message are required and throw if unset, so a missing one stops the run before
		// anything is signed.
		readKeyAndMessage();
		// All four settings must be read before signing, because generateSignature uses encoding
		// and both flags.
		readEncoding();
		readBase64EncodedKey();
		readBase64EncodedMessage();

		String signature = generateSignature();
		addSignatureToOutput(signature);

		return PluginResult.SUCCESS;
	}

	private void readKeyAndMessage() throws Exception {
		key = readStringDataElement("Alrania.HMACSHA1.Key");
		message = readStringDataElement("Alrania.HMACSHA1.Message");
	}

	private String readStringDataElement(String name) throws Exception {
		DataElement d = context.getDataElements().get(name, DataType.STRING);
		if (d == null) {
			throw new Exception("The data element \"" + name + "\" has not been set.");
		}
		return (String) d.getValue();
	}

	private void readEncoding() {
		DataElement d = context.getDataElements().get("Alrania.HMACSHA1.Encoding", DataType.STRING);
		// if it hasn't been set fallback to use US-ASCII
		encoding = d == null ? "US-ASCII" : (String) d.getValue();
	}

	private void readBase64EncodedKey() throws Exception {
		DataElement d = context.getDataElements().get("Alrania.HMACSHA1.Base64EncodedKey", DataType.BOOLEAN);
		// don't change the default value (false) if it hasn't been set
		base64EncodedKey = d == null ? base64EncodedKey : (Boolean) d.getValue();
	}

	private void readBase64EncodedMessage() throws Exception {
		DataElement d = context.getDataElements().get("Alrania.HMACSHA1.Base64EncodedMessage", DataType.BOOLEAN);
		// don't change the default value (false) if it hasn't been set
		base64EncodedMessage = d == null ? base64EncodedMessage : (Boolean) d.getValue();
	}

	private String generateSignature() throws Exception {

		Mac mac = Mac.getInstance("HmacSHA1");

		if (base64EncodedKey) {
			// The Base64 text is turned into bytes with the same encoding as the plain key, so
			// that encoding must map the Base64 alphabet to ASCII bytes.
			byte[] decodedKey = Base64.getDecoder().decode(key.getBytes(encoding));
			SecretKeySpec k = new SecretKeySpec(decodedKey, "HmacSHA1");
			mac.init(k);
		}
		else {
			SecretKeySpec k = new SecretKeySpec(key.getBytes(encoding), "HmacSHA1");
			mac.init(k);
		}

		byte[] result;
		if (base64EncodedMessage) {
			// Decoding works as for the key; the key and message flags are independent of each
			// other.
			byte[] decodedMessage = Base64.getDecoder().decode(message.getBytes(encoding));
			result = mac.doFinal(decodedMessage);
		}
		else {
			result = mac.doFinal(message.getBytes(encoding));
		}

		// HMAC-SHA1 yields 20 bytes, so the signature is always 40 hex characters.
		return toHexString(result);
	}

	private static String toHexString(byte[] bytes) {
		StringBuilder hexString = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints as "ff",
			// not "ffffffff". Each byte gives exactly two hex digits.
			hexString.append(String.format("%02x", b & 0xff));
		}
		return hexString.toString().toLowerCase();
	}

	private void addSignatureToOutput(String signature) throws Exception {
		DataElement d = DataElementFactory.newDataElement("Alrania.HMACSHA1.Signature", DataType.STRING, signature);
		context.getDataElements().add(d);
	}

	public static void main(String[] args) {
		new HMACSHA1Generator().run();
	}

}
