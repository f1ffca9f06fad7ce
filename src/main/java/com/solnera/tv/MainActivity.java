/*
 * Hosts a web interface served from bundled assets, next to a native player and a device licence
 * check. The page calls NativeBridge methods with a request id, and work runs on the UI thread or
 * a three-thread pool. Answers return through result() to window.__augustaNativeResult. The
 * requests and connections maps, keyed by id, are shared by fetches, cancel() and cancelAll(),
 * which onPause, playback open/release and onDestroy invoke. exportId and exportContent carry one
 * pending export from saveText to onActivityResult. leaseCheck polls every two seconds and stops
 * playback when the licence stops being valid.
 */
package com.solnera.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class MainActivity extends Activity {
    /**
     * Page origin: navigation outside this prefix is refused, the interceptor serves assets for
     * its host, and a playback URL starting with ORIGIN plus demo.mp4 is rewritten to the bundled
     * asset.
     */
    private static final String ORIGIN="https://augusta.invalid/";
    /**
     * fileCb holds the pending file chooser callback between onShowFileChooser and
     * onActivityResult request 41, and is set back to null once it has been answered.
     */
    private FrameLayout root; private WebView web; private ValueCallback<Uri[]> fileCb; private PlayerEngine engine; private DeviceLicense license;
    /**
     * Set true in onResume and false in onPause; playback open throws while it is false, so the
     * player only starts in a resumed activity.
     */
    private boolean foreground;
    /**
     * Runs leaseCheck on the main looper, where engine and web may be touched; onDestroy removes
     * all its callbacks to end the loop.
     */
    private final Handler leaseHandler=new Handler(Looper.getMainLooper());
    // Stops active playback as soon as the device licence stops being valid
    private final Runnable leaseCheck=new Runnable(){@Override public void run(){if(engine!=null&&engine.active()&&!license.valid()){engine.close(true);js("window.dispatchEvent(new Event('augusta-license-lost')); ");}leaseHandler.postDelayed(this,2000);}};
    /**
     * Shared by licensing calls, fetches and export writes; shutdownNow in onDestroy interrupts
     * whatever is still running.
     */
    private final ExecutorService network=Executors.newFixedThreadPool(3);
    /**
     * Keyed by page request id; request() registers both maps, and cancel/cancelAll use them to
     * interrupt the task and disconnect the socket so a blocking read returns.
     */
    private final ConcurrentHashMap<String,HttpURLConnection> connections=new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String,FutureTask<Void>> requests=new ConcurrentHashMap<>();
    /**
     * Only one export can be pending: saveText refuses while exportId is set, and onActivityResult
     * clears both before writing.
     */
    private String exportId,exportContent;
    @Override public void onCreate(Bundle s){ super.onCreate(s); root=new FrameLayout(this); web=new WebView(this); root.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); setContentView(root);
        // On API 30 and later padding uses system bar plus cutout insets; older versions fall back
        // to system window insets. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v,i)->{Insets insets=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R?i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()):null;if(insets!=null)v.setPadding(insets.left,insets.top,insets.right,insets.bottom);else v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});
        // If the licence cannot be built, a message replaces the content and the early return
        // leaves engine null, the page unloaded and the lease check unscheduled, which is why
        // lifecycle methods test engine for null.
        try{license=new DeviceLicense(this);}catch(Exception e){TextView t=new TextView(this);t.setText("Falta la configuración del servidor de licencias. Instala un paquete configurado por Augusta TV.");setContentView(t);return;}
        // preview shows the page over the player with bars visible; fullscreen makes it INVISIBLE
        // and hides bars. Each event name is quoted with JSONObject.quote before it reaches
        // window.androidPlayerEvent.
        engine=new PlayerEngine(this,root,new PlayerEngine.Host(){public void event(String e){if(e.equals("preview")){web.setVisibility(View.VISIBLE);web.requestFocus();bars(false);}else if(e.equals("fullscreen")){web.setVisibility(View.INVISIBLE);bars(true);}js("window.androidPlayerEvent&&window.androidPlayerEvent("+JSONObject.quote(e)+");");}public void closed(){web.setVisibility(View.VISIBLE);web.requestFocus();bars(false);js("window.androidPlayerEvent&&window.androidPlayerEvent('closed');");}});
        // Only a change of width or height reaches the engine; a view that moves without resizing
        // does not.
        root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{if(engine!=null&&(r-l!=orr-ol||b-t!=ob-ot))engine.viewportChanged();});
        // File access is off, while content access stays on for content URIs such as those from
        // the document picker.
        WebSettings ws=web.getSettings(); ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setAllowContentAccess(true); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); web.setBackgroundColor(0xff09121d); web.setFocusableInTouchMode(true); web.requestFocus();
        // The bridge name must match the removeJavascriptInterface call in onDestroy.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); web.addJavascriptInterface(new NativeBridge(),"AugustaAndroid");
        // The app origin is served from bundled assets; foreign hosts may only load images
        web.setWebViewClient(new WebViewClient(){public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){Uri u=r.getUrl(); if(!"augusta.invalid".equals(u.getHost())){String dest=r.getRequestHeaders().get("Sec-Fetch-Dest");if(("https".equals(u.getScheme())||"http".equals(u.getScheme()))&&!r.isForMainFrame()&&(dest==null||"image".equals(dest)))return null;return missing();}String p=u.getPath(); if(p==null||p.equals("/"))p="/index.html"; if(p.contains("..")||p.contains("\\"))return missing();try{String type=p.endsWith(".html")?"text/html":p.endsWith(".js")?"application/javascript":p.endsWith(".css")?"text/css":p.endsWith(".json")?"application/json":p.endsWith(".png")?"image/png":p.endsWith(".svg")?"image/svg+xml":"application/octet-stream"; return new WebResourceResponse(type,"UTF-8",getAssets().open(p.substring(1)));}catch(IOException e){return missing();}}public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return !r.getUrl().toString().startsWith(ORIGIN);}});
        // A previous callback is answered with null before it is replaced, and a missing picker
        // answers the new one with null at once, so the page never waits forever. Returning true
        // claims the callback.
        web.setWebChromeClient(new WebChromeClient(){public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){if(fileCb!=null)fileCb.onReceiveValue(null);fileCb=cb;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");try{startActivityForResult(i,41);}catch(Exception e){fileCb.onReceiveValue(null);fileCb=null;}return true;}});
        // Back gestures on API 33 and later go through the dispatcher; older versions reach back()
        // via onBackPressed and dispatchKeyEvent. The page loads after the clients are set, so its
        // first request is intercepted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::back); web.loadUrl(ORIGIN);
        // leaseCheck reposts itself, so this single post starts a check every two seconds.
        leaseHandler.postDelayed(leaseCheck,2000); }
    /**
     * Empty 404 for paths with two dots or a backslash, missing assets, and foreign requests other
     * than http(s) subresources whose Sec-Fetch-Dest is absent or image.
     */
    private WebResourceResponse missing(){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",null,new ByteArrayInputStream(new byte[0]));}
    /**
     * No-op once onDestroy has nulled web; evaluateJavascript is called on the UI thread, which is
     * why result() posts through runOnUiThread.
     */
    private void js(String script){if(web!=null)web.evaluateJavascript(script,null);}
    /**
     * id and payload become JS string literals, ok becomes true or false; for example id a1,
     * false, x gives window.__augustaNativeResult("a1",false,"x").
     */
    private void result(String id,boolean ok,String payload){runOnUiThread(()->js("window.__augustaNativeResult("+JSONObject.quote(id)+","+ok+","+JSONObject.quote(payload)+");"));}
    /**
     * Allows 1 to 80 ASCII letters, digits or hyphens; calls with any other id are dropped without
     * a reply, since ids are both map keys and script text.
     */
    private boolean validId(String id){return id!=null&&id.matches("[a-zA-Z0-9-]{1,80}");}
    /**
     * cancel(true) interrupts the worker, and disconnect unblocks a socket read that is not
     * checking the interrupt flag.
     */
    private void cancelAll(){for(FutureTask<Void> t:requests.values())t.cancel(true);requests.clear();for(HttpURLConnection c:connections.values())c.disconnect();connections.clear();}
    /**
     * Hidden bars return briefly on swipe; before API 30 the immersive sticky flags do the same,
     * and 0 restores them.
     */
    private void bars(boolean hide){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){var c=getWindow().getInsetsController();if(c==null)return;if(hide){c.hide(WindowInsets.Type.systemBars());c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}else c.show(WindowInsets.Type.systemBars());}else getWindow().getDecorView().setSystemUiVisibility(hide?View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY:0);}
    /**
     * A fullscreen player consumes back first; otherwise the page's androidBack decides.
     */
    private void back(){if(engine!=null&&engine.fullscreen())engine.back();else js("window.androidBack&&window.androidBack();");}
    @Override public void onBackPressed(){back();}
    /**
     * BACK down events are consumed too, so back() runs once per press, on key up, and the system
     * never handles it. Other keys go to the engine before normal dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){if(e.getKeyCode()==KeyEvent.KEYCODE_BACK){if(e.getAction()==KeyEvent.ACTION_UP)back();return true;}if(engine!=null&&engine.key(e))return true;return super.dispatchKeyEvent(e);}
    @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);if(engine!=null)engine.resize();}
    /**
     * For request 41, parseResult yields null when cancelled. For 42, fields are cleared before
     * the write so a new export can start; mode wt truncates an existing file.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);if(req==41&&fileCb!=null){fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res,data));fileCb=null;}if(req==42&&exportId!=null){String id=exportId,content=exportContent;exportId=null;exportContent=null;if(res==RESULT_OK&&data!=null&&data.getData()!=null){Uri target=data.getData();network.execute(()->{try(OutputStream out=getContentResolver().openOutputStream(target,"wt")){if(out==null)throw new IOException();out.write(content.getBytes("UTF-8"));result(id,true,"Archivo guardado.");}catch(Exception e){result(id,false,"No se pudo guardar el archivo.");}});}else result(id,false,"Exportación cancelada.");}}
    /**
     * Leaving the foreground closes active playback and cancels fetches, then notifies the page
     * through androidSuspended before web.onPause.
     */
    @Override protected void onPause(){foreground=false;if(engine!=null&&engine.active())engine.close(true);cancelAll();if(web!=null){js("window.androidSuspended&&window.androidSuspended();");web.onPause();}super.onPause();}
    @Override protected void onResume(){super.onResume();foreground=true;if(web!=null)web.onResume();}
    /**
     * The lease loop stops first so it cannot reach a closed engine; the interface is removed and
     * web nulled so later js() calls do nothing.
     */
    @Override protected void onDestroy(){leaseHandler.removeCallbacksAndMessages(null);if(engine!=null)engine.close(false);cancelAll();network.shutdownNow();if(fileCb!=null)fileCb.onReceiveValue(null);if(web!=null){web.removeJavascriptInterface("AugustaAndroid");root.removeView(web);web.destroy();web=null;}super.onDestroy();}

    /**
     * Page calls arrive off the UI thread, so each method hops to runOnUiThread or the pool before
     * touching views or blocking.
     */
    public final class NativeBridge{
        /**
         * The 100 ms delay gives the requested focus time to settle before the keyboard is shown.
         */
        @JavascriptInterface public void searchKeyboard(boolean open){runOnUiThread(()->{InputMethodManager m=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);if(m==null||web==null)return;if(open){web.requestFocus();web.postDelayed(()->m.showSoftInput(web,InputMethodManager.SHOW_IMPLICIT),100);}else m.hideSoftInputFromWindow(web.getWindowToken(),0);});}
        @JavascriptInterface public void exit(){runOnUiThread(MainActivity.this::finish);}
        /**
         * body is parsed before dispatch, so unparseable input fails every action. exchange
         * replies with the licence string as is; unknown actions throw and get the generic
         * message. Only IOException messages reach the page.
         */
        @JavascriptInterface public void licensingCall(String id,String action,String body){if(!validId(id))return;network.execute(()->{try{JSONObject in=new JSONObject(body);JSONObject out=new JSONObject();if(action.equals("identity"))out=license.identity();else if(action.equals("sign"))out.put("signature",license.sign(in.getString("message")));else if(action.equals("exchange")){result(id,true,license.exchange(in.getString("route"),in.getJSONObject("body")));return;}else if(action.equals("accept")){license.accept(in.getString("token"));out.put("ok",true);}else if(action.equals("clear")){license.clear();out.put("ok",true);}else if(action.equals("payment")){String url=license.paymentUrl();runOnUiThread(()->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception e){}});out.put("ok",true);}else throw new SecurityException();result(id,true,out.toString());}catch(Exception e){result(id,false,e instanceof IOException&&e.getMessage()!=null?e.getMessage():"No se pudo comprobar la licencia de este dispositivo.");}});}
        /**
         * request() checks interruption between redirect hops and reads, and an interrupted task
         * sends no result, so a cancelled id gets no reply.
         */
        @JavascriptInterface public void cancel(String id){FutureTask<Void> t=requests.remove(id);if(t!=null)t.cancel(true);HttpURLConnection c=connections.remove(id);if(c!=null)c.disconnect();}
        /**
         * open needs an active licence and foreground, cancels pending fetches, and keeps the page
         * visible and focused only in preview mode. Every action except diagnostics replies with
         * {}; unknown actions throw and fail.
         */
        @JavascriptInterface public void playback(String id,String action,String payload){if(!validId(id))return;runOnUiThread(()->{try{if(action.equals("open")){license.requireActive();if(!foreground)throw new IOException();JSONObject o=new JSONObject(payload);if(o.optString("url").startsWith(ORIGIN+"demo.mp4"))o.put("url","asset:///demo.mp4");cancelAll();engine.open(o);web.setVisibility(o.optBoolean("preview")?View.VISIBLE:View.INVISIBLE);bars(!o.optBoolean("preview"));if(o.optBoolean("preview"))web.requestFocus();}else if(action.equals("release")){engine.close(false);web.setVisibility(View.VISIBLE);bars(false);cancelAll();}else if(action.equals("fullscreen")){engine.expand();web.setVisibility(View.INVISIBLE);bars(true);}else if(action.equals("toggle-pause")){engine.togglePlayback();}else if(action.equals("bounds"))engine.bounds(new JSONObject(payload).optJSONObject("bounds"));else if(action.equals("category-favorite"))engine.setCategoryFavorite(new JSONObject(payload).optBoolean("value"));else if(action.equals("favorite"))engine.setFavorite(new JSONObject(payload).optBoolean("value"));else if(!action.equals("diagnostics"))throw new IOException();if(action.equals("diagnostics"))result(id,true,engine.diagnostics());else result(id,true,"{}");}catch(Exception e){result(id,false,"No se pudo abrir el canal.");}});}
        // Redirects are followed by hand (at most five) so every hop stays on http(s) without user info
        @JavascriptInterface public void request(String id,String target){if(!validId(id))return;FutureTask<Void> task=new FutureTask<>(()->{HttpURLConnection c=null;try{license.requireActive();URL u=new URL(target);if(!u.getProtocol().equals("https")&&!u.getProtocol().equals("http"))throw new IOException();if(u.getUserInfo()!=null)throw new IOException();for(int redirect=0;redirect<=5;redirect++){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();c=(HttpURLConnection)u.openConnection();connections.put(id,c);c.setInstanceFollowRedirects(false);c.setConnectTimeout(10000);c.setReadTimeout(10000);c.setRequestProperty("User-Agent","AugustaTV/14 Android");int code=c.getResponseCode();if(code>=300&&code<400){String location=c.getHeaderField("Location");c.disconnect();c=null;if(location==null||redirect==5)throw new IOException();u=new URL(u,location);if(!u.getProtocol().equals("https")&&!u.getProtocol().equals("http")||u.getUserInfo()!=null)throw new IOException();continue;}if(code<200||code>=300)throw new IOException();try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[16384];int n;while((n=in.read(b))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedIOException();if(out.size()+n>24*1024*1024)throw new IOException();out.write(b,0,n);}if(!Thread.currentThread().isInterrupted())result(id,true,out.toString("UTF-8"));}return;}}catch(Exception e){if(!Thread.currentThread().isInterrupted())result(id,false,"No se pudo conectar con la fuente. Comprueba la cuenta y la conexión.");}finally{requests.remove(id);connections.remove(id);if(c!=null)c.disconnect();}},null);requests.put(id,task);network.execute(task);}
        /**
         * Content is capped at 24*1024*1024, that is 25165824 chars. Characters such as slash,
         * colon or quote become underscores, .m3u or .m3u8 names get the playlist type, and a
         * missing picker resets the export state.
         */
        @JavascriptInterface public void saveText(String id,String suggested,String content){if(!validId(id))return;runOnUiThread(()->{if(!license.valid()){result(id,false,"Valida tu licencia para continuar.");return;}if(exportId!=null){result(id,false,"Termina primero la exportación abierta.");return;}if(content==null||content.length()>24*1024*1024){result(id,false,"Archivo demasiado grande.");return;}String name=suggested==null?"AugustaTV.json":suggested.replaceAll("[\\\\/:*?\"<>|]","_");exportId=id;exportContent=content;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(name.endsWith(".m3u")||name.endsWith(".m3u8")?"audio/x-mpegurl":"application/json");i.putExtra(Intent.EXTRA_TITLE,name);try{startActivityForResult(i,42);}catch(Exception e){exportId=null;exportContent=null;result(id,false,"No hay un selector de archivos disponible.");}});}
    }
}
