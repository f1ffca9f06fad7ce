/*
 * Plays live channels and on-demand videos with Media3 ExoPlayer, inside a view it adds over the
 * host's root layout, either as a positioned preview or full screen. open() builds the views and
 * calls start(), which builds a fresh player for the current channel payload. Player errors and a
 * stalled-buffering watchdog both go through recover(), which retries with growing delays or
 * switches to software decoders, and ends in fail(). A generation counter, bumped by each
 * releasePlayer(), lets stale listeners and delayed tasks from an older player ignore themselves.
 * Viewing progress, favourite clicks and state changes reach the host as event strings, and note()
 * keeps a bounded diagnostic log.
 */
package com.solnera.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Reproductor nativo de canales y vídeo bajo demanda sobre Media3, con reintentos y registro de diagnóstico. */
final class PlayerEngine {
  /**
   * Receives callbacks from the player: closed() after a user-driven close, and event() with names
   * such as "preview", "fullscreen", "favorite", "category-favorite", "next", "previous", "ended"
   * or "watch-progress:" followed by JSON.
   */
  interface Host { void closed(); void event(String name); }

  private final Activity activity; private final FrameLayout root; private final Host host;
  /**
   * Runs every delayed task here: auto-hide, the one-second watchdog and retry restarts.
   * releasePlayer() clears all of them at once.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Hides the control bar only while media is actually playing, so paused or failed playback keeps
   * it on screen. In full screen it gives focus back to the screen view so D-pad keys reach key()
   * again.
   */
  private final Runnable hide = () -> { if (this.controls != null && this.player != null && this.player.isPlaying()) { this.controls.setVisibility(View.GONE); placeMessage(); if (!this.embedded) this.screen.requestFocus(); } };
  private FrameLayout screen, videoBox; private SurfaceView surface; private LinearLayout controls; private Button pause, favorite; private Button categoryFavorite; private TextView message, position;
  /**
   * generation is compared against a token captured in start(); resumePosition is in milliseconds;
   * watchSavedAt, bufferingSince and playingSince hold elapsedRealtime values, with 0 meaning
   * unset; retries counts restarts, from 0 to 4.
   */
  private ExoPlayer player; private JSONObject channel, previewRect; private boolean embedded, failed, hasPlayed, hasEnded; private long generation, resumePosition, watchSavedAt; private int retries; private long bufferingSince, playingSince;
  /**
   * log keeps at most 150 JSON lines, dropping the oldest. softwareMimes lists sample MIME types
   * whose decoding start() restricts to software-only decoders.
   */
  private final ArrayDeque<String> log = new ArrayDeque<>(); private String playbackIssue = ""; private final Set<String> softwareMimes = new HashSet<>();

  PlayerEngine(Activity activity, FrameLayout root, Host host) { this.activity = activity; this.root = root; this.host = host; }
  /** Traduce el error de reproducción en un mensaje comprensible para quien está viendo el canal. */
  private String diagnose(PlaybackException e) {
    // Walks the cause chain. The first HTTP status, unknown-host or TLS exception found decides
    // the message, so a 403 wrapped deep inside a source error still reads as an authorization
    // refusal.
    for (Throwable x = e; x != null; x = x.getCause()) {
      if (x instanceof HttpDataSource.InvalidResponseCodeException) {
        int code = ((HttpDataSource.InvalidResponseCodeException) x).responseCode;
        if (code == 401 || code == 403) return "El servidor no autoriza la emisión (HTTP " + code + ").";
        if (code == 404 || code == 410) return "La dirección de la emisión no está disponible (HTTP " + code + ").";
        return "El servidor respondió con un error (HTTP " + code + ").";
      }
      if (x instanceof UnknownHostException) return "No se pudo localizar el servidor. Comprueba la conexión.";
      if (x instanceof SSLException) return "No se pudo establecer una conexión segura con el servidor.";
    }
    // With no recognisable cause, falls back to Media3's error-code groups: 3xxx parsing, 4xxx
    // decoding, 6xxx DRM.
    if (e.errorCode >= 3000 && e.errorCode < 4000) return "No se pudo interpretar el formato recibido de esta fuente.";
    if (e.errorCode >= 4000 && e.errorCode < 5000) return "El dispositivo no pudo decodificar el vídeo o audio recibido.";
    if (e.errorCode >= 6000 && e.errorCode < 7000) return "No se pudo validar la autorización de reproducción de este contenido.";
    if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) return "El servidor no respondió a tiempo.";
    return "Se ha interrumpido la recepción. No se puede determinar si la causa está en la red o en el servidor.";
  }
  /**
   * True from open() until close() drops the screen view.
   */
  boolean active() { return screen != null; }
  boolean fullscreen() { return active() && !embedded; }

  /** Actualiza el área relativa de la vista previa incrustada. */
  void bounds(JSONObject bounds) { previewRect = bounds; if (embedded) applyBounds(); }
  /**
   * Turns previewRect's fractions into pixels of root's inner area. For example, width 0.5 on a
   * 1920 px inner width gives 960 px. Missing keys default to half the width, 0.4 of the height
   * and the top-left corner.
   */
  private void applyBounds() {
    if (screen == null) return;
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    if (embedded && previewRect != null) {
      int screenWidth = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
      int screenHeight = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
      // Size is kept at least 1 px and margins at least 0, so malformed fractions cannot give a
      // zero or negative layout.
      p.width = Math.max(1, (int) (screenWidth * previewRect.optDouble("width", .5)));
      p.height = Math.max(1, (int) (screenHeight * previewRect.optDouble("height", .4)));
      p.leftMargin = Math.max(0, (int) (screenWidth * previewRect.optDouble("x", 0)));
      p.topMargin = Math.max(0, (int) (screenHeight * previewRect.optDouble("y", 0)));
    }
    screen.setLayoutParams(p);
    videoBox.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Controls are hidden on each mode switch. The screen is focusable only in full screen, so an
    // embedded preview doesn't take D-pad focus from the host's views. resize() then refits the
    // surface to the new box.
    controls.setVisibility(View.GONE); screen.setFocusable(!embedded); screen.setFocusableInTouchMode(!embedded); resize();
  }
  /**
   * Embedded mode recomputes the preview rectangle from the new root size; full screen only refits
   * the video.
   */
  void viewportChanged() { if (embedded) applyBounds(); else resize(); }
  /**
   * Leaves preview mode without rebuilding the player; playback continues in the same surface.
   */
  void expand() { if (!active()) return; embedded = false; applyBounds(); screen.requestFocus(); }
  /** Desde pantalla completa vuelve a la vista previa si la hay; en otro caso cierra el reproductor. */
  void back() { if (fullscreen() && previewRect != null) { embedded = true; applyBounds(); host.event("preview"); } else close(true); }
  /**
   * Converts dp to pixels by display density; at density 2.0, dp(16) is 32.
   */
  private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density); }

  /**
   * Tears down any previous session first, without telling the host. resumePosition arrives in
   * seconds and is stored in milliseconds, for example 12.5 becomes 12500; negative values become
   * 0.
   */
  void open(JSONObject payload) {
    close(false); embedded = payload.optBoolean("preview"); previewRect = payload.optJSONObject("bounds"); resumePosition = (long) (Math.max(0, payload.optDouble("resumePosition", 0)) * 1000); hasPlayed = hasEnded = false; watchSavedAt = 0; channel = payload; retries = 0; softwareMimes.clear(); failed = false;
    screen = new FrameLayout(activity); screen.setBackgroundColor(Color.BLACK);
    videoBox = new FrameLayout(activity);
    // Refits the surface only when the box's width or height really changed, not on every layout
    // pass.
    videoBox.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { if ((r - l) != (or - ol) || (b - t) != (ob - ot)) resize(); });
    surface = new SurfaceView(activity); videoBox.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
    screen.addView(videoBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    message = new TextView(activity); message.setTextColor(Color.WHITE); message.setTextSize(18); message.setGravity(Gravity.CENTER); message.setBackgroundColor(0x88000000); message.setPadding(dp(16), dp(16), dp(16), dp(16));
    // Anchored at the bottom; placeMessage() then lifts it above the control bar when that is
    // visible.
    FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM); screen.addView(message, mp);
    controls = new LinearLayout(activity); controls.setOrientation(LinearLayout.VERTICAL); controls.setPadding(dp(12), dp(8), dp(12), dp(8)); controls.setBackgroundColor(Color.TRANSPARENT);
    position = new TextView(activity); position.setTextColor(0xffffdc81); position.setTextSize(16); controls.addView(position);
    TextView title = new TextView(activity); title.setText(payload.optString("name", "Canal")); title.setTextColor(Color.WHITE); title.setTextSize(20); controls.addView(title);
    HorizontalScrollView scroller = new HorizontalScrollView(activity); LinearLayout buttons = new LinearLayout(activity); scroller.addView(buttons); controls.addView(scroller);
    // Previous and Next are enabled from the payload's canSwitch flag, and switchChannel() checks
    // the same flag again.
    Button previous = button(buttons, "Anterior", () -> switchChannel("previous")); previous.setEnabled(payload.optBoolean("canSwitch"));
    pause = button(buttons, "Pausa", () -> { if (player != null) { if (player.isPlaying()) player.pause(); else player.play(); showControls(); } });
    // Seek buttons exist only for on-demand content, which isVod() defines as kind "movie" or
    // "episode".
    if (isVod()) { button(buttons, "-10 s", () -> seek(-10000)); button(buttons, "+10 s", () -> seek(10000)); }
    Button next = button(buttons, "Siguiente", () -> switchChannel("next")); next.setEnabled(payload.optBoolean("canSwitch"));
    favorite = button(buttons, payload.optBoolean("favorite") ? "Quitar favorito" : "Favorito", () -> host.event("favorite"));
    // Only live channels get this button; for on-demand content categoryFavorite stays null and
    // setCategoryFavorite() does nothing.
    if (!isVod()) categoryFavorite = button(buttons, payload.optBoolean("categoryFavorite") ? "★ Quitar categoría" : "☆ Categoría favorita", () -> host.event("category-favorite"));
    favorite.setVisibility(isVod() ? View.GONE : View.VISIBLE);
    button(buttons, "Canales", this::back); button(buttons, "Volver", this::back);
    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM); screen.addView(controls, cp);
    // A click on the preview switches to full screen and tells the host; in full screen a click
    // only reveals the controls.
    screen.setOnClickListener(v -> { if (embedded) { expand(); host.event("fullscreen"); } else showControls(); });
    screen.setFocusableInTouchMode(true); root.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); applyBounds(); if (!embedded) screen.requestFocus();
    // The window stays awake until close() clears the flag. showControls() has no effect while
    // embedded.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); start(); showControls();
  }
  /**
   * Adds a 60 dp button to the row. After its action runs, the controls are shown again only if
   * the action left the player open.
   */
  private Button button(LinearLayout parent, String text, Runnable act) {
    Button b = new Button(activity); b.setText(text); b.setTextSize(16); b.setTextColor(0xffffdf91); b.setBackgroundColor(0x22000000); b.setAllCaps(false);
    // Focus on a button highlights it and pushes the auto-hide back to 6 s, so browsing the row
    // doesn't hide it.
    b.setOnClickListener(v -> { act.run(); if (active()) showControls(); }); b.setOnFocusChangeListener((v, focused) -> { b.setBackgroundColor(focused ? 0x99755316 : 0x22000000); if (focused) { handler.removeCallbacks(hide); handler.postDelayed(hide, 6000); } });
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(60)); parent.addView(b, p); return b;
  }
  /** Alterna pausa y reproducción; si el reproductor se liberó, vuelve a abrir el canal actual. */
  void togglePlayback() { if (player == null) { if (channel != null) { retries = 0; start(); } } else if (player.getPlayWhenReady()) player.pause(); else player.play(); showControls(); }
  /**
   * Does nothing for on-demand content, where the button was never created.
   */
  void setCategoryFavorite(boolean favorite) { if (categoryFavorite != null) categoryFavorite.setText(favorite ? "★ Quitar categoría" : "☆ Categoría favorita"); }
  void setFavorite(boolean favorite) { if (this.favorite != null) this.favorite.setText(favorite ? "Quitar favorito" : "Favorito"); }
  /**
   * Releases the player first, which reports progress and invalidates its callbacks, then asks the
   * host to switch.
   */
  private void switchChannel(String event) { if (channel == null || !channel.optBoolean("canSwitch")) { showControls(); return; } releasePlayer(); host.event(event); }

  /**
   * releasePlayer() runs before the token is read, so the new token matches only this player's
   * listeners and watchdog.
   */
  private void start() {
    // The first attempt shows the channel name; retries show a reconnecting text instead.
    releasePlayer(); if (screen == null || channel == null) return; long token = generation; failed = false; bufferingSince = SystemClock.elapsedRealtime(); playingSince = 0; message.setVisibility(View.VISIBLE); placeMessage(); message.setText(retries == 0 ? channel.optString("name", "Canal") + " · Conectando..." : "Restableciendo canal..."); try {
      // A missing url throws JSONException, and the catch below turns it into an immediate failure
      // without retries.
      Uri uri = Uri.parse(channel.getString("url"));
      // Only these schemes are played; a URI without a scheme fails the same way.
      if (!Arrays.asList("http", "https", "rtsp", "asset").contains(uri.getScheme())) throw new IllegalArgumentException();
      Map<String, String> headers = new HashMap<>();
      JSONObject incomingHeaders = channel.optJSONObject("headers");
      // Copies only three headers from the payload, skipping empty values, values of 2048
      // characters or more, and values with line breaks.
      if (incomingHeaders != null) { for (String name : new String[]{"User-Agent", "Referer", "Origin"}) { String value = incomingHeaders.optString(name); if (!value.isEmpty() && value.length() < 2048 && !value.contains("\r") && !value.contains("\n")) headers.put(name, value); } }
      // Uses a default user agent when the payload gives none. Connect timeout is 10 s, read
      // timeout 12 s, and redirects between http and https are followed.
      DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setUserAgent(headers.getOrDefault("User-Agent", "AugustaTV/14 Android Media3")).setDefaultRequestProperties(headers).setConnectTimeoutMs(10000).setReadTimeoutMs(12000).setAllowCrossProtocolRedirects(true);
      // A minimum retry count of 1 makes load errors reach onPlayerError and recover() quickly
      // instead of being retried many times inside the player.
      DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity, httpFactory)).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(1));
      ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE); ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo(); activityManager.getMemoryInfo(memory);
      // The device counts as constrained if any one holds: low-RAM flag, memory class of 128 MB or
      // less, currently low on memory, or under 2 GiB total.
      boolean constrained = activityManager.isLowRamDevice() || activityManager.getMemoryClass() <= 128 || memory.lowMemory || memory.totalMem < 2L * 1024 * 1024 * 1024;
      ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Target buffer is 8 MB on constrained devices, 16 MB on metered networks, and 24 MB
      // otherwise.
      int targetBufferBytes = constrained ? 8 * 1024 * 1024 : (connectivityManager.isActiveNetworkMetered() ? 16 : 24) * 1024 * 1024;
      int maximumBufferMs = constrained ? 12000 : (connectivityManager.isActiveNetworkMetered() ? 20000 : 30000);
      // Buffers between 4 or 8 s and the maximum above. Playback starts after 1 s and resumes
      // after 2.5 s of rebuffering. The byte target wins over time thresholds, and no back buffer
      // is kept.
      DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(constrained ? 4000 : 8000, maximumBufferMs, 1000, 2500).setTargetBufferBytes(targetBufferBytes).setPrioritizeTimeOverSizeThresholds(false).setBackBuffer(0, false).build();
      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity).setEnableDecoderFallback(true);
      // The custom selector is installed only after recover() has recorded a MIME type. For listed
      // types it keeps only software-only decoders from the default list; other types are
      // unchanged.
      if (!softwareMimes.isEmpty()) renderersFactory.setMediaCodecSelector((mimeType, requiresSecure, requiresTunnel) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecure, requiresTunnel));
        if (softwareMimes.contains(mimeType) || softwareMimes.contains("*")) decoders.removeIf(decoder -> !decoder.softwareOnly);
        return decoders;
      });
      player = new ExoPlayer.Builder(activity, renderersFactory).setMediaSourceFactory(sourceFactory).setLoadControl(loadControl).build();
      // true enables audio focus handling with these attributes.
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
      // Pauses when audio output becomes noisy, for example when headphones are unplugged.
      player.setHandleAudioBecomingNoisy(true);
      player.setVideoSurfaceView(surface);
      player.addListener(new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
          // Events from a released player carry an old token and are ignored.
          if (token != generation) return;
          // Reaching READY clears the diagnosed issue and the buffering timer, so the watchdog
          // stops counting.
          if (state == Player.STATE_READY) { playbackIssue = ""; bufferingSince = 0; message.setVisibility(View.GONE); if (playingSince == 0) playingSince = SystemClock.elapsedRealtime(); note("ready", "attempt=" + retries); }
          else if (state == Player.STATE_BUFFERING) { if (bufferingSince == 0) bufferingSince = SystemClock.elapsedRealtime(); playingSince = 0; message.setVisibility(View.VISIBLE); placeMessage(); message.setText(retries > 0 ? playbackIssue + " Restableciendo..." : "Conectando..."); }
          else if (state == Player.STATE_ENDED) { playingSince = 0; hasEnded = true; reportProgress(true); message.setText("La emisión ha terminado."); message.setVisibility(View.VISIBLE); placeMessage(); showControls(); host.event("ended"); }
        }
        // playingSince restarts on each play, and hasPlayed gates reportProgress() so progress is
        // reported only after playback really began.
        @Override public void onIsPlayingChanged(boolean isPlaying) { if (token != generation || pause == null) return; pause.setText(isPlaying ? "Pausa" : "Reproducir"); if (!isPlaying) playingSince = 0; else { playingSince = SystemClock.elapsedRealtime(); hasPlayed = true; } showControls(); }
        @Override public void onPlayerError(PlaybackException error) { if (token == generation) {
          // The diagnosis is stored first so recover() and fail() can show it.
          playbackIssue = diagnose(error);
          // The failing renderer's sample MIME type, when known, is what recover() looks up
          // software decoders for.
          String mimeType = error instanceof ExoPlaybackException && ((ExoPlaybackException) error).rendererFormat != null ? ((ExoPlaybackException) error).rendererFormat.sampleMimeType : null;
          // Codes 4000 to 4999 are treated as decoder failures.
          recover(error.errorCode, error.errorCode >= 4000 && error.errorCode < 5000, mimeType); } }
        // Includes the pixel aspect ratio; 1920x1080 with square pixels gives about 1.778.
        @Override public void onVideoSizeChanged(VideoSize size) { if (token == generation && size.height > 0) fit(size.width * size.pixelWidthHeightRatio / size.height); }
        // Logs the format of each selected track.
        @Override public void onTracksChanged(Tracks tracks) { if (token != generation) return; for (Tracks.Group group : tracks.getGroups()) for (int i = 0; i < group.length; i++) if (group.isTrackSelected(i)) { Format f = group.getTrackFormat(i); note("format", "container=" + f.containerMimeType + ";mime=" + f.sampleMimeType + ";codecs=" + f.codecs + ";size=" + f.width + "x" + f.height + ";bitrate=" + f.bitrate); } }
      });
      // Logs decoder names and each load error, HTTP errors by status code and others by exception
      // class.
      player.addAnalyticsListener(new AnalyticsListener() {
        @Override public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) { if (token == generation) note("video_decoder", decoderName); }
        @Override public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) { if (token == generation) note("audio_decoder", decoderName); }
        @Override public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) { if (token == generation) note("load_error", error instanceof HttpDataSource.InvalidResponseCodeException ? "HTTP " + ((HttpDataSource.InvalidResponseCodeException) error).responseCode : error.getClass().getSimpleName()); }
      });
      note("open", "protocol=" + uri.getScheme() + ";bufferBytes=" + targetBufferBytes + ";software=" + softwareMimes);

      // Sets an explicit MIME type only for HLS and DASH; other types are left for the player to
      // infer from the URI. The resume seek is issued before prepare() for on-demand items.
      MediaItem.Builder item = new MediaItem.Builder().setUri(uri); String mime = channel.optString("mime"); if (mime.equals(MimeTypes.APPLICATION_M3U8) || mime.equals(MimeTypes.APPLICATION_MPD)) item.setMimeType(mime); player.setMediaItem(item.build()); if (isVod() && resumePosition > 0) player.seekTo(resumePosition); player.prepare(); player.play();
      // The watchdog runs once per second and reschedules itself until the token changes. It
      // refreshes the clock, reports progress more than 5 s after the last report, and treats more
      // than 25 s of buffering as a timeout. After more than 60 s of continuous playback it resets
      // retries, so a later outage gets all four attempts again.
      handler.postDelayed(new Runnable() { @Override public void run() { if (token != generation || player == null) return; updatePosition(); if (SystemClock.elapsedRealtime() - watchSavedAt > 5000) reportProgress(false); long now = SystemClock.elapsedRealtime(); if (bufferingSince > 0 && now - bufferingSince > 25000) { recover(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, false, null); return; } if (player.isPlaying() && playingSince > 0 && now - playingSince > 60000) retries = 0; handler.postDelayed(this, 1000); } }, 1000);
    } catch (Exception e) { note("initialization", e.getClass().getSimpleName()); if (e instanceof JSONException || e instanceof IllegalArgumentException) { playbackIssue = "La dirección de la emisión no es válida."; fail(); } else recover(PlaybackException.ERROR_CODE_UNSPECIFIED, false, null); }
  }

  /** Reintenta con espera creciente o con un decodificador por software; tras cuatro intentos desiste. */
  private void recover(int code, boolean decoderFailure, String mimeType) {
    // Gives watchdog timeouts a message when diagnose() did not set one.
    if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT && playbackIssue.isEmpty()) playbackIssue = "Se agotó el tiempo de espera de la conexión con la emisión.";
    // After close() there is no screen, so nothing is restarted.
    if (screen == null) return; note("error", "code=" + code + ";attempt=" + retries);
    boolean alternativeDecoder = false;
    // On a decoder failure for a type not yet forced, looks for any software-only decoder. If one
    // exists, the type is added to softwareMimes so the next start() selects it. A failing query
    // counts as none found.
    if (decoderFailure && mimeType != null && !softwareMimes.contains(mimeType)) {
      try { for (MediaCodecInfo decoder : MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, false, false)) if (decoder.softwareOnly) { softwareMimes.add(mimeType); alternativeDecoder = true; break; } } catch (Exception ignored) {}
    }
    // A decoder failure with no alternative fails at once without using the retry budget.
    if (decoderFailure && !alternativeDecoder) { playbackIssue += " No hay otro decodificador compatible disponible para este formato."; fail(); return; }
    // Delays double per retry and are capped at 8 s: retry 1 waits 1 s, 2 waits 2 s, 3 waits 4 s,
    // 4 waits 8 s; the next error fails. The token is read after releasePlayer(), so a close or
    // another start in between cancels the restart.
    if (retries >= 4) { fail(); return; } retries++; releasePlayer(); long token = generation; message.setVisibility(View.VISIBLE); placeMessage(); message.setText((playbackIssue.isEmpty() ? "Se ha interrumpido la recepción." : playbackIssue) + (decoderFailure ? " Probando un decodificador alternativo…" : " Reconectando " + retries + " / 4…")); handler.postDelayed(() -> { if (token == generation && screen != null) start(); }, Math.min(8000, 1000L << (retries - 1)));
  }
  /**
   * failed stops showControls() from scheduling an auto-hide, so the error and controls stay
   * visible.
   */
  private void fail() { releasePlayer(); failed = true; note("failed", "alternatives_exhausted"); message.setVisibility(View.VISIBLE); placeMessage(); message.setText((playbackIssue.isEmpty() ? "No se pudo determinar la causa de la interrupción." : playbackIssue) + " No se ha podido restablecer la reproducción."); showControls(); }

  /**
   * Posted so the box has its laid-out size. It fits the surface inside the box by the ratio: a
   * 1920x1080 box with ratio 4/3 first tries 1920x1440, then limits height to 1080 and width to
   * 1440.
   */
  private void fit(float ratio) { if (videoBox == null) return; videoBox.post(() -> { if (videoBox == null || surface == null) return; int width = videoBox.getWidth(), height = videoBox.getHeight(); if (width <= 0 || height <= 0) return; int w = width, h = (int) (w / ratio); if (h > height) { h = height; w = (int) (h * ratio); } surface.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER)); }); }
  void resize() { if (player != null) { VideoSize size = player.getVideoSize(); if (size.height > 0) fit(size.width * size.pixelWidthHeightRatio / size.height); } }

  /**
   * Sends position and duration in seconds. A negative duration, reported while it is unknown, is
   * clamped to 0. ended also stays true once hasEnded is set.
   */
  private void reportProgress(boolean ended) {
    if (channel == null || player == null || !hasPlayed) return; watchSavedAt = SystemClock.elapsedRealtime();
    try { JSONObject progress = new JSONObject(); progress.put("key", channel.optString("watchKey")); progress.put("position", Math.max(0, player.getCurrentPosition()) / 1000.0); progress.put("duration", Math.max(0, player.getDuration()) / 1000.0); progress.put("ended", ended || hasEnded); host.event("watch-progress:" + progress.toString()); } catch (Exception ignored) {}
  }
  /**
   * Reports progress before anything is torn down. The generation bump silences the old player's
   * listeners, and clearing the handler drops the watchdog, auto-hide and pending retries. For
   * on-demand content the position is kept so the next start() resumes there; retries is left as
   * is.
   */
  private void releasePlayer() { reportProgress(hasEnded); generation++; handler.removeCallbacksAndMessages(null); bufferingSince = 0; playingSince = 0; ExoPlayer old = player; if (old != null) { if (isVod()) resumePosition = Math.max(0, old.getCurrentPosition()); player = null; old.clearVideoSurface(); old.release(); note("release", "complete"); } }
  /**
   * Nulling every view reference makes active() false and turns late callbacks into no-ops. The
   * host is told only when notify is true, so open() can replace a session silently.
   */
  void close(boolean notify) { releasePlayer(); if (screen != null) { root.removeView(screen); screen = null; } surface = null; videoBox = null; controls = null; pause = null; favorite = null; categoryFavorite = null; message = null; position = null; channel = null; playbackIssue = ""; previewRect = null; embedded = false; resumePosition = 0; activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if (notify) host.closed(); }
  /** El motivo de interrupción no debe quedar tapado por la barra de control visible. */
  private void placeMessage() { if (message == null) return; FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) message.getLayoutParams(); if (p != null) { int controlsHeight = controls != null && controls.getVisibility() == View.VISIBLE ? Math.max(dp(120), controls.getHeight()) : 0; p.bottomMargin = controlsHeight + dp(12); message.setLayoutParams(p); } }
  /**
   * Never shown in preview mode. Auto-hide after 4 s is scheduled only while playing and not
   * failed.
   */
  void showControls() { if (controls != null && !embedded) { controls.setVisibility(View.VISIBLE); placeMessage(); handler.removeCallbacks(hide); if (player != null && player.isPlaying() && !failed) handler.postDelayed(hide, 4000); } }
  private boolean isVod() { return channel != null && (channel.optString("kind").equals("movie") || channel.optString("kind").equals("episode")); }
  /**
   * Formats milliseconds as hours, minutes and seconds; 3725000 ms gives 01:02:05. Hours are not
   * wrapped at 24.
   */
  private String clock(long msValue) { long seconds = Math.max(0, msValue / 1000), h = seconds / 3600, m = (seconds / 60) % 60, s = seconds % 60; return String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s); }
  /**
   * Shows dashes while the duration is unknown.
   */
  private void updatePosition() { if (position != null && player != null && isVod()) { long d = player.getDuration(); position.setText(clock(player.getCurrentPosition()) + " / " + (d > 0 ? clock(d) : "--:--:--") + "   ◀ / ▶  10 s"); } }
  /**
   * Clamps the target to 0 and, when the duration is known, to the duration. It also stores the
   * target as resumePosition, so a restart after an error continues from it.
   */
  private void seek(long delta) { if (player == null || !isVod()) return; if (!player.isCurrentMediaItemSeekable()) { position.setText("Esta fuente no permite avanzar o retroceder."); } else { long d = player.getDuration(), target = Math.max(0, player.getCurrentPosition() + delta); if (d > 0) target = Math.min(target, d); player.seekTo(target); resumePosition = target; updatePosition(); } showControls(); }
  /**
   * Handles keys only in full screen. Key-ups are consumed for the keys handled on key-down. D-pad
   * seeks apply only when the controls are hidden or the screen itself is focused. Up and down go
   * to focus navigation when a button is focused. Otherwise, for on-demand content, down moves
   * focus to the next enabled button, wrapping, and up returns to the screen; for live channels up
   * means next and down previous, ignoring auto-repeat. Unhandled keys only push auto-hide back to
   * 6 s.
   */
  boolean key(KeyEvent e) { if (!active() || embedded) return false; int c = e.getKeyCode(); boolean vodSeek = isVod() && (c == KeyEvent.KEYCODE_DPAD_LEFT || c == KeyEvent.KEYCODE_DPAD_RIGHT || c == KeyEvent.KEYCODE_MEDIA_REWIND || c == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); if (e.getAction() != KeyEvent.ACTION_DOWN) return vodSeek || c == KeyEvent.KEYCODE_DPAD_UP || c == KeyEvent.KEYCODE_DPAD_DOWN; if (c == KeyEvent.KEYCODE_BACK) { back(); return true; } if (vodSeek && (controls.getVisibility() != View.VISIBLE || screen.isFocused())) { seek((c == KeyEvent.KEYCODE_DPAD_LEFT || c == KeyEvent.KEYCODE_MEDIA_REWIND) ? -10000 : 10000); return true; } if (c == KeyEvent.KEYCODE_DPAD_UP || c == KeyEvent.KEYCODE_DPAD_DOWN) { if (controls.getVisibility() == View.VISIBLE && !screen.isFocused()) return false; if (isVod()) { showControls(); if (c == KeyEvent.KEYCODE_DPAD_DOWN) { LinearLayout row = (LinearLayout) ((HorizontalScrollView) controls.getChildAt(controls.getChildCount() - 1)).getChildAt(0); int focused = -1; for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).hasFocus()) focused = i; for (int step = 1; step <= row.getChildCount(); step++) { View next = row.getChildAt((focused + step) % row.getChildCount()); if (next.isEnabled()) { next.requestFocus(); break; } } } else screen.requestFocus(); } else if (e.getRepeatCount() == 0) switchChannel(c == KeyEvent.KEYCODE_DPAD_UP ? "next" : "previous"); return true; } if ((c == KeyEvent.KEYCODE_ENTER || c == KeyEvent.KEYCODE_DPAD_CENTER) && (controls.getVisibility() != View.VISIBLE || screen.isFocused())) { showControls(); pause.requestFocus(); return true; } if (c == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (player != null) { if (player.isPlaying()) player.pause(); else player.play(); } return true; } handler.removeCallbacks(hide); handler.postDelayed(hide, 6000); return false; }

  /**
   * Identifies the channel by the hex hash of its URL rather than the URL text. At 150 entries the
   * oldest line is dropped before appending.
   */
  private void note(String event, String detail) { try { JSONObject log = new JSONObject(); log.put("time", System.currentTimeMillis()); log.put("channelId", channel == null ? "" : Integer.toHexString(channel.optString("url").hashCode())); log.put("event", event); log.put("detail", detail); if (this.log.size() >= 150) this.log.removeFirst(); this.log.addLast(log.toString()); } catch (Exception ignored) {} }
  /**
   * Joins the stored JSON lines into one JSON array string, oldest first.
   */
  String diagnostics() { return "[" + String.join(",", log) + "]"; }
}
