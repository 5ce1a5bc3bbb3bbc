/*
 * Holds one identity provider record: a token, a label, a domain token, an optional app URI, a
 * theme id, a notification setting, an fmVersion value and RSA public keys keyed by a slot-group
 * byte. A record is built either from JSON, where a base64 PKCS#1 key is wrapped into X.509
 * SubjectPublicKeyInfo DER and stored under group -1, or from an authenticated stream by read,
 * which consumes fields in the order write produces them. Equality, hashing and ordering all use
 * the token alone.
 */
package com.lanratec.eid.sdk.backend.assets;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Base64;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.security.CorruptedDataException;
import com.lanratec.eid.sdk.backend.security.SecUtils;
import com.lanratec.eid.sdk.backend.utils.Indexable;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.StringUtil;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indexable by its Token; compareTo casts its argument to IdentityProvider, so it throws
 * ClassCastException for any other type.
 */
public class IdentityProvider implements Indexable<Token>, Loggable, Comparable {
    private final Token token;
    private final String label;
    private final Token domainToken;
    /**
     * Maps slot-group id to key; a JSON-built instance has one entry under -1, while a stream-read
     * one has whatever groups were written, and a duplicate group replaces the earlier key.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Byte, RSAPublicKey> publicKeys = new HashMap<>();
    /**
     * Kept as an int; suppressNotifications() treats only the value 1 as true.
     */
    private final int suppressNotifications;
    private final Uri appUri;
    private final int themeId;
    private final double fmVersion;

    // Unused-bits prefix of the DER BIT STRING holding the key
    private static final byte[] unusedBitsPrefix = new byte[]{(byte) 0};

    // DER encoded AlgorithmIdentifier for rsaEncryption with NULL parameters
    private static final byte[] rsaAlgorithmIdentifier = new byte[]{48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0};

    /**
     * Both the token and the domain string are turned into bytes with StringUtil.asByte; appUri
     * starts null and suppressNotifications starts at 0. On a JSON, key-spec or IO error the stack
     * trace is printed and null is returned, so callers must check for null.
     */
    public static IdentityProvider fromJson(JSONObject jsonProvider, String domainToken) {
        try {
            byte[] token = StringUtil.asByte(jsonProvider.getString("token"));
            String label = jsonProvider.getString("name");
            byte[] decodedDomain = StringUtil.asByte(domainToken);
            int themeId = jsonProvider.getInt("theme");
            double fmVersion = jsonProvider.getDouble("fm_version");
            IdentityProvider res = new IdentityProvider(token, label, decodedDomain, null, themeId, 0, fmVersion);
            // Runs after construction because it fills this instance's key map.
            res.decodeKey(jsonProvider.getString("public_key"));
            return res;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads strictly in sequence, so any change here must be mirrored in write or later fields
     * will be misread.
     */
    public static IdentityProvider read(AuthenticatedInputStream in) throws IOException, CorruptedDataException {
        byte[] token = in.readBytes();
        String label = in.readString();
        byte[] domain = in.readBytes();
        String appUri = in.readString();
        int themeId = in.readInteger();
        // These two integers and the three booleans below are read and discarded; write fills them
        // with 0 and false.
        in.readInteger();
        in.readInteger();
        int suppressNotifications = in.readInteger();
        in.readBoolean();
        in.readBoolean();
        in.readBoolean();
        // fmVersion is stored as text; Double.toString in write produces a string that parseDouble
        // reads back to the same value.
        double fmVersion = Double.parseDouble(in.readString());
        try {
            IdentityProvider res = new IdentityProvider(token, label, domain, appUri, themeId, suppressNotifications, fmVersion);
            // A count followed by that many group/key entries, each read by readKeys.
            int publicKeyCount = in.readInteger();
            for (int i = 0; i < publicKeyCount; i++) {
                res.readKeys(in);
            }
            return res;
        } catch (IllegalArgumentException e) {
            // The raw token and domain arrays are wiped before the failure is rethrown as
            // CorruptedDataException.
            SecUtils.erase(token, domain);
            throw new CorruptedDataException(e);
        } catch (InvalidKeySpecException e) {
            SecUtils.erase(token, domain);
            throw new CorruptedDataException(e);
        }
    }

    /**
     * Each entry is a group byte followed by the X.509 encoding of the key, the same form that
     * getEncoded yields in write.
     */
    private void readKeys(AuthenticatedInputStream input) throws IOException, InvalidKeySpecException {
        byte keyGroup = input.readByte();
        byte[] keyBytes = input.readBytes();
        publicKeys.put(keyGroup, SecUtils.createPublicKeyFromX509Encoding(keyBytes));
    }

    public IdentityProvider(byte[] token, String label, byte[] domain, String appUri, int themeId, int suppressNotifications, double fmVersion) {
        this.token = new Token(token);
        this.label = label;
        this.domainToken = new Token(domain);
        // Null or empty becomes a null Uri; write stores a null Uri as "", so the value survives a
        // write/read round trip.
        this.appUri = (appUri == null || appUri.length() <= 0) ? null : Uri.parse(appUri);
        this.themeId = themeId;
        this.suppressNotifications = suppressNotifications;
        this.fmVersion = fmVersion;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    @Override
    public Token getToken() {
        return this.token;
    }

    public double getFmVersion() {
        return this.fmVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdentityProvider)) {
            return false;
        }
        IdentityProvider that = (IdentityProvider) obj;
        return getToken().equals(that.getToken());
    }

    @Override
    public int hashCode() {
        return getToken().hashCode();
    }

    /**
     * Returns null when no key is stored for the group; a JSON-built provider answers only for -1.
     */
    public RSAPublicKey getPublicSlotGroupKey(byte slotGroupId) {
        return this.publicKeys.get(slotGroupId);
    }

    public Uri getAppUri() {
        return this.appUri;
    }

    public int getThemeId() {
        return this.themeId;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    public void write(AuthenticatedOutputStream output) throws IOException {
        output.write(this.token.asBytes());
        output.write(this.label);
        output.write(this.domainToken.asBytes());
        output.write(this.appUri != null ? this.appUri.toString() : "");
        output.write(this.themeId);
        // The two slots that read passes over, the notification setting, three unused flags and
        // the firmware version, in read's order.
        output.write(0);
        output.write(0);
        output.write(this.suppressNotifications);
        output.write(false);
        output.write(false);
        output.write(false);
        output.write(Double.toString(this.fmVersion));
        // HashMap iteration order is unspecified, but each key travels with its group id.
        output.write(this.publicKeys.size());
        for (Byte keyGroup : this.publicKeys.keySet()) {
            output.write(new byte[]{keyGroup});
            output.write(this.publicKeys.get(keyGroup).getEncoded());
        }
    }

    /**
     * Base64.DEFAULT accepts line breaks in the input. If the RSA algorithm is unavailable the
     * trace is printed and no key is stored.
     */
    private void decodeKey(String key64) throws IOException, InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(key64, Base64.DEFAULT);
        try {
            publicKeys.put((byte) -1, decodePKCS1PublicKey(keyBytes));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(Object obj) {
        IdentityProvider other = (IdentityProvider) obj;
        return this.token.compareTo(other.getToken());
    }

    public boolean suppressNotifications() {
        return this.suppressNotifications == 1;
    }

    /**
     * KeyFactory's X509EncodedKeySpec expects a full SubjectPublicKeyInfo, so the bare PKCS#1 key
     * is wrapped first.
     */
    public static RSAPublicKey decodePKCS1PublicKey(byte[] pkcs1EncodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(createSubjectPublicKeyInfoEncoding(pkcs1EncodedPublicKey)));
    }

    /**
     * Example with a 270-byte PKCS#1 key: the BIT STRING value is 1+270=271 bytes, giving length
     * bytes 0x82 0x01 0x0F and 275 bytes in total; the outer SEQUENCE value is 15+275=290 bytes,
     * so the result is 1+3+290=294 bytes.
     */
    public static byte[] createSubjectPublicKeyInfoEncoding(byte[] pkcs1EncodedPublicKey) {
        byte[] bitString = encodeTlv(3, concat(unusedBitsPrefix, pkcs1EncodedPublicKey));
        return encodeTlv(48, concat(rsaAlgorithmIdentifier, bitString));
    }

    /**
     * Copies the arrays end to end in argument order; with no arguments it returns an empty array.
     */
    private static byte[] concat(byte[]... arrays) {
        int totalLength = 0;
        for (byte[] array : arrays) {
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Encodes a DER TLV: a single tag byte, the encoded length and the value.
     */
    private static byte[] encodeTlv(int tag, byte[] value) {
        // Tags 0 to 254 pass this check; the tag is stored as one byte.
        if (tag < 0 || tag >= 255) {
            throw new IllegalArgumentException("Currently only single byte tags supported");
        }
        // The value's length decides whether one, two or three length bytes follow the tag.
        byte[] tvLengthBytes = encodeLength(value.length);
        byte[] res = new byte[(1 + tvLengthBytes.length + value.length)];
        res[0] = (byte) tag;
        System.arraycopy(tvLengthBytes, 0, res, 1, tvLengthBytes.length);
        System.arraycopy(value, 0, res, 1 + tvLengthBytes.length, value.length);
        return res;
    }

    /**
     * Encodes a DER length: short form up to 127, otherwise long form with one or two length octets.
     */
    private static byte[] encodeLength(int size) {
        // Example: 100 gives 0x64; 200 gives 0x81 0xC8 (0x81 is -127, meaning one length byte
        // follows); 300 gives 0x82 0x01 0x2C.
        if (size <= 127) {
            return new byte[]{(byte) size};
        }
        if (size <= 255) {
            return new byte[]{-127, (byte) size};
        }
        if (size <= 65535) {
            return new byte[]{-126, (byte) (size >> 8), (byte) size};
        }
        // Values over 65535 bytes cannot be encoded, so a key whose wrapping would exceed that
        // makes createSubjectPublicKeyInfoEncoding throw.
        throw new IllegalArgumentException("size too large, only up to 64KiB length encoding supported: " + size);
    }
}
