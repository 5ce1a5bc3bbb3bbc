// Part of the server stand-in (IdentityServer): the requests it queues for an identity and the
// answers it takes, computed with the same algorithms as the SDK's AssetSecMod implementation.
package com.lanratec.eid.stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class IdentityRequests {

    static final int PIN_ATTEMPTS = 3;
    static final int PUK_ATTEMPTS = 5;

    private static final int DOWNLOAD = 2304, DOWNLOADED = 2305;
    private static final int UPLOAD = 2352, UPLOADED = 2353;
    private static final int SERVER_MESSAGE = 1;
    private static final int PUSH_SYNC = 2342, PUSHED = 2343;
    private static final int ACTIVATE = 2624, ACTIVATED = 2625, NOT_ACTIVATED = 2626;
    private static final int GET_IMAGE = 2880, IMAGE = 2881;
    private static final int CHANGE_PIN = 1024, RESET_PIN = 1056, RESET_ACK = 1025;
    private static final int LOGIN = 768, LOGIN_STARTED = 773, UNKNOWN_LOGIN = 774, ACK_ACK = 5, END_OF_TRANSMISSION = 153;
    private static final int REVOKE = 2400, REVOKED = 2401, DELETE = 2416, DELETED = 2417;
    private static final int LIST_DERIVED = 0x5000, DERIVED = 0x5001, CREATE_DERIVED = 0x5010, CREATED_DERIVED = 0x5011;
    private static final int DERIVED_SIGNATURE = 0x5020, SIGNATURE = 0x5021;
    private static final int ADD_DEVICE_KEY = 0x4100, DEVICE_KEY_ADDED = 0x4101, BIOMETRICS = 0x4000, BIOMETRICS_ADDED = 0x4001;

    /** A request waiting for the phone, with what the server keeps to check the answer. */
    static final class Request {
        final String uuid;
        final String action;
        final byte[] payload;
        final byte[] secret;
        final byte[] nonce;
        final byte[] iv;
        /** A RESET_PIN request answered with the PUK rather than the old PIN. */
        boolean byPuk;
        /** The request's image as served: IV | AES-CBC of the image; with its key. */
        byte[] image, imageKey;

        Request(String uuid, String action, byte[] payload, byte[] secret, byte[] nonce, byte[] iv) {
            this.uuid = uuid;
            this.action = action;
            this.payload = payload;
            this.secret = secret;
            this.nonce = nonce;
            this.iv = iv;
        }
    }

    private final PrivateKey privateKey;
    private final SecureRandom random;
    /** Where request images are served: this base, then the request's uuid. */
    String imageBase;

    IdentityRequests(PrivateKey privateKey, SecureRandom random) {
        this.privateKey = privateKey;
        this.random = random;
    }

    byte[] handle(IdentityServer.Identity identity, int command, byte[] payload) throws GeneralSecurityException {
        switch (command) {
            case DOWNLOAD:
                return IdentityServer.frame(DOWNLOADED, document(identity, payload).getBytes(StandardCharsets.US_ASCII));
            case PUSH_SYNC:
                // the token of the request pushed last, none when nothing waits
                return IdentityServer.frame(PUSHED, identity.pending.isEmpty() ? new byte[0]
                        : hexBytes(identity.pending.get(identity.pending.size() - 1).uuid));
            case ACTIVATE:
                identity.activated = find(identity, IdentityServer.hex(payload));
                return IdentityServer.frame(identity.activated != null ? ACTIVATED : NOT_ACTIVATED, new byte[0]);
            case CHANGE_PIN:
                // the RESET_PIN request of a change takes the old PIN
                queue(identity, "RESET_PIN");
                return IdentityServer.frame(RESET_ACK, new byte[0]);
            case RESET_PIN:
                // a reset with the PUK: UNLOCK for a locked identity
                queue(identity, identity.locked ? "UNLOCK" : "RESET_PIN_PUK");
                return IdentityServer.frame(RESET_ACK, new byte[0]);
            case LOGIN: {
                String login = new String(payload, StandardCharsets.US_ASCII);
                if (!identity.loginCodes.remove(login)) {
                    return IdentityServer.frame(UNKNOWN_LOGIN, new byte[0]);
                }
                queue(identity, "LOGIN");
                return IdentityServer.frame(LOGIN_STARTED, new byte[0]);
            }
            case ACK_ACK:
                return IdentityServer.frame(END_OF_TRANSMISSION, new byte[0]);
            case REVOKE:
                identity.revoked = true;
                identity.records.add("REVOKED");
                return IdentityServer.frame(REVOKED, new byte[0]);
            case DELETE:
                identity.records.add("DELETED");
                return IdentityServer.frame(DELETED, new byte[0]);
            case ADD_DEVICE_KEY:
                identity.biometricsKey = payload;
                return IdentityServer.frame(DEVICE_KEY_ADDED, new byte[0]);
            case BIOMETRICS:
                // biometrics are confirmed with the PIN
                queue(identity, "AUTHENTICATE");
                return IdentityServer.frame(BIOMETRICS_ADDED, new byte[0]);
            case LIST_DERIVED:
                return IdentityServer.frame(DERIVED, identity.derived.toString().getBytes(StandardCharsets.US_ASCII));
            case CREATE_DERIVED:
                return IdentityServer.frame(CREATED_DERIVED, derive(identity, new String(payload, StandardCharsets.US_ASCII))
                        .getBytes(StandardCharsets.US_ASCII));
            case DERIVED_SIGNATURE:
                return IdentityServer.frame(SIGNATURE, derivedSignature(identity, new String(payload, StandardCharsets.US_ASCII))
                        .getBytes(StandardCharsets.US_ASCII));
            case GET_IMAGE: {
                // where the activated request's image is, under which key and hash; nothing without one
                Request activated = identity.activated;
                if (activated == null || activated.image == null) {
                    return IdentityServer.frame(IMAGE, new byte[0]);
                }
                String spec = "{\"url\":\"" + imageBase + activated.uuid + "\",\"key\":\"" + IdentityServer.hex(activated.imageKey)
                        + "\",\"hash\":\"" + IdentityServer.hex(sha256(activated.image)) + "\"}";
                return IdentityServer.frame(IMAGE, spec.getBytes(StandardCharsets.US_ASCII));
            }
            case UPLOAD:
                return IdentityServer.frame(UPLOADED, answer(identity, new String(payload, StandardCharsets.US_ASCII))
                        .getBytes(StandardCharsets.US_ASCII));
            default:
                return IdentityServer.frame(SERVER_MESSAGE, new byte[0]);
        }
    }

    /** Queues a request with an image the phone shows, kept encrypted under a key of its own. */
    String queue(IdentityServer.Identity identity, String action, byte[] image) throws GeneralSecurityException {
        String uuid = queue(identity, action);
        Request request = find(identity, uuid);
        request.imageKey = random(16);
        byte[] iv = random(16);
        request.image = IdentityServer.concat(iv, aesCbc(Cipher.ENCRYPT_MODE, request.imageKey, iv, image));
        return uuid;
    }

    /** The encrypted image of a request, as served at its URL. */
    byte[] image(IdentityServer.Identity identity, String uuid) {
        Request request = find(identity, uuid);
        return request == null ? null : request.image;
    }

    /** Queues a request of the action for the identity; its uuid is returned in hex. */
    String queue(IdentityServer.Identity identity, String action) throws GeneralSecurityException {
        byte[] uuid = random(16);
        Request request;
        boolean byPuk = "RESET_PIN_PUK".equals(action);
        if (byPuk) {
            action = "RESET_PIN";
        }
        if ("LOGIN".equals(action)) {
            request = new Request(IdentityServer.hex(uuid), action, new byte[0], null, null, null);
        } else if ("BIND".equals(action)) {
            // slot group -1 | the server's 60-byte key block | exchange IV | signature of the 77 bytes
            byte[] signed = ByteBuffer.allocate(77).put((byte) -1).put(random(60)).put(random(16)).array();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(signed);
            request = new Request(IdentityServer.hex(uuid), action, IdentityServer.concat(signed, signature.sign()), null, null, null);
        } else if (!"UNLOCK".equals(action) && !"RESET_PIN".equals(action)) {
            // a use request: version 3 | length | salt (20) | TAR (16) | challenge, IV and 16 unused
            // bytes under the display key
            byte[] challenge = random(16);
            byte[] salt = random(20);
            byte[] tar = random(16);
            byte[] shown = ByteBuffer.allocate(64).put(challenge).put(random(32)).array();
            byte[] encrypted = aesCbc(Cipher.ENCRYPT_MODE, requestKey(identity, salt, (byte) 1), tar, shown);
            byte[] payload = ByteBuffer.allocate(124).putInt(3).putInt(116).put(salt).put(tar).put(encrypted).array();
            request = new Request(IdentityServer.hex(uuid), action, payload, challenge, salt, tar);
        } else {
            // version 3 | 4 reserved | nonce (20) | IV | the secret under the display key | 16 unused
            byte[] secret = random(16);
            byte[] nonce = random(20);
            byte[] iv = random(16);
            byte[] encrypted = aesCbc(Cipher.ENCRYPT_MODE, requestKey(identity, nonce, (byte) 1), iv, secret);
            byte[] payload = ByteBuffer.allocate(92).putInt(3).putInt(0).put(nonce).put(iv).put(encrypted).put(new byte[16]).array();
            request = new Request(IdentityServer.hex(uuid), action, payload, secret, nonce, iv);
            request.byPuk = byPuk;
        }
        identity.pending.add(request);
        return request.uuid;
    }

    /** The pending requests, or only the one whose uuid the filter payload names. */
    private String document(IdentityServer.Identity identity, byte[] filter) {
        String only = filter.length == 16 ? IdentityServer.hex(filter) : null;
        StringBuilder xml = new StringBuilder("<cardreqs>");
        for (Request request : identity.pending) {
            if (only == null || only.equals(request.uuid)) {
                xml.append("<cardreq><uuid>").append(request.uuid).append("</uuid><action>").append(request.action)
                        .append("</action><payload>").append(IdentityServer.hex(request.payload)).append("</payload></cardreq>");
            }
        }
        return xml.append("</cardreqs>").toString();
    }

    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The verdict on an uploaded answer: "OK", "REJECTED", "WRONG_PIN:n", "WRONG_PUK:n" or an error. */
    private String answer(IdentityServer.Identity identity, String xml) throws GeneralSecurityException {
        Request request = find(identity, element(xml, "uuid"));
        if (request == null) {
            return "UNKNOWN_REQUEST";
        }
        identity.pending.remove(request);
        String verdict;
        if (!"AP".equals(element(xml, "status"))) {
            verdict = "REJECTED";
        } else {
            byte[] response = hexBytes(element(xml, "payload"));
            switch (request.action) {
                case "BIND":
                    verdict = bind(identity, request, response);
                    break;
                case "LOGIN":
                    verdict = "OK";
                    break;
                case "UNLOCK":
                    verdict = unlock(identity, request, response, true);
                    break;
                case "RESET_PIN":
                    verdict = unlock(identity, request, response, request.byPuk);
                    break;
                default:
                    verdict = use(identity, request, response);
                    break;
            }
        }
        identity.records.add(request.action + " " + request.uuid + " " + verdict);
        return verdict;
    }

    /** The phone random under the provider key gives the master key; the AES part proves it. */
    private String bind(IdentityServer.Identity identity, Request request, byte[] response) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] phoneRandom = rsa.doFinal(response, 128, 256);
        byte[] keyBlock = Arrays.copyOfRange(request.payload, 1, 61);
        byte[] token = hexBytes(IdentityServer.PROVIDER_TOKEN);
        byte[] masterKey = sha256(phoneRandom, keyBlock, token);
        byte[] plain = aesCbc(Cipher.DECRYPT_MODE, masterKey, Arrays.copyOf(response, 16), Arrays.copyOfRange(response, 16, 128));
        if (!Arrays.equals(Arrays.copyOf(plain, 76), IdentityServer.concat(keyBlock, token))) {
            return "BAD_BIND";
        }
        identity.masterKey = masterKey;
        queue(identity, "UNLOCK");
        return "OK";
    }

    /**
     * The answer holds the secret, the PUK (or, changing the PIN, the old PIN) and the new PIN under
     * the entry key.
     */
    private String unlock(IdentityServer.Identity identity, Request request, byte[] response, boolean byPuk)
            throws GeneralSecurityException {
        byte[] encrypted = Arrays.copyOfRange(response, 8, 8 + 64);
        byte[] entryKey = requestKey(identity, request.nonce, (byte) 2);
        if (!Arrays.equals(Arrays.copyOfRange(response, 72, 88), ecb(entryKey, Arrays.copyOfRange(encrypted, 48, 64)))) {
            return "BAD_TAG";
        }
        byte[] plain = aesCbc(Cipher.DECRYPT_MODE, entryKey, request.iv, encrypted);
        if (!Arrays.equals(Arrays.copyOf(plain, 16), request.secret)) {
            return "BAD_SECRET";
        }
        if (!byPuk && !text(plain, 16).equals(identity.pin)) {
            identity.pinAttempts--;
            identity.locked = identity.pinAttempts == 0;
            return "WRONG_PIN:" + identity.pinAttempts;
        }
        if (byPuk && !identity.puk.equals(text(plain, 16))) {
            identity.pukAttempts--;
            return "WRONG_PUK:" + identity.pukAttempts;
        }
        identity.pin = text(plain, 32);
        identity.pinAttempts = PIN_ATTEMPTS;
        identity.active = true;
        identity.locked = false;
        return "OK";
    }

    /** The answer holds the challenge and the PIN under the entry key; the last wrong PIN locks. */
    private String use(IdentityServer.Identity identity, Request request, byte[] response) throws GeneralSecurityException {
        if (identity.locked || identity.revoked) {
            return identity.locked ? "LOCKED" : "REVOKED";
        }
        // an answer with a biometric signature is 160 bytes, one with the PIN 64
        int length = ByteBuffer.wrap(response, 4, 4).getInt() - 16;
        byte[] encrypted = Arrays.copyOfRange(response, 8, 8 + length);
        byte[] entryKey = requestKey(identity, request.nonce, (byte) 2);
        if (!Arrays.equals(Arrays.copyOfRange(response, 8 + length, 24 + length),
                ecb(entryKey, Arrays.copyOfRange(encrypted, length - 16, length)))) {
            return "BAD_TAG";
        }
        byte[] plain = aesCbc(Cipher.DECRYPT_MODE, entryKey, request.iv, encrypted);
        if (!Arrays.equals(Arrays.copyOf(plain, 16), request.secret)) {
            return "BAD_SECRET";
        }
        if (plain.length > 32) {
            // challenge | 16 × 0xFF | SHA-256 of the device key | its signature of the challenge
            if (identity.biometricsKey == null || !Arrays.equals(Arrays.copyOfRange(plain, 32, 64), sha256(identity.biometricsKey))) {
                return "UNKNOWN_KEY";
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(java.security.KeyFactory.getInstance("EC").generatePublic(
                    new java.security.spec.X509EncodedKeySpec(identity.biometricsKey)));
            signature.update(request.secret);
            return signature.verify(Arrays.copyOfRange(plain, 64, plain.length)) ? "OK" : "BAD_SIGNATURE";
        }
        if (!text(plain, 16).equals(identity.pin)) {
            identity.pinAttempts--;
            identity.locked = identity.pinAttempts == 0;
            return "WRONG_PIN:" + identity.pinAttempts;
        }
        identity.pinAttempts = PIN_ATTEMPTS;
        return "OK";
    }

    /** A new identity derived from this one, with a key pair of the type (EC or RSA) the server keeps. */
    private String derive(IdentityServer.Identity identity, String cryptoType) throws GeneralSecurityException {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance(cryptoType);
        generator.initialize("EC".equals(cryptoType) ? 256 : 2048);
        java.security.KeyPair pair = generator.generateKeyPair();
        String id = IdentityServer.hex(random(8));
        identity.derivedKeys.put(id, pair.getPrivate());
        String json = "{\"id\":\"" + id + "\",\"crypto_type\":\"" + cryptoType + "\",\"public_key\":\""
                + java.util.Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "\"}";
        identity.derived.add(json);
        return json;
    }

    /** The derived identity's signature of the identity's records so far. */
    private String derivedSignature(IdentityServer.Identity identity, String id) throws GeneralSecurityException {
        PrivateKey key = identity.derivedKeys.get(id);
        if (key == null) {
            return "{}";
        }
        Signature signature = Signature.getInstance("EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
        signature.initSign(key);
        signature.update(identity.records.toString().getBytes(StandardCharsets.UTF_8));
        return "{\"signature\":\"" + IdentityServer.hex(signature.sign()) + "\"}";
    }

    private static Request find(IdentityServer.Identity identity, String uuid) {
        for (Request pending : identity.pending) {
            if (pending.uuid.equals(uuid)) {
                return pending;
            }
        }
        return null;
    }

    /** A zero-padded 16-byte ASCII field. */
    private static String text(byte[] plain, int offset) {
        int end = offset;
        while (end < offset + 16 && plain[end] != 0) {
            end++;
        }
        return new String(plain, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /** The master key's ECB encryption of SHA-256(provider token | nonce | direction). */
    private static byte[] requestKey(IdentityServer.Identity identity, byte[] nonce, byte direction) throws GeneralSecurityException {
        return ecb(identity.masterKey, sha256(hexBytes(IdentityServer.PROVIDER_TOKEN), nonce, new byte[]{direction}));
    }

    private static byte[] ecb(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] aesCbc(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private byte[] random(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
