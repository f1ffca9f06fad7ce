/*
 * Tests the bridge's fetch, export, import, keyboard, back, exit and lifecycle work on a fresh App
 * per test. Each test runs against a loopback server whose paths script the cases. Every bridge
 * call is matched to its answer by id through App.answer. The tests check unlicensed calls before
 * calling licensed, because that call opens the window for the rest of the test.
 */
package com.solnera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;

import com.solnera.tv.stubs.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 to 11: fetch, export, import, keyboard, exit, back and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The single refusal that fetch gives for every failure tested here: no licence, too many
     * redirects, a 500, a non-HTTP scheme and credentials in the URL.
     */
    static final String UNREACHABLE = "false:No se pudo conectar con la fuente. Comprueba la cuenta y la conexión.";
    App app;
    HttpServer server;

    @Before
    public void launch() throws Exception {
        app = new App();
        server = App.server(exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = 200;
            byte[] body = "hola".getBytes(StandardCharsets.UTF_8);
            if (path.startsWith("/hop/")) {
                // The number after /hop/ counts the redirects left, so /hop/5 answers five 302s to
                // /hop/4 … /hop/0 and then a 200. A path that is not a number makes parseInt throw
                // inside the handler.
                int left = Integer.parseInt(path.substring(5));
                if (left > 0) {
                    exchange.getResponseHeaders().set("Location", "/hop/" + (left - 1));
                    code = 302;
                }
            } else if (path.equals("/error")) {
                code = 500;
            } else if (path.equals("/slow")) {
                // If the sleep is interrupted, the handler returns without answering.
                try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
            }
            // Every path, including the 302 and 500 cases, sends the same "hola" body.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String fetch(String id, String url) throws Exception {
        app.bridge.request(id, url);
        return app.answer(id);
    }

    @Test
    public void fetchKeepsToItsRules() throws Exception {
        String base = App.base(server);
        // Before licensed is called, the fetch is refused with the same text as a network failure.
        assertEquals(UNREACHABLE, fetch("f1", base + "/ok"));
        app.licensed(600000);
        assertEquals("true:hola", fetch("f2", base + "/ok"));
        assertEquals("true:hola", fetch("f3", base + "/hop/5"));
        // Five hops pass and six fail, so fetch follows at most five redirects.
        assertEquals(UNREACHABLE, fetch("f4", base + "/hop/6"));
        assertEquals(UNREACHABLE, fetch("f5", base + "/error"));
        assertEquals(UNREACHABLE, fetch("f6", "ftp://127.0.0.1/lista.m3u"));
        // Puts user:secret@ right after the scheme. A URL carrying credentials is refused even
        // though the host answers.
        assertEquals(UNREACHABLE, fetch("f7", base.replace("//", "//user:secret@") + "/ok"));
        app.bridge.request("f8", base + "/slow");
        // Cancels while the server is still sleeping. Waiting 3 s, longer than the 1.5 s delay,
        // and seeing no script with "f8" shows that a cancelled fetch never answers.
        app.bridge.cancel("f8");
        assertNull(Start.await(app.activity, "\"f8\"", 3000));
    }

    @Test
    public void exportWritesThePickedDocumentOnceAtATime() throws Exception {
        app.bridge.saveText("x1", "a/b.m3u", "#EXTM3U");
        // Without a licence, the export is refused at once and no picker is started.
        assertEquals("false:Valida tu licencia para continuar.", app.answer("x1"));
        app.licensed(600000);
        app.bridge.saveText("x2", "a/b.m3u", "#EXTM3U");
        app.bridge.saveText("x3", "c.m3u", "#EXTM3U");
        // x2's picker is still open, so x3 is refused at once and only one export runs at a time.
        assertEquals("false:Termina primero la exportación abierta.", app.answer("x3"));
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The slash in "a/b.m3u" becomes an underscore in the suggested title.
        assertEquals("a_b.m3u", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("audio/x-mpegurl", picker.getType());
        Uri document = Uri.parse("content://documentos/a_b.m3u");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream is registered before the result is delivered, so the write triggered by the
        // result lands in written.
        shadowOf(app.activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("true:Archivo guardado.", app.answer("x2"));
        assertEquals("#EXTM3U", written.toString(StandardCharsets.UTF_8));

        app.bridge.saveText("x4", "lista.json", "{}");
        picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A .json name picks application/json where .m3u picked audio/x-mpegurl.
        assertEquals("application/json", picker.getType());
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("false:Exportación cancelada.", app.answer("x4"));
    }

    @Test
    public void importHandsThePickedFileToThePage() throws Exception {
        WebChromeClient chrome = app.page.getWebChromeClient();
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        // The second chooser call comes while the first is pending. It answers the first callback
        // once with null, then starts a picker of its own.
        chrome.onShowFileChooser(null, first::add, null);
        chrome.onShowFileChooser(null, second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        // Drops the first chooser's picker from the queue, so the next intent is the second one's.
        shadowOf(app.activity).getNextStartedActivityForResult();
        Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri chosen = Uri.parse("content://documentos/lista.m3u");
        shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        assertEquals(chosen, ((Uri[]) second.get(0))[0]);
    }

    @Test
    public void keyboardBackAndExit() throws Exception {
        InputMethodManager keyboard = (InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        app.bridge.searchKeyboard(true);
        // Lets posted work run before the keyboard state is read.
        app.run();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        app.bridge.searchKeyboard(false);
        app.run();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        app.key(KeyEvent.KEYCODE_BACK);
        // Back is handed to the page as window.androidBack() instead of finishing the activity.
        assertNotNull(app.await("window.androidBack()"));
        app.bridge.exit();
        app.run();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void leavingTheForegroundStopsPlaybackAndFetches() throws Exception {
        app.licensed(600000);
        // The /slow URL makes the server hold the request, so the stream and the fetch below are
        // still open when the activity pauses.
        app.bridge.playback("l1", "open", new JSONObject().put("url", App.base(server) + "/slow").put("kind", "live").toString());
        assertEquals("true:{}", app.answer("l1"));
        app.bridge.request("l2", App.base(server) + "/slow");
        // Pausing alone must close the player with 'closed' in single quotes, tell the page
        // androidSuspended, and leave l2 unanswered for 3 s.
        app.controller.pause();
        assertNotNull(app.await("androidPlayerEvent('closed')"));
        assertNotNull(app.await("window.androidSuspended()"));
        assertFalse(app.engine().active());
        assertNull(Start.await(app.activity, "\"l2\"", 3000));
        // Stop then destroy, after which the page must have been destroyed.
        app.controller.stop().destroy();
        assertTrue(app.page.wasDestroyCalled());
    }
}
