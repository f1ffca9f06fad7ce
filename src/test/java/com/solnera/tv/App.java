/*
 * Wraps one launched MainActivity so the tests can drive it. The constructor must run first: it
 * launches through Start, takes the activity and its page scripts, and looks up the bridge
 * registered under AugustaAndroid. The helpers reach private fields such as license and engine by
 * reflection. They wait up to 20 seconds for scripts the activity sends to the page. The static
 * server helpers start loopback HTTP servers on a free port, which the caller must stop.
 */
package com.solnera.tv;

import android.os.SystemClock;

import com.solnera.tv.stubs.PageScripts;
import com.solnera.tv.stubs.Start;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** The launched app as the tests drive it: the activity, its bridge and the scripts its page gets. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MainActivity.NativeBridge bridge;
    final PageScripts page;

    App() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        page = Start.page(activity);
        bridge = (MainActivity.NativeBridge) page.getJavascriptInterface("AugustaAndroid");
    }

    /** Begins behind the licence check: opens the licence window for this many milliseconds. */
    void licensed(long millis) throws Exception {
        // Sets the private long deadline of the activity's license object to now plus millis on
        // the elapsed-realtime clock, skipping any real check. A later call replaces the earlier
        // deadline.
        Object license = field(activity, "license");
        Field deadline = license.getClass().getDeclaredField("deadline");
        deadline.setAccessible(true);
        deadline.setLong(license, SystemClock.elapsedRealtime() + millis);
    }

    /** The payload of the answer to id: its ok flag and text, as "true:…" or "false:…". */
    String answer(String id) throws Exception {
        // The id is matched quoted and followed by a comma, so "f1" does not match the answer for
        // "f10".
        String script = Start.await(activity, "__augustaNativeResult(" + JSONObject.quote(id) + ",", 20000);
        if (script == null) return null;
        // Splitting at the first comma assumes the id holds none. For
        // __augustaNativeResult("f2",true,"hola"), rest is true,"hola"), ok is true, and the part
        // up to the last ')' is "hola". It is wrapped as {"p":"hola"} and read back, giving
        // "true:hola".
        String rest = script.substring(script.indexOf(',') + 1);
        String ok = rest.substring(0, rest.indexOf(','));
        return ok + ":" + new JSONObject("{\"p\":" + rest.substring(ok.length() + 1, rest.lastIndexOf(')')) + "}").getString("p");
    }

    /** Waits for a script holding fragment; null when none came in time. */
    String await(String fragment) throws Exception {
        return Start.await(activity, fragment, 20000);
    }

    /**
     * Tests call this after bridge calls whose effect they then assert, such as showing the
     * keyboard or exiting.
     */
    void run() throws Exception {
        Start.await(activity, null, 0);
    }

    /** Runs the main looper until the condition holds; false when it never did. */
    boolean until(java.util.function.BooleanSupplier condition) throws Exception {
        return Start.until(condition, 20000);
    }

    PlayerEngine engine() throws Exception {
        return (PlayerEngine) field(activity, "engine");
    }

    /** Presses and releases a key, as the remote does. */
    void key(int code) {
        // The down and the up events both go through dispatchKeyEvent, so the activity sees a full
        // press, as from the remote.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A loopback HTTP server made in the test; stopped by the caller. */
    static HttpServer server(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        // The cached pool keeps a slow handler, such as one that sleeps, from blocking other
        // requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** A loopback server with the bundled demo clip at every .mp4 path and 404 elsewhere; stopped by the caller. */
    HttpServer clips() throws Exception {
        byte[] clip = activity.getAssets().open("demo.mp4").readAllBytes();
        return server(exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".mp4");
            // A length of -1 tells HttpServer to send no body. A length of 0 would instead mean a
            // chunked body of any size.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? clip.length : -1);
            if (found) exchange.getResponseBody().write(clip);
            exchange.close();
        });
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
