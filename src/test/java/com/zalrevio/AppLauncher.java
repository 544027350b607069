package com.zalrevio;

import android.app.Activity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import android.location.LocationManager;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start: boots it from its launcher intent and plays the page. Each stdin line is
 * "Service action [json args]" (a bridge call), "activity Class [json extras]",
 * "broadcast action [json extras]", "local action [json extras]" (a local broadcast),
 * "permissions grant|deny" (the answer to the current screen's last request), "started" (the
 * system starts the screens the app asked for; also done after each line), "click idName|yes|no",
 * "type idName text", "back", "pause" (the current screen), "call method" (the screen's page calls its JavaScript interface),
 * "notification id" (a tap on it), "relaunch" (a fresh start from the
 * intent the app started last outside an activity), "install package [versionCode] [json meta-data]",
 * "uninstall package", "result ok|cancel|code [json extras]" (another app's answer to what the app
 * started for a result), "serve port body" (a local HTTP server), "location lat lng [provider]",
 * "provider name on|off", "unknownsources allow|deny", "camera", "frame [text]", "listen action"
 * or "wait ms"; every result the page receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        org.junit.runner.Result r = new JUnitCore().run(AppLauncher.class); r.getFailures().forEach(f -> f.getException().printStackTrace()); System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        started(page);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            try {
                if (parts[0].equals("relaunch")) started(page = page.relaunch());
                else for (Page.Result result : command(page, parts)) System.out.println(result);
                screens(page);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        for (Page.Result result : page.pump(500)) System.out.println(result);
    }

    /** The app is up: its launcher screen, and the screen it shows over it, if any. */
    private static void started(Page page) {
        System.out.println("started " + page.activity.getClass().getName()
                + (page.current == page.activity ? "" : ", showing " + page.current.getClass().getName()));
    }

    /** Extras from a JSON object: whole numbers as int, booleans as boolean, anything else as its text. */
    private static Bundle bundle(String json) throws Exception {
        JSONObject extras = new JSONObject(json);
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else bundle.putString(key, value.toString());
        }
        return bundle;
    }

    private static HttpServer server;
    private static volatile byte[] served;

    /**
     * A local HTTP server on 127.0.0.1:port (0: any free port) answering every request with body
     * ("@path": that file's bytes); a second call changes the body. Returns the port.
     */
    public static int serve(int port, String body) throws IOException {
        served = body.startsWith("@") ? Files.readAllBytes(Paths.get(body.substring(1))) : body.getBytes(StandardCharsets.UTF_8);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("served " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request);
                exchange.sendResponseHeaders(200, served.length);
                exchange.getResponseBody().write(served);
                exchange.close();
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static String textOf(String[] parts) {
        return parts.length > 2 ? parts[1] + " " + parts[2] : parts[1];
    }

    /** What the user sees change: the current screen closing with its result, screens the app started, a toast. */
    private static void screens(Page page) {
        if (page.current != page.activity && page.current.isFinishing()) {
            Intent result = shadowOf(page.current).getResultIntent();
            System.out.println("finished " + page.current.getClass().getSimpleName() + " " + shadowOf(page.current).getResultCode()
                    + (result == null ? "" : " " + result.getExtras()));
        }
        List<Intent> intents;
        do {
            intents = page.follow();
            for (Intent intent : intents) System.out.println("started " + intent + " " + intent.getExtras());
            for (Page.Result result : page.pump(intents.isEmpty() ? 0 : 200)) System.out.println(result);
        } while (!intents.isEmpty());
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    private static int toasts;

    private static List<Page.Result> command(Page page, String[] parts) throws Exception {
        String rest = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "wait":
                return page.pump(Long.parseLong(parts[1]));
            case "notification":
                return page.clickNotification(Integer.parseInt(parts[1]));
            case "pause":
                new Instrumentation().callActivityOnPause(page.current);
                return page.pump(200);
            case "permissions":
                page.answerPermissions(parts[1].equals("grant"));
                return page.pump(500);
            case "location": // location <lat> <lng> [provider]: the device's fix (gps unless named)
                String[] at = rest.split("\\s+");
                page.setLocation(at.length > 1 ? at[1] : LocationManager.GPS_PROVIDER, Double.parseDouble(parts[1]), Double.parseDouble(at[0]));
                return page.pump(200);
            case "provider": // provider <name> on|off
                shadowOf((LocationManager) page.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(parts[1], "on".equals(rest));
                return page.pump(200);
            case "unknownsources": // allow|deny: the user's setting for the app installing packages
                shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(parts[1].equals("allow"));
                return page.pump(0);
            case "camera": // the host gets a back camera
                Page.addCamera();
                return page.pump(0);
            case "frame": // frame [text]: a preview frame with a QR code of the text, or a blank one
                Page.previewFrame(page.current, parts.length > 1 ? textOf(parts) : null);
                return page.pump(200);
            case "listen": // listen <action>: prints the app's local broadcasts of that action
                LocalBroadcastManager.getInstance(page.app).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        System.out.println("local " + intent.getAction() + " " + intent.getExtras());
                    }
                }, new IntentFilter(parts[1]));
                return page.pump(0);
            case "started":
                return page.pump(500); // screens(page) follows after each line
            case "click": // click <id name>[:index] [long] | yes | no
                if ("long".equals(rest)) page.click(parts[1], true);
                List<Page.Result> clicked = "long".equals(rest) ? new java.util.ArrayList<>() : page.click(parts[1]);
                clicked.addAll(page.pump(500));
                return clicked;
            case "type":
                ((android.widget.TextView) page.shown(parts[1])).setText(rest);
                return page.pump(0);
            case "call": // call <method>: the page in the current screen calls its JavaScript interface
                page.current.getClass().getMethod(parts[1]).invoke(page.current);
                return page.pump(500);
            case "back":
                page.current.onBackPressed();
                return page.pump(500);
            case "local":
            case "activity":
            case "broadcast":
                Intent intent = parts[0].equals("activity")
                        ? new Intent().setComponent(new ComponentName(page.app, parts[1]))
                        : new Intent(parts[1]).setPackage(page.app.getPackageName());
                if (rest != null) intent.putExtras(bundle(rest));
                if (parts[0].equals("activity")) page.start(intent);
                else if (parts[0].equals("local")) LocalBroadcastManager.getInstance(page.app).sendBroadcast(intent);
                else page.app.sendBroadcast(intent);
                return page.pump(500);
            case "install": // install <package> [versionCode] [json meta-data]
                String[] more = rest == null ? new String[0] : rest.split("\\s+", 2);
                boolean versioned = more.length > 0 && !more[0].startsWith("{");
                String meta = versioned ? (more.length > 1 ? more[1] : null) : rest;
                page.install(parts[1], versioned ? Integer.parseInt(more[0]) : 0, meta == null ? null : bundle(meta));
                return page.pump(0);
            case "uninstall":
                page.uninstall(parts[1]);
                return page.pump(0);
            case "result": // result ok|cancel|<code> [json extras]
                int code = parts[1].equals("ok") ? Activity.RESULT_OK
                        : parts[1].equals("cancel") ? Activity.RESULT_CANCELED : Integer.parseInt(parts[1]);
                return page.answer(code, rest == null ? null : new Intent().putExtras(bundle(rest)));
            case "serve":
                serve(Integer.parseInt(parts[1]), rest);
                return page.pump(0);
            case "choose": // the item at that index in the dialog shown last
                page.choose(Integer.parseInt(parts[1]));
                return page.pump(300);
            case "swipe": // the pager to that page
                page.swipe(Integer.parseInt(parts[1]));
                return page.pump(300);
            case "answer": // answer ok|cancel: the camera or gallery answers the last request
                page.answer(parts[1].equals("ok"));
                return page.pump(500);
            case "network": // network wifi|mobile|none
                page.network(parts[1]);
                return page.pump(300);
            case "video": // video end: the playing video reaches its end
                page.endVideo();
                return page.pump(300);
            default:
                String callbackId = page.exec(parts[0], parts.length > 1 ? parts[1] : "", rest);
                List<Page.Result> results = page.await(callbackId, 5000);
                results.addAll(page.pump(200));
                return results;
        }
    }
}
