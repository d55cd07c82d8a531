package ru.taltavia.faktura.multibank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidkeystore.AndroidKeyStoreProvider;
import bankserver.BankServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import googlemaps.GoogleMapsStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.taltavia.faktura.multibank.ui.activity.MainActivity;
import ru.taltavia.faktura.network.service.RequestService;

/**
 * Starts the stand-in of the bank's server on its port (8787), then the app as Android does, with Robolectric
 * as the host, and prints what the screen shows.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ru.taltavia.faktura.multibank.AppMain
 */
public class AppMain {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        BankServer server;
        try {
            server = BankServer.start(BankServer.DEFAULT_PORT);
        } catch (IOException e) {
            throw new IllegalStateException("The bank server stand-in could not start", e);
        }
        Result result = new JUnitCore().run(Request.method(Boot.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches MainActivity from the launcher intent and does the host's part until the app is idle. */
    public static MainActivity launch() {
        AndroidKeyStoreProvider.install();
        GoogleMapsStandIn.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        runHost();
        return controller.get();
    }

    /** The host's part: runs each started service and idles the main looper until every request has its answer. */
    public static void runHost() {
        Application app = RuntimeEnvironment.getApplication();
        List<RequestService> running = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                if (RequestService.class.getName().equals(started.getComponent().getClassName())) {
                    running.add(Robolectric.buildService(RequestService.class, started).create().startCommand(0, 1).get());
                }
                continue;
            }
            running.removeIf(service -> shadowOf(service).isStoppedBySelf());
            if (running.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The host's part of the bank's card page that the app's WebView opened (pages are not loaded on this host): the
     * card entered in the page's form, sent to the page's address, then the WebView sent where the page sends it
     * (the app's back URL), as a page's navigation reaches the app's WebViewClient.
     */
    public static void enterCardOnPage(WebView webView, String pan, String expiry, String cvc) {
        String page = shadowOf(webView).getLastLoadedUrl();
        JsonObject answer;
        try {
            HttpURLConnection form = (HttpURLConnection) new URL(page).openConnection();
            form.setRequestMethod("POST");
            form.setDoOutput(true);
            form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = form.getOutputStream()) {
                out.write(("pan=" + URLEncoder.encode(pan, "UTF-8") + "&expiry=" + URLEncoder.encode(expiry, "UTF-8")
                        + "&cvc=" + URLEncoder.encode(cvc, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = form.getInputStream()) {
                answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("response");
            }
        } catch (IOException e) {
            throw new IllegalStateException("The card page " + page + " did not answer", e);
        }
        if (answer.get("result").getAsInt() != 0) {
            throw new IllegalStateException("The card page refused the card: " + answer.get("message").getAsString());
        }
        String location = answer.getAsJsonObject("object").get("location").getAsString();
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location)) {
            webView.loadUrl(location);
        }
        runHost();
    }

    /** The visible texts of the screen, top to bottom. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (hint != null && hint.length() > 0) texts.add("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(visibleTexts(group.getChildAt(i)));
        }
        return texts;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Boot {
        @Test
        public void run() {
            MainActivity activity = launch();
            System.out.println("[app] " + activity.getClass().getSimpleName() + ", screen: "
                    + activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            for (String text : visibleTexts(activity.getWindow().getDecorView())) {
                System.out.println("[app] " + text);
            }
        }
    }
}
