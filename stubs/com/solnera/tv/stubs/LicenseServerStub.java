package com.solnera.tv.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the licence server: HTTPS on localhost:8443 with the self-signed certificate in
 * stubs/license-server.p12. It always refuses: every request, the /v1/* routes and the payment
 * page alike, gets HTTP 403 with a JSON "error" text.
 */
public final class LicenseServerStub {
    static final String REFUSAL = "Este servidor no concede licencias: la solicitud ha sido rechazada.";
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Servidor de licencias de prueba en https://localhost:8443 (rechaza todo).");
    }

    /** Starts the server once per class loader; a server already listening on the port is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        } catch (java.net.BindException alreadyRunning) {
            return;
        }
        char[] password = "augusta".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/license-server.p12")) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = created;
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"error\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
    }
}
