package com.solnera.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solnera.tv.MainActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * The start, a stand-in for the device: under Robolectric it installs the stand-ins, starts the
 * licence server stand-in and launches MainActivity as the launcher would. Since the WebView runs
 * no JavaScript there, it then plays the page's part: it reads the page's calls from a file, one a
 * line (the bridge method's name, then its arguments separated by spaces, the last taking the rest
 * of the line), passes each to the AugustaAndroid object, lets the main looper and the workers run
 * and prints every script that the app evaluates in the page, as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("augusta.calls", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PageScripts.echo = System.out;
        MainActivity activity = launch().get();
        Object bridge = page(activity).getJavascriptInterface("AugustaAndroid");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("augusta.calls")))) {
            if (line.isBlank()) continue;
            String[] call = line.split(" ", 2);
            Method method = null;
            for (Method m : bridge.getClass().getMethods()) if (m.getName().equals(call[0]) && m.isAnnotationPresent(JavascriptInterface.class)) method = m;
            if (method == null) throw new IllegalArgumentException("No bridge method: " + call[0]);
            int count = method.getParameterCount();
            String[] words = count == 0 ? new String[0] : call[1].split(" ", count);
            Object[] arguments = new Object[count];
            for (int i = 0; i < count; i++) arguments[i] = method.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(words[i]) : words[i];
            // The bridge method runs here on the test's own thread, unlike a device, where the
            // WebView calls @JavascriptInterface methods on a background thread of its own, so
            // thread handoffs inside the app are not exercised as they would be there.
            method.invoke(bridge, arguments);
            // Calls with an id and more arguments are answered through window.__augustaNativeResult.
            await(activity, count >= 2 ? "__augustaNativeResult(" + JSONObject.quote(words[0]) + "," : null, 15000);
        }
    }

    /** Installs the stand-ins, starts the licence server stand-in and launches MainActivity. */
    public static ActivityController<MainActivity> launch() throws Exception {
        AndroidKeyStoreStub.install();
        LicenseServerStub.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The activity's WebView, seen through the stand-in that keeps its scripts. */
    public static PageScripts page(MainActivity activity) {
        return Shadow.extract(find(activity.getWindow().getDecorView()));
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the main looper, advancing its clock, until the page gets a script holding fragment or
     * the time runs out; with a null fragment it runs for a short while. Returns that script, or null.
     */
    public static String await(MainActivity activity, String fragment, long timeoutMillis) throws InterruptedException {
        String[] found = {null};
        until(() -> {
            for (String script : page(activity).scripts) if (found[0] == null && fragment != null && script.contains(fragment)) found[0] = script;
            return found[0] != null;
        }, fragment == null ? 300 : timeoutMillis);
        return found[0];
    }

    /** Runs the main looper, advancing its clock, until the condition holds or the time runs out. */
    public static boolean until(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            // Each round moves Robolectric's simulated clock ahead by 50 ms but sleeps only about
            // 10 ms of real time, so delayed posts on the main looper come due far sooner than on
            // a device's wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
