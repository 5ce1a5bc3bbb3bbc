/*
 * Turns the server's XML card requests into AssetRequest objects with a pull parser. It tracks the
 * fields of the current cardreq and adds a request at that element's end tag, so the list keeps
 * document order.
 */
package com.lanratec.eid.sdk.backend.assets;

import android.util.Xml;

import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Reader;
import com.lanratec.eid.sdk.backend.utils.Token;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the server's card requests: {@code <cardreqs><cardreq><uuid/><action/><payload/></cardreq>...}
 * with the uuid and payload in hex, the shape AssetRequestXmlWriter answers in.
 */
public class AssetRequestXmlReader implements Loggable, Reader<AssetRequest> {

    @Override
    public List<AssetRequest> read(byte[] raw) throws ParseError {
        List<AssetRequest> requests = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(raw), "UTF-8");
            // Reset at each cardreq start so that one request's fields never carry into the next.
            // Because payload starts as a string, a request with no payload element is still
            // accepted.
            String uuid = null, action = null, payload = "";
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Tags are matched by name at any depth; other tags, such as cardreqs, are
                    // passed over.
                    switch (parser.getName()) {
                        case "cardreq":
                            uuid = null;
                            action = null;
                            payload = "";
                            break;
                        case "uuid":
                            uuid = parser.nextText().trim();
                            break;
                        case "action":
                            action = parser.nextText().trim();
                            break;
                        case "payload":
                            payload = parser.nextText().trim();
                            break;
                        default:
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && "cardreq".equals(parser.getName())) {
                    // A cardreq without a uuid or an action fails the whole document, and no
                    // requests are returned, including those parsed before it.
                    if (uuid == null || action == null) {
                        throw new ParseError("A card request needs a uuid and an action");
                    }
                    // valueOf needs the exact enum name, such as "SIGN_BATCH". Any other text
                    // throws IllegalArgumentException, which the catch below turns into a
                    // ParseError, as it does for one from the token or hex conversion.
                    requests.add(new AssetRequest(new Token(uuid), AssetRequest.Action.valueOf(action),
                            Conversions.toByteArray(payload)));
                }
            }
        } catch (XmlPullParserException | IOException | IllegalArgumentException e) {
            // Parser, I/O and argument errors all come out as the one checked ParseError, with the
            // original as its cause.
            throw new ParseError(e);
        }
        return requests;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
