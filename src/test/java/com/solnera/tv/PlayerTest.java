/*
 * Drives playback through the bridge's playback actions on an App whose clips server returns the
 * bundled clip for any .mp4 path and 404 elsewhere. The tests observe the engine's private fields
 * by reflection and wait for the events sent to the page. Most tests call licensed first, because
 * open is refused without it.
 */
package com.solnera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: playback through the bridge, the player screen and the remote. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    App app;
    HttpServer server;

    @Before
    public void launch() throws Exception {
        app = new App();
        server = app.clips();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    String open(String id, JSONObject payload) throws Exception {
        app.bridge.playback(id, "open", payload.toString());
        return app.answer(id);
    }

    JSONObject channel(String path, String kind) throws Exception {
        // The payload keys are url, name and kind. Tests add preview, bounds and canSwitch to it.
        return new JSONObject().put("url", App.base(server) + path).put("name", "Canal").put("kind", kind);
    }

    ExoPlayer player() {
        // Checked reflection errors are wrapped as unchecked, so these helpers can run inside the
        // lambdas given to until.
        try { return (ExoPlayer) App.field(app.engine(), "player"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    String diagnostics() {
        try { return app.engine().diagnostics(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test
    public void opensOnlyWithALicenceAndPlaysALiveStreamToItsEnd() throws Exception {
        // Without a licence, open answers with the same text as a failed open.
        assertEquals("false:No se pudo abrir el canal.", open("o1", channel("/live.mp4", "live")));
        app.licensed(600000);
        assertEquals("true:{}", open("o2", channel("/live.mp4", "live")));
        // Even a live stream reports ended once the finite clip runs out.
        assertNotNull(app.await("androidPlayerEvent(\"ended\")"));
        assertTrue(diagnostics().contains("\"event\":\"ready\""));
    }

    @Test
    public void playsTheBundledDemoAndReportsProgressUnderItsKey() throws Exception {
        app.licensed(600000);
        // The demo URL is on the page's own origin. The diagnostics later show protocol=asset, so
        // it is served from the assets.
        assertEquals("true:{}", open("d1", new JSONObject().put("url", "https://augusta.invalid/demo.mp4").put("kind", "movie").put("watchKey", "demo-key")));
        assertNotNull(app.await("androidPlayerEvent(\"ended\")"));
        // Progress is reported with the watchKey and an ended state.
        String progress = app.await("watch-progress:");
        assertTrue(progress, progress.contains("demo-key") && progress.contains("ended"));
        assertTrue(diagnostics().contains("protocol=asset"));
    }

    @Test
    public void aMissingStreamIsDiagnosedOnceItsRetriesAreSpent() throws Exception {
        app.licensed(600000);
        // open answers true even though the server will return 404. The failure shows up later in
        // the message view.
        assertEquals("true:{}", open("m1", channel("/missing", "live")));
        List<String> seen = new ArrayList<>();
        assertTrue(app.until(() -> {
            try {
                TextView message = (TextView) App.field(app.engine(), "message");
                String text = message.getText().toString();
                // Records each new message text once, in order, so short-lived "Reconectando"
                // texts are kept even after they are overwritten.
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text)) seen.add(text);
                return text.contains("No se ha podido restablecer");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertEquals("La dirección de la emisión no está disponible (HTTP 404). No se ha podido restablecer la reproducción.", seen.get(seen.size() - 1));
        // Four retries, shown as 1 / 4 through 4 / 4, come before the final message, which carries
        // the HTTP 404.
        for (int attempt = 1; attempt <= 4; attempt++) assertTrue(seen.toString(), seen.toString().contains("Reconectando " + attempt + " / 4"));
    }

    @Test
    public void previewFullscreenAndTheOtherActions() throws Exception {
        app.licensed(600000);
        // Bounds are fractions of the parent: width .5 gives a screen narrower than its parent.
        JSONObject bounds = new JSONObject().put("x", .5).put("y", .25).put("width", .5).put("height", .5);
        assertEquals("true:{}", open("v1", channel("/live.mp4", "live").put("preview", true).put("bounds", bounds)));
        View screen = (View) App.field(app.engine(), "screen");
        // In preview, the web view stays visible under the player.
        assertEquals(View.VISIBLE, ((View) App.field(app.activity, "web")).getVisibility());
        assertTrue(screen.getLayoutParams().width < ((View) screen.getParent()).getWidth());
        // Clicking the preview goes fullscreen and hides the web view.
        screen.performClick();
        assertNotNull(app.await("androidPlayerEvent(\"fullscreen\")"));
        assertEquals(View.INVISIBLE, ((View) App.field(app.activity, "web")).getVisibility());
        // From fullscreen reached out of preview, back returns to preview instead of closing.
        app.key(KeyEvent.KEYCODE_BACK);
        assertNotNull(app.await("androidPlayerEvent(\"preview\")"));
        assertEquals(View.VISIBLE, ((View) App.field(app.activity, "web")).getVisibility());
        app.bridge.playback("v2", "fullscreen", "{}");
        assertEquals("true:{}", app.answer("v2"));
        assertTrue(app.engine().fullscreen());

        app.bridge.playback("v3", "favorite", "{\"value\":true}");
        app.bridge.playback("v4", "category-favorite", "{\"value\":true}");
        // The favorite flags change the button labels.
        assertEquals("Quitar favorito", ((Button) App.field(app.engine(), "favorite")).getText().toString());
        assertEquals("★ Quitar categoría", ((Button) App.field(app.engine(), "categoryFavorite")).getText().toString());
        app.bridge.playback("v5", "toggle-pause", "{}");
        // toggle-pause from playing sets playWhenReady to false.
        assertFalse(player().getPlayWhenReady());
        app.bridge.playback("v6", "diagnostics", "{}");
        // The diagnostics action answers a non-empty JSON array.
        assertTrue(new JSONArray(app.answer("v6").substring(5)).length() > 0);
        app.bridge.playback("v7", "rewind", "{}");
        // rewind answers with the same text as a failed open.
        assertEquals("false:No se pudo abrir el canal.", app.answer("v7"));
        // release stops the engine and shows the web view again.
        app.bridge.playback("v8", "release", "{}");
        assertEquals("true:{}", app.answer("v8"));
        assertFalse(app.engine().active());
        assertEquals(View.VISIBLE, ((View) App.field(app.activity, "web")).getVisibility());
    }

    @Test
    public void theRemoteSwitchesLiveChannelsSeeksMoviesAndGoesBack() throws Exception {
        app.licensed(600000);
        open("k1", channel("/live.mp4", "live"));
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        // Lets the key's work run before the scripts are searched. Without canSwitch, up sends no
        // "next" event.
        app.run();
        assertFalse(app.page.scripts.toString().contains("\"next\""));
        // Reopening with canSwitch lets up and down send next and previous.
        open("k2", channel("/live.mp4", "live").put("canSwitch", true));
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(app.await("androidPlayerEvent(\"next\")"));
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertNotNull(app.await("androidPlayerEvent(\"previous\")"));

        open("k3", channel("/movie.mp4", "movie"));
        // Waits for STATE_READY before seeking the movie.
        assertTrue(app.until(() -> player() != null && player().getPlaybackState() == Player.STATE_READY));
        // Pausing holds the position at its start, so the seeks below land on exact values: right
        // moves resumePosition from 0 to 4000 ms, and left brings it back to 0.
        app.bridge.playback("k4", "toggle-pause", "{}");
        app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(4000L, App.field(app.engine(), "resumePosition"));
        app.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0L, App.field(app.engine(), "resumePosition"));
        // Back with no preview to return to closes the player, with 'closed' in single quotes.
        app.key(KeyEvent.KEYCODE_BACK);
        assertNotNull(app.await("androidPlayerEvent('closed')"));
        assertFalse(app.engine().active());
    }
}
