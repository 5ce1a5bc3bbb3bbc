// Stand-in for the identity provider's server, which can't be had here: a small HTTP server on a
// port of this machine that plays the server's side of the SDK's channel. It issues registration
// codes and PUKs for new identities, registers channels with them and answers protected messages
// with the keys and chain agreed at registration, computing every answer from what it receives and
// keeping its state while it runs. Start it with main(port) (see the README) or start(port) in a
// test; GET /identity issues a code and a PUK, GET /config gives the SDK configuration for it.
package com.lanratec.eid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class IdentityServer {

    /** The stand-in's RSA key (PKCS#8), the domain's and the identity provider's alike. */
    private static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC+Cx3rFdOXBf5/suCnOZSNRkNPdmDPgDogoCPDt84xjjIBvHtfKOEst75MhCOL9HmrqkGRxhrjCfNU9T2fB7t8aakCP3VLnzNikgYleSY6rTHhi6XRbpceNvhkX0P77VvPeF1WyutiJwwNyB+03Z+XGXkMBlmNlIDmtUGIBzz4ygas/7REulOGwlh1/+Xr4g0q0fR1lOpN3GqRd4oHuthvZutwuJM2BEMYvw84Rgf8VrzTMPHt0tBqZk2UTgxAHVhO16BuJPW66Hm8w31u3uDDcyjoKzOdGsTo5qY6kQLzmRpCYu7eCj1XSs66/xEhGXGspUoga4TMRnzaA0plIvqfAgMBAAECggEADkDHMNpyN0fVaCTPGu7QNWHcd0xpj/NBNZeZ4+Cx/J8T7do1ACFD9UnSlYQgWZH8WuOdOoTUTDLZQFK95fxIE3MMbR67rVaptyE8h/la5KVL5Tgtne3gmsnrCmjnfTC2ftjujZPdrRhzzvszZZBszhuBXv8a64Nq9EkKOsMdAr7PjIWHHYSef0Splj8wig410UdByzExp2ZKYjS8P55O05up7jzCBjzeRudnj2rT7t78ay6qMoFgauoDY9YBCZZ5APNqhHcM/p0u1eLwh4Vier5o1r/HOKwSZYRxFKA9igt/yThrw62dSu8GHypQX+eXMUf5sjpXafBi/HIjnX4AAQKBgQD9gVTl5XT9oy3jeuqXOXyHr9Wifz4iAViGDBbeFRemDJyb4MKMjjX9OagKssCNd7zEkMWjhdihUKvrlmtYWyYD9tVlujCDozAY0RTtBdF34rtKuqrCvWSuhXvwtR1vkM35xO2LRuHYtdSzxJK/xyo3etbq9lSF1zDFpLYzo1lOBQKBgQC/6ecd4VOLBRT+6aBJjHYx1yNTqwRHr0SiFBcV40Ecc+kbC/It1TJfAiCY/+WjLfMMZYIxWF/dddn4mpAdlRMxylyhyt+JTDCtmBbliD6ONFauaLg2mbTYI4+INzdL2afyvof2ddYCWic3jpEs0a+w5i7MzLZ+Zq21ijNrRrQjUwKBgQDEtKdQ4FSAPy9rVURU5Zl4m/r0ZTGsJ0kucpEH8GvyP9UBq0yqzeqcvDFlY8C/xQpnqEKDmWc3/SX53zUaUVfVOaHqlqfwbR70EsDfDmW0Ve2oleHMzDMkrJU4eQEHQeBiD+mW6gBzLNyIRV7tirh6Zkn/9fYuCIVix2VN+lFglQKBgEysH0jhx+XHrv60yfP4aRQ6doOr1HbrQAlc62g0NcQvTtcea7AB+DDbAbj+q3kJF4xBVcVvIEWzGtVmsuMOtu9ygJWnHq2UwfHozGUBjLR1lpfxgH9X41dixapPHQlxuNaTZnCB3XFtITPiAoAcegu7usDZnKNdVFMuFqLqSXe/AoGAXH1W5/OT6Uh4uJ2RDSNwUoBwu7mGLwdV3bC6E42ipw/YonMNGihW9zxeUBQP9kdR+XLCPYAwOpbINzmjXUU1N8FQJ5bJTC8xUdIwlgpjgXc8ED/1wLE6NChvYBXcqm4O1bdVFWgJemzTt5YAQEnl528HizGliy97UpGPl+zcM+Y=";

    static final String DOMAIN_TOKEN = "d0d0d0d0d0d0d0d0d0d0d0d0d0d0d0d0";
    static final String PROVIDER_TOKEN = "1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d1d";

    private static final int REGISTER = 3328, REGISTERED = 3329, UNKNOWN_CODE = 3332;
    private static final int CONFIRM = 3330, CONFIRMED = 3331;
    private static final int SERVER_MESSAGE = 1;
    private static final int IDENTIFY_PROVIDER = 0x13100, PROVIDER = 0x13101, NO_PROVIDER = 0x1310F;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final PrivateKey privateKey;
    private final byte[] publicKey;
    final Map<String, Identity> identities = new ConcurrentHashMap<>();
    private final Map<String, ChannelRecord> channels = new ConcurrentHashMap<>();
    private volatile boolean tamperNextAnswer;
    private final IdentityRequests requests;

    /** An identity the server issued, by its registration code. */
    static final class Identity {
        final String code;
        final String puk;
        ChannelRecord channel;
        /** The master key agreed at BIND. */
        byte[] masterKey;
        String pin;
        boolean active, locked, revoked;
        int pinAttempts = IdentityRequests.PIN_ATTEMPTS;
        int pukAttempts = IdentityRequests.PUK_ATTEMPTS;
        /** The requests waiting for the phone, oldest first. */
        final java.util.List<IdentityRequests.Request> pending = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** Every request the phone answered, with the verdict, oldest first. */
        final java.util.List<String> records = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** The identities derived from this one, as JSON, and their private keys by id. */
        final java.util.List<String> derived = new java.util.concurrent.CopyOnWriteArrayList<>();
        final Map<String, PrivateKey> derivedKeys = new ConcurrentHashMap<>();
        /** The request the phone activated last. */
        IdentityRequests.Request activated;
        /** The X.509 public key that biometrics unlock on the phone. */
        byte[] biometricsKey;
        /** The login codes issued for the identity and not yet used. */
        final java.util.Set<String> loginCodes = ConcurrentHashMap.newKeySet();

        Identity(String code, String puk) {
            this.code = code;
            this.puk = puk;
        }
    }

    /** A channel's keys and the hash that chains its messages. */
    static final class ChannelRecord {
        final byte[] uuid;
        final byte[] channelKey;
        final byte[] macKey;
        final Identity identity;
        byte[] chainHash;
        boolean registered;

        ChannelRecord(byte[] uuid, byte[] channelKey, byte[] macKey, Identity identity) {
            this.uuid = uuid;
            this.channelKey = channelKey;
            this.macKey = macKey;
            this.identity = identity;
        }
    }

    private IdentityServer(int port) throws IOException, GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        publicKey = factory.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())).getEncoded();
        requests = new IdentityRequests(privateKey, random);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/channel", exchange -> answer(exchange, () -> channel(read(exchange))));
        http.createContext("/identity", exchange -> answer(exchange, () -> issueIdentity().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/image/", exchange -> answer(exchange, () -> {
            String uuid = exchange.getRequestURI().getPath().substring("/image/".length());
            for (Identity identity : identities.values()) {
                byte[] image = requests.image(identity, uuid);
                if (image != null) {
                    return image;
                }
            }
            throw new IllegalArgumentException("No image " + uuid);
        }));
        http.createContext("/request", exchange -> answer(exchange, () -> queueRequest(query(exchange, "code"),
                query(exchange, "action")).getBytes(StandardCharsets.UTF_8)));
        http.createContext("/records", exchange -> answer(exchange, () -> String.join("\n",
                identities.get(query(exchange, "code")).records).getBytes(StandardCharsets.UTF_8)));
        http.createContext("/login", exchange -> answer(exchange, () -> issueLoginCode(query(exchange, "code"))
                .getBytes(StandardCharsets.UTF_8)));
        http.createContext("/revoke", exchange -> answer(exchange, () -> {
            revokeIdentity(query(exchange, "code"));
            return new byte[0];
        }));
        http.createContext("/pushes", exchange -> answer(exchange, () -> pushes(query(exchange, "code"))
                .getBytes(StandardCharsets.UTF_8)));
        http.createContext("/config", exchange -> answer(exchange, () -> configJson().getBytes(StandardCharsets.UTF_8)));
        http.start();
        requests.imageBase = "http://localhost:" + port() + "/image/";
    }

    /** Starts a server on the port; 0 picks a free one. */
    public static IdentityServer start(int port) throws IOException, GeneralSecurityException {
        return new IdentityServer(port);
    }

    public static void main(String[] args) throws Exception {
        IdentityServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Identity server stand-in on http://localhost:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The SDK configuration for this server: its domain and its identity provider. */
    public String configJson() {
        String x509 = Base64.getEncoder().encodeToString(publicKey);
        // For a 2048-bit key, the PKCS#1 key follows the 24 bytes of the SubjectPublicKeyInfo header.
        String pkcs1 = Base64.getEncoder().encodeToString(Arrays.copyOfRange(publicKey, 24, publicKey.length));
        return "{\"domains\":[{\"token\":\"" + DOMAIN_TOKEN + "\",\"name\":\"Stand-in domain\",\"address\":\"http://localhost:"
                + port() + "/channel\",\"public_key\":\"" + x509 + "\"}],"
                + "\"identity_providers\":[{\"token\":\"" + PROVIDER_TOKEN + "\",\"name\":\"Stand-in provider\",\"theme\":1,"
                + "\"fm_version\":2.0,\"public_key\":\"" + pkcs1 + "\",\"domain\":\"" + DOMAIN_TOKEN + "\"}],"
                + "\"minimum_fm_version\":1.0}";
    }

    /** A new identity: {"code": its 13-digit registration code, "puk": its 8-digit PUK}. */
    public String issueIdentity() {
        Identity identity = new Identity(digits(13), digits(8));
        identities.put(identity.code, identity);
        return "{\"code\":\"" + identity.code + "\",\"puk\":\"" + identity.puk + "\"}";
    }

    /** Queues a request of the action (AUTHENTICATE, SIGN, …) for the identity; its uuid in hex. */
    public String queueRequest(String code, String action) throws GeneralSecurityException {
        return requests.queue(identities.get(code), action);
    }

    /** Revokes the identity at the server, as its provider would; the phone learns it by a push. */
    public void revokeIdentity(String code) {
        identities.get(code).revoked = true;
    }

    /** A 9-digit login code for the identity, as a service provider shows it. */
    public String issueLoginCode(String code) {
        String login = digits(9);
        identities.get(code).loginCodes.add(login);
        return login;
    }

    /**
     * The pushes the server would send for the identity, one a line: its waiting requests
     * ("msg=Request asset=… id=…") and its revocation ("msg=Revoke asset=…").
     */
    public String pushes(String code) {
        Identity identity = identities.get(code);
        StringBuilder pushes = new StringBuilder();
        String asset = identity.channel == null ? "" : hex(identity.channel.uuid);
        for (IdentityRequests.Request request : identity.pending) {
            pushes.append("msg=Request asset=").append(asset).append(" id=").append(request.uuid).append('\n');
        }
        if (identity.revoked) {
            pushes.append("msg=Revoke asset=").append(asset).append('\n');
        }
        return pushes.toString();
    }

    /** Queues a request with an image (PNG) that the phone shows with it; its uuid in hex. */
    public String queueRequest(String code, String action, byte[] image) throws GeneralSecurityException {
        return requests.queue(identities.get(code), action, image);
    }

    /** What the phone answered to the identity's requests, one "ACTION uuid verdict" each. */
    public java.util.List<String> records(String code) {
        return identities.get(code).records;
    }

    private static String query(HttpExchange exchange, String name) {
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Changes one byte of the next protected answer, as an attacker on the way would. */
    public void tamperNextAnswer() {
        tamperNextAnswer = true;
    }

    private String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    /** A message starts with the channel's uuid: zeros before registration, when it is not protected. */
    private byte[] channel(byte[] body) throws GeneralSecurityException {
        byte[] uuid = Arrays.copyOf(body, 16);
        byte[] rest = Arrays.copyOfRange(body, 16, body.length);
        if (Arrays.equals(uuid, new byte[16])) {
            ByteBuffer message = ByteBuffer.wrap(rest);
            int command = message.getInt();
            if (command == IDENTIFY_PROVIDER) {
                return provider(new String(rest, 4, rest.length - 4, StandardCharsets.US_ASCII));
            }
            return command == REGISTER ? register(rest) : frame(SERVER_MESSAGE, new byte[0]);
        }
        ChannelRecord channel = channels.get(hex(uuid));
        if (channel == null) {
            throw new IllegalStateException("Unknown channel");
        }
        synchronized (channel) {
            byte[] sealed = Arrays.copyOf(rest, rest.length - 32);
            byte[] requestMac = Arrays.copyOfRange(rest, sealed.length, rest.length);
            if (!MessageDigest.isEqual(hmac(channel.macKey, channel.chainHash, sealed), requestMac)) {
                throw new SecurityException("MAC of the request does not match");
            }
            ByteBuffer message = ByteBuffer.wrap(aes(Cipher.DECRYPT_MODE, channel.channelKey, sealed));
            int command = message.getInt();
            byte[] payload = new byte[message.remaining()];
            message.get(payload);
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            byte[] answer = concat(iv, aes(Cipher.ENCRYPT_MODE, channel.channelKey, concat(iv, handle(channel, command, payload))));
            byte[] answerMac = hmac(channel.macKey, requestMac, answer);
            channel.chainHash = MessageDigest.getInstance("SHA-256").digest(concat(requestMac, answerMac));
            if (tamperNextAnswer) {
                tamperNextAnswer = false;
                answer[answer.length - 1] ^= 1;
            }
            return concat(answer, answerMac);
        }
    }

    /** The provider of a login code, as the ASCII of its token; unknown codes have none. */
    private byte[] provider(String loginCode) {
        for (Identity identity : identities.values()) {
            if (identity.loginCodes.contains(loginCode)) {
                return frame(PROVIDER, PROVIDER_TOKEN.getBytes(StandardCharsets.US_ASCII));
            }
        }
        return frame(NO_PROVIDER, new byte[0]);
    }

    /** The channel key, MAC key and registration code under the domain key, answered with a new uuid. */
    private byte[] register(byte[] message) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT));
        byte[] plain = cipher.doFinal(message, 4, message.length - 4);
        String code = new String(plain, 64, plain.length - 64, StandardCharsets.US_ASCII);
        Identity identity = identities.get(code);
        if (identity == null || identity.channel != null) {
            return frame(UNKNOWN_CODE, new byte[0]);
        }
        byte[] uuid = new byte[16];
        byte[] serverRandom = new byte[32];
        random.nextBytes(uuid);
        random.nextBytes(serverRandom);
        ChannelRecord channel = new ChannelRecord(uuid, Arrays.copyOf(plain, 32), Arrays.copyOfRange(plain, 32, 64), identity);
        channel.chainHash = MessageDigest.getInstance("SHA-256").digest(concat(uuid, serverRandom));
        identity.channel = channel;
        channels.put(hex(uuid), channel);
        byte[] signed = concat(uuid, serverRandom);
        return frame(REGISTERED, concat(signed, hmac(channel.macKey, signed, code.getBytes(StandardCharsets.US_ASCII))));
    }

    /** The answer to a command on a channel. */
    private byte[] handle(ChannelRecord channel, int command, byte[] payload) throws GeneralSecurityException {
        if (command == CONFIRM) {
            channel.registered = true;
            requests.queue(channel.identity, "BIND");
            return frame(CONFIRMED, new byte[0]);
        }
        return requests.handle(channel.identity, command, payload);
    }

    /** The answer as ApplicationMessage.fromBytes reads it: payload length, command, payload. */
    static byte[] frame(int command, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(payload.length).putInt(command).put(payload).array();
    }

    private static byte[] hmac(byte[] key, byte[] first, byte[] second) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(first);
        return mac.doFinal(second);
    }

    /** AES-CBC with the IV in front: decrypting takes IV | ciphertext, encrypting IV | plaintext. */
    private static byte[] aes(int mode, byte[] key, byte[] ivAndData) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivAndData, 0, 16));
        return cipher.doFinal(ivAndData, 16, ivAndData.length - 16);
    }

    static byte[] concat(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private interface Answer {
        byte[] compute() throws Exception;
    }

    /** 200 with the computed answer; 403 when a check fails, 400 for anything else. */
    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = answer.compute();
        } catch (SecurityException e) {
            status = 403;
            body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
        }
        return body.toByteArray();
    }
}
