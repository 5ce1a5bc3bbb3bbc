/*
 * Serializes a sequence of asset requests into one ASCII XML string with a cardreqs root holding
 * one cardreq element per request. write points a pull serializer at an in-memory StringWriter,
 * opens the document, and passes each request to writeCardRequestElement. That method packs the
 * serializer and request into an argument array for writeCardRequest. write then closes the root
 * and document before reading the buffer. dispatch reaches the same writer with that array layout.
 */
package com.lanratec.eid.sdk.backend.assets;

import android.util.Xml;

import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Writer;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Class to serialize collections of card requests into strings in XML format.
 */
public class AssetRequestXmlWriter implements Loggable, Writer<AssetRequest> {

	@Override
	public String write(Iterable<AssetRequest> data) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		// The whole document stays in memory until toString is called.
		serializer.setOutput(writer);

		// Write document information
		serializer.startDocument("ASCII", true);
		serializer.startTag(null, "cardreqs");

		// Write each card request
		int serialized = 0;
		// Requests are written in iteration order; an empty iterable yields an empty cardreqs
		// root.
		for (AssetRequest request : data) {
			writeCardRequestElement(serializer, request);
            ++serialized;
		}

		// The closing tags are only written here, so these calls must come before reading the
		// buffer.
		serializer.endTag(null, "cardreqs");
		serializer.endDocument();

		BackendLogger.INSTANCE.i("Serialized " + serialized + " card requests");
		String xmlString = writer.toString();
		// The document holds payloads and biometric data, so only its size is logged
		BackendLogger.INSTANCE.i("xmlString length: %d", xmlString.length());
        return xmlString;
	}

	@Override
	public String getLogTag() {
        return getClass().getSimpleName();
	}

	private static void writeCardRequestElement(XmlSerializer serializer, AssetRequest request) throws IOException {
		writeCardRequest(new Object[]{serializer, request});
	}

	/**
	 * args[0] must be the XmlSerializer and args[1] the AssetRequest, or the casts throw; the
	 * result is always null.
	 */
	private static Object writeCardRequest(Object[] args) throws IOException {
		XmlSerializer serializer = (XmlSerializer) args[0];
		AssetRequest request = (AssetRequest) args[1];
		serializer.startTag(null, "cardreq");
		serializer.startTag(null, "uuid");
		serializer.text(request.getToken().asString());
		serializer.endTag(null, "uuid");
		serializer.startTag(null, "status");
		serializer.text(request.getStatus().toString());
		serializer.endTag(null, "status");
		serializer.startTag(null, "payload");
		serializer.text(request.getResponseAsString());
		serializer.endTag(null, "payload");
		// Only biometric_data is skipped when absent; every other child, including reject_reason,
		// is always written.
		if (request.getBiometricData() != null) {
			serializer.startTag(null, "biometric_data");
			serializer.text(request.getBiometricData());
			serializer.endTag(null, "biometric_data");
		}
		serializer.startTag(null, "reject_reason");
		serializer.text(request.getReasonAsString());
		serializer.endTag(null, "reject_reason");
		serializer.endTag(null, "cardreq");
        return null;
	}

	public static Object dispatch(Object[] args, int key1, int key2, int seed) throws IOException {
		// The switch has only a default branch, so any key and seed values lead to
		// writeCardRequest.
		switch (-495 * key1 + -495 * key2 + 992 * (~(~key1 | ~key2) | ~(~key1 | seed)) + -496 * (~(~key1 | ~key2) | ~(~key1 | seed) | ~(~seed | key1 | key2)) + 496 * (key2 | seed)) {
			default: {
				return AssetRequestXmlWriter.writeCardRequest(args);
			}
		}
	}
}
