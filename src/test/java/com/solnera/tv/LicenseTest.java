/*
 * Checks the bridge's licensingCall actions on a fresh App per test: identity, sign, exchange,
 * accept, clear and payment. It also checks the lease that ends playback. Successful answers are
 * parsed as JSON after the "true:" prefix is cut off. The cryptographic checks use the JDK: the
 * identity's public key is rebuilt from its X.509 encoding, and the raw signature is re-encoded as
 * DER for java.security.Signature.
 */
package com.solnera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: the licence through the bridge, and the lease that stops playback. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * A bad payload, an unknown action and a failed check all give this same text, so the tests
     * cannot tell these causes apart from the answer.
     */
    static final String GENERIC = "false:No se pudo comprobar la licencia de este dispositivo.";

    static JSONObject identity(App app, String id) throws Exception {
        app.bridge.licensingCall(id, "identity", "{}");
        // A refused call fails the test here, because ":No se…" after the cut is not JSON.
        return new JSONObject(app.answer(id).substring("true:".length()));
    }

    @Test
    public void identityIsTheStableHashOfThePublicKey() throws Exception {
        App app = new App();
        JSONObject first = identity(app, "a1");
        byte[] key = Base64.decode(first.getString("publicKey"), Base64.DEFAULT);
        // deviceId must equal the SHA-256 of the decoded public key in lowercase hex. %064x
        // restores the leading zeros that BigInteger drops, so a digest starting 0x0a prints "0a",
        // not "a".
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(key))), first.getString("deviceId"));
        assertTrue(first.getString("deviceId").matches("[0-9a-f]{64}"));
        // A second call returns the same JSON, so the key pair is reused rather than made again.
        assertEquals(first.toString(), identity(app, "a2").toString());
    }

    @Test
    public void signsOnlyLicenceChallengesAsRawRAndS() throws Exception {
        App app = new App();
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(identity(app, "s0").getString("publicKey"), Base64.DEFAULT)));
        // Only text that begins with this first line is signed. Other text (s2) and the same
        // prefix with 2048 extra characters (s3) are refused.
        String message = "AUGUSTA-TV-LICENSE-V1\nreto";
        app.bridge.licensingCall("s1", "sign", new JSONObject().put("message", message).toString());
        // substring(5) cuts "true:". The signature comes as URL-safe base64.
        byte[] raw = Base64.decode(new JSONObject(app.answer("s1").substring(5)).getString("signature"), Base64.URL_SAFE);
        // 64 bytes are two 32-byte big-endian integers, r then s.
        assertEquals(64, raw.length);
        // The JDK verifier expects a DER signature, not raw r and s, hence der.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(der(raw)));
        app.bridge.licensingCall("s2", "sign", "{\"message\":\"cualquier otro texto\"}");
        app.bridge.licensingCall("s3", "sign", new JSONObject().put("message", message + "x".repeat(2048)).toString());
        assertEquals(GENERIC, app.answer("s2"));
        assertEquals(GENERIC, app.answer("s3"));
    }

    /**
     * Builds SEQUENCE { INTEGER r, INTEGER s }. BigInteger(1, …) reads each half as unsigned, and
     * toByteArray adds a leading zero when the top bit is set: a half starting 0x80 becomes 33
     * bytes, as DER needs for a positive integer. The largest body is 2 × (2 + 33) = 70 bytes,
     * below 128, so one-byte lengths suffice.
     */
    static byte[] der(byte[] raw) {
        ByteArrayOutputStream integers = new ByteArrayOutputStream();
        for (int half = 0; half < 64; half += 32) {
            byte[] value = new BigInteger(1, java.util.Arrays.copyOfRange(raw, half, half + 32)).toByteArray();
            integers.write(2);
            integers.write(value.length);
            integers.writeBytes(value);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(integers.size());
        out.writeBytes(integers.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void exchangeReachesTheServerOnlyOnItsRoutes() throws Exception {
        App app = new App();
        // Only the known route gets past the bridge's own checks: e1's answer carries its own
        // refusal text. The unknown route and the body that is not JSON get GENERIC.
        app.bridge.licensingCall("e1", "exchange", "{\"route\":\"/v1/challenge\",\"body\":{\"deviceId\":\"x\"}}");
        app.bridge.licensingCall("e2", "exchange", "{\"route\":\"/v1/other\",\"body\":{}}");
        app.bridge.licensingCall("e3", "exchange", "not json");
        // Answers are matched by id, so reading them after all three calls works in any order.
        String refusal = app.answer("e1");
        assertTrue(refusal, refusal.startsWith("false:Este servidor no concede licencias"));
        assertEquals(GENERIC, app.answer("e2"));
        assertEquals(GENERIC, app.answer("e3"));
    }

    static boolean valid(App app) throws Exception {
        // Reads the activity's private license field and asks it directly, rather than going
        // through the bridge.
        return ((DeviceLicense) App.field(app.activity, "license")).valid();
    }

    @Test
    public void acceptRefusesTokensThatTheServerDidNotSign() throws Exception {
        App app = new App();
        // Header and claims are unpadded URL-safe base64, as in a JWT.
        String header = Base64.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String claims = Base64.encodeToString("{\"iss\":\"augusta-tv-license\"}".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String signature = Base64.encodeToString(new byte[64], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // t1 has only two parts. t2 has three, but its 64-byte signature was not made by the
        // server.
        app.bridge.licensingCall("t1", "accept", "{\"token\":\"" + header + "." + claims + "\"}");
        app.bridge.licensingCall("t2", "accept", "{\"token\":\"" + header + "." + claims + "." + signature + "\"}");
        assertEquals(GENERIC, app.answer("t1"));
        assertEquals(GENERIC, app.answer("t2"));
        assertFalse(valid(app));
    }

    @Test
    public void clearPaymentAndUnknownActions() throws Exception {
        App app = new App();
        app.licensed(60000);
        app.bridge.licensingCall("c1", "clear", "{}");
        assertEquals("true:{\"ok\":true}", app.answer("c1"));
        // After clear, the window opened by licensed is no longer valid.
        assertFalse(valid(app));
        app.bridge.licensingCall("c2", "payment", "{}");
        assertEquals("true:{\"ok\":true}", app.answer("c2"));
        // payment answers {"ok":true} and starts an ACTION_VIEW intent for the browser.
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost:8443/pago", browser.getDataString());
        // renew is not an accepted action.
        app.bridge.licensingCall("c3", "renew", "{}");
        assertEquals(GENERIC, app.answer("c3"));
    }

    @Test
    public void aLapsedLeaseStopsPlaybackAndTellsThePage() throws Exception {
        App app = new App();
        HttpServer server = app.clips();
        try {
            long start = SystemClock.elapsedRealtime();
            // The window lasts 1500 ms from start, while the live clip is playing.
            app.licensed(1500);
            app.bridge.playback("p1", "open", new JSONObject().put("url", App.base(server) + "/live.mp4").put("kind", "live").toString());
            assertEquals("true:{}", app.answer("p1"));
            assertTrue(app.engine().active());
            assertNotNull(app.await("augusta-license-lost"));
            // The lost event must come no later than 3600 ms after start: the 1500 ms window plus
            // 2000 ms plus 100 ms.
            assertTrue(SystemClock.elapsedRealtime() <= start + 1500 + 2000 + 100);
            assertFalse(app.engine().active());
            assertNotNull(app.await("androidPlayerEvent('closed')"));
        } finally {
            server.stop(0);
        }
    }
}
