/*
 * Gates app use on a short-lived license token bound to a device key kept in Android Keystore. The
 * constructor reads an asset JSON config that says whether licensing is required, the server base
 * URL and a pinned server public key. exchange posts JSON to one of four fixed server paths,
 * identity supplies the device public key and its SHA-256 hex id, and sign answers a server
 * challenge with that key. accept verifies an ES256 token against the pinned key and, if its
 * claims match this device, sets a monotonic-clock deadline that valid and requireActive check
 * until it passes or clear resets it.
 */
package com.solnera.tv;

import android.content.Context;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class DeviceLicense {
    /**
     * Changing this alias makes store generate a new key pair, which gives a new deviceId, so
     * tokens issued for the old id stop matching.
     */
    private static final String ALIAS = "AugustaTV.LicenseDevice.v1";
    private final Context context;
    private final String endpoint;
    private final String pinnedKey;
    private final boolean required;
    /**
     * Milliseconds on the elapsed-realtime clock; volatile so a deadline set by accept on one
     * thread is seen by valid on another; it stays 0 until a token is accepted.
     */
    private volatile long deadline;

    DeviceLicense(Context context) throws Exception {
        this.context = context;
        JSONObject configuration;
        try (InputStream input = context.getAssets().open("license-config.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The asset is capped at 16384 bytes; the IOException fires as soon as the running
                // total would pass that limit.
                if (output.size() + read > 16384) throw new IOException();
                output.write(buffer, 0, read);
            }
            configuration = new JSONObject(output.toString("UTF-8"));
        }
        required = configuration.getBoolean("required");
        // Trailing slashes are stripped so exchange can append paths that start with a slash; a
        // base ending in two slashes loses both.
        endpoint = configuration.getString("serverUrl").replaceAll("/+$", "");
        pinnedKey = configuration.getString("publicKeySpki");
        // When licensing is not required the URL scheme and key are not checked, though getString
        // still needs both keys to be present.
        if (required && (!endpoint.startsWith("https://") || pinnedKey.isEmpty()))
            throw new GeneralSecurityException("Configuración de licencia incompleta.");
    }

    /**
     * Re-reads the config on each call, without the size cap; a missing paymentUrl yields an empty
     * string and so the IOException.
     */
    String paymentUrl() throws Exception {
        try (InputStream input = context.getAssets().open("license-config.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            String link = new JSONObject(output.toString("UTF-8")).optString("paymentUrl", "");
            if (!link.startsWith("https://")) throw new IOException("Enlace de pago pendiente de configurar.");
            return link;
        }
    }

    boolean valid() {
        // elapsedRealtime cannot be changed by the user, so moving the wall clock does not extend
        // a deadline.
        return !required || SystemClock.elapsedRealtime() < deadline;
    }

    void requireActive() {
        if (!valid()) throw new SecurityException("Activa la licencia de Augusta TV o restablece la conexión.");
    }

    void clear() {
        // With deadline 0, valid is false whenever licensing is required, until accept sets a new
        // deadline.
        deadline = 0;
    }

    /**
     * Synchronized so concurrent first calls on this instance do not both see the alias missing
     * and generate two pairs.
     */
    private synchronized KeyStore store() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // A P-256 pair with a SHA-256 digest, matching the SHA256withECDSA algorithm used by
            // sign.
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        }
        return keyStore;
    }

    JSONObject identity() throws Exception {
        byte[] key = store().getCertificate(ALIAS).getPublicKey().getEncoded();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
        StringBuilder deviceId = new StringBuilder();
        // The 32 digest bytes become 64 lowercase hex characters; for example byte -1 prints as
        // ff.
        for (byte value : digest) deviceId.append(String.format("%02x", value & 255));
        JSONObject result = new JSONObject();
        result.put("publicKey", Base64.encodeToString(key, Base64.NO_WRAP));
        result.put("deviceId", deviceId.toString());
        return result;
    }

    String sign(String challenge) throws Exception {
        // Null, oversized or unprefixed challenges are rejected before the private key is touched.
        if (challenge == null || challenge.length() > 2048 || !challenge.startsWith("AUGUSTA-TV-LICENSE-V1\n"))
            throw new GeneralSecurityException("Comprobación no válida.");
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) store().getKey(ALIAS, null));
        signature.update(challenge.getBytes(StandardCharsets.UTF_8));
        // The Keystore signer returns a DER SEQUENCE holding INTEGER r and INTEGER s.
        byte[] sequence = signature.sign();
        // Unpack the DER sequence into the fixed 64-byte r||s form
        if (sequence.length < 8 || sequence[0] != 0x30 || sequence[2] != 2) throw new GeneralSecurityException();
        // r's tag is at index 2 and its length at 3, so its bytes start at 4; single-byte lengths
        // suffice because a P-256 DER signature is at most 72 bytes.
        int offset = 4;
        int rLength = sequence[3] & 255;
        // The s tag must follow r: with rLength 33 the tag sits at 37, the s length at 38 and the
        // s bytes from 39.
        if (offset + rLength + 2 > sequence.length || sequence[offset + rLength] != 2) throw new GeneralSecurityException();
        int sOffset = offset + rLength + 2;
        int sLength = sequence[sOffset - 1] & 255;
        byte[] output = new byte[64];
        // Each integer is right-aligned in its 32-byte half, and the zero-filled array supplies
        // the left padding.
        copyInteger(sequence, offset, rLength, output, 0);
        copyInteger(sequence, sOffset, sLength, output, 32);
        // URL-safe Base64 without padding, the form JWS uses for ES256 signatures.
        return Base64.encodeToString(output, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private void copyInteger(byte[] source, int sourceOffset, int length, byte[] target, int targetOffset) throws Exception {
        if (sourceOffset + length > source.length) throw new GeneralSecurityException();
        // Drops the DER sign byte: a 33-byte r with a leading 0 becomes 32 bytes; a 31-byte value
        // is copied from target offset 1.
        while (length > 32 && source[sourceOffset] == 0) {
            sourceOffset++;
            length--;
        }
        if (length > 32) throw new GeneralSecurityException();
        System.arraycopy(source, sourceOffset, target, targetOffset + 32 - length, length);
    }

    // Rebuilds a DER-encoded ECDSA signature from the raw 64-byte r||s form
    private byte[] der(byte[] rawSignature) throws Exception {
        // This converts a JWT signature back into the DER form that Java's Signature.verify
        // expects.
        if (rawSignature.length != 64) throw new GeneralSecurityException();
        ByteArrayOutputStream integers = new ByteArrayOutputStream();
        for (int half : new int[]{0, 32}) {
            int start = half;
            while (start < half + 31 && rawSignature[start] == 0) start++;
            int length = half + 32 - start;
            // DER integers are signed, so a value whose top bit is set needs a 0x00 prefix; 32
            // bytes starting 0x80 encode with length 33.
            boolean pad = (rawSignature[start] & 128) != 0;
            integers.write(2);
            integers.write(length + (pad ? 1 : 0));
            if (pad) integers.write(0);
            integers.write(rawSignature, start, length);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0x30);
        // One length byte is enough: each integer takes at most 35 bytes, so the total is at most
        // 70.
        output.write(integers.size());
        integers.writeTo(output);
        return output.toByteArray();
    }

    void accept(String token) throws Exception {
        // When licensing is off, any token is ignored and the deadline is left unchanged.
        if (!required) return;
        String[] parts = token.split("\\.");
        if (parts.length != 3) throw new GeneralSecurityException();
        JSONObject header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8));
        // Only an ES256 JWT header is accepted, so a token naming another algorithm fails before
        // any verification.
        if (!"ES256".equals(header.optString("alg")) || !"JWT".equals(header.optString("typ"))) throw new GeneralSecurityException();
        byte[] pinned = Base64.decode(pinnedKey, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pinned));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        // The signed input is the header and payload segments exactly as received, joined by a
        // dot.
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        byte[] raw = Base64.decode(parts[2], Base64.URL_SAFE);
        if (!signature.verify(der(raw))) throw new GeneralSecurityException();
        JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        // The claims must match the issuer, audience, platform and this device's id; exp must be
        // in the future, iat at most 60 seconds ahead, and the lifetime positive and at most 600
        // seconds.
        long now = System.currentTimeMillis() / 1000;
        long issued = claims.getLong("iat");
        long expires = claims.getLong("exp");
        if (!"augusta-tv-license".equals(claims.optString("iss")) || !"augusta-tv".equals(claims.optString("aud"))
                || !claims.optString("deviceId").equals(identity().getString("deviceId"))
                || !"android".equals(claims.optString("platform")) || expires <= now
                || issued > now + 60 || expires <= issued || expires - issued > 600)
            throw new GeneralSecurityException();
        // Example: iat 1000, exp 1600, now 1100 gives 500 seconds; if the wall clock lags at 950,
        // min caps the result at the 600-second lifetime.
        deadline = SystemClock.elapsedRealtime() + Math.min(expires - now, expires - issued) * 1000;
    }

    String exchange(String path, JSONObject body) throws Exception {
        List<String> paths = Arrays.asList("/v1/challenge", "/v1/trial", "/v1/activate", "/v1/renew");
        // Only these four paths over HTTPS can be requested.
        if (!paths.contains(path) || !endpoint.startsWith("https://")) throw new GeneralSecurityException();
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        try {
            // A 3xx reply is not followed; it reaches the non-200 branch below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // An oversized body is refused before anything is sent, and finally still disconnects.
            if (payload.length > 8192) throw new IOException();
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int code = connection.getResponseCode();
            // getErrorStream can return null for an empty error body, which the next line turns
            // into an IOException.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IOException();
            try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Responses are capped at 32768 bytes.
                    if (output.size() + read > 32768) throw new IOException();
                    output.write(buffer, 0, read);
                }
                String text = output.toString("UTF-8");
                // Only 200 returns the body; other codes, 201 included, parse it as JSON and throw
                // its error text or a default message, and a non-JSON body throws a JSONException
                // instead.
                if (code == 200) return text;
                JSONObject error = new JSONObject(text);
                throw new IOException(error.optString("error", "No se pudo validar la licencia."));
            }
        } finally { connection.disconnect(); }
    }
}
