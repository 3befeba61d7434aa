/*
 * Computes an HMAC-SHA256 signature inside a pipeline run: run stores the context, reads the key
 * and message string elements, then the optional encoding and Base64 flags, and adds the lowercase
 * hex digest back to the context as a string element. The reading and output helpers all go
 * through the context field, so they only work after run has assigned it. A missing key or message
 * aborts the run with an exception, while missing optional elements fall back to US-ASCII and to
 * no Base64 decoding.
 */
package org.alrania.plugin.pipeline.user.crypto;

import java.nio.charset.StandardCharsets;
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
 * This plugin calculates the cryptographic hash HMACSHA256 of the message and key elements. It will
 * return the signature in the element Alrania.HMACSHA256.Signature as hexadecimal notation.
 */
public class HMACSHA256Generator extends PipelinePlugin {

    private PipelinePluginContext context;
    private String key;
    private String message;
    private String encoding;
    /**
     * Stays false unless the boolean element is present, because the read method keeps the current
     * value when the lookup returns null.
     */
    private boolean base64EncodedKey = false;
    private boolean base64EncodedMessage = false;

    @Override
    public PluginResult run(final PipelinePluginInput input,
                            final PipelinePluginOutput output,
                            final PipelinePluginContext context) throws Exception {
        this.context = context;
        readKeyAndMessage();
        readEncoding();
        readBase64EncodedKey();
        readBase64EncodedMessage();
        // All four reads must finish first, since signing uses the key, message, encoding and both
        // flags.
        addSignatureToOutput(generateSignature());
        return PluginResult.SUCCESS;
    }

    private void readKeyAndMessage() throws Exception {
        this.key = readStringDataElement("Alrania.HMACSHA256.Key");
        this.message = readStringDataElement("Alrania.HMACSHA256.Message");
    }

    private String readStringDataElement(String name) throws Exception {
        DataElement dataElement = context.getDataElements().get(name, DataType.STRING);
        // A null lookup counts as the element not being set and fails the whole run.
        if (dataElement == null) {
            throw new Exception("The data element \"" + name + "\" has not been set.");
        }
        return (String) dataElement.getValue();
    }

    private void readBase64EncodedKey() throws Exception {
        DataElement dataElement = context.getDataElements().get("Alrania.HMACSHA256.Base64EncodedKey", DataType.BOOLEAN);
        base64EncodedKey = dataElement == null ? base64EncodedKey : (boolean) dataElement.getValue();
    }

    private void readBase64EncodedMessage() throws Exception {
        DataElement dataElement = context.getDataElements().get("Alrania.HMACSHA256.Base64EncodedMessage", DataType.BOOLEAN);
        base64EncodedMessage = dataElement == null ? base64EncodedMessage : (boolean) dataElement.getValue();
    }

    private void readEncoding() {
        DataElement dataElement = context.getDataElements().get("Alrania.HMACSHA256.Encoding", DataType.STRING);
        // Any charset name given here is later passed to getBytes, so an unknown name throws there
        // rather than here.
        encoding = dataElement == null ? StandardCharsets.US_ASCII.name() : (String) dataElement.getValue();
    }

    private String generateSignature() throws Exception {
        Mac hmacsha256 = Mac.getInstance("HmacSHA256");
        if (base64EncodedKey) {
            // The Base64 text is first turned into bytes with the configured encoding and then
            // decoded; malformed Base64 makes the decoder throw IllegalArgumentException.
            byte[] decodedKeyBytes = Base64.getDecoder().decode(key.getBytes(encoding));
            hmacsha256.init(new SecretKeySpec(decodedKeyBytes, "HmacSHA256"));
        } else {
            // SecretKeySpec rejects an empty byte array, so an empty key string fails here.
            hmacsha256.init(new SecretKeySpec(key.getBytes(encoding), "HmacSHA256"));
        }
        byte[] hmacsha256Bytes = null;
        if (base64EncodedMessage) {
            byte[] decodedMessageBytes = Base64.getDecoder().decode(message.getBytes(encoding));
            hmacsha256Bytes = hmacsha256.doFinal(decodedMessageBytes);
        } else {
            hmacsha256Bytes = hmacsha256.doFinal(message.getBytes(encoding));
        }
        return toHexString(hmacsha256Bytes);
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder(bytes.length);
        for (byte aByte : bytes) {
            // Masking with 0xFF makes a negative byte positive, so -1 becomes 255 and prints "ff",
            // and %02x pads 10 to "0a"; a 32-byte digest yields 64 characters.
            hexString.append(String.format("%02x", 0xFF & aByte));
        }
        return hexString.toString().toLowerCase();
    }

    private void addSignatureToOutput(final String signature) throws Exception {
        DataElement dataElement = DataElementFactory.newDataElement("Alrania.HMACSHA256.Signature", DataType.STRING, signature);
        context.getDataElements().add(dataElement);
    }

    public static void main(final String[] args) {
        new HMACSHA256Generator().run();
    }
}
