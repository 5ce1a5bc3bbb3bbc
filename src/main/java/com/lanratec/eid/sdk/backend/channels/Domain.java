/*
 * Immutable record of one domain: token, label, address and RSA public key, built directly or from
 * a JSON object. As an Indexable its key is the token, so an IndexedMap finds it by that token.
 */
package com.lanratec.eid.sdk.backend.channels;

import android.util.Base64;

import com.lanratec.eid.sdk.backend.utils.Indexable;
import com.lanratec.eid.sdk.backend.utils.Token;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * A server the channels of its identity providers lead to: its address and the RSA key that new
 * channels send their keys under.
 */
public class Domain implements Indexable<Token> {

    private final Token token;
    private final String label;
    private final String address;
    private final PublicKey publicKey;

    public Domain(Token token, String label, String address, PublicKey publicKey) {
        this.token = token;
        this.label = label;
        this.address = address;
        this.publicKey = publicKey;
    }

    /** From {"token": 32 hex digits, "name", "address": the server's URL, "public_key": Base64 X.509}. */
    public static Domain fromJson(JSONObject json) throws JSONException, GeneralSecurityException {
        // The key is decoded first, so a key that is not X.509 RSA fails with a
        // GeneralSecurityException before the other fields are read, and bad Base64 makes
        // Base64.decode throw IllegalArgumentException.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(json.getString("public_key"), Base64.DEFAULT)));
        // A missing field throws JSONException.
        return new Domain(new Token(json.getString("token")), json.getString("name"), json.getString("address"), key);
    }

    @Override
    public Token getToken() {
        return token;
    }

    public String getLabel() {
        return label;
    }

    public String getAddress() {
        return address;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }
}
