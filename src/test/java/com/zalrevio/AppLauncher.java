package com.zalrevio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
 * "broadcast action [json extras]", "permissions grant|deny" (the answer to the current screen's
 * last request), "notification id" (a tap on it), "relaunch" (a fresh start from the intent the
 * app started last outside an activity), "install package [json meta-data]", "uninstall package",
 * "result ok|cancel [json extras]" (another app's answer to what the app started for a result),
 * "serve port body" (a local HTTP server), "follow" (the host opens the screen the app started
 * last), "click idName [index]" (a tap on that view, or on its child at index, in the current screen
 * or its popup), "back", "call method" (a page calling the screen's JavaScript interface method) or
 * "wait ms"; every result the page receives is printed, and each toast as "TOAST text".
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        System.exit(new JUnitCore().run(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        System.out.println("started " + page.activity.getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            try {
                if (parts[0].equals("relaunch")) page = page.relaunch();
                else for (Page.Result result : command(page, parts)) System.out.println(result);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        for (Page.Result result : page.pump(500)) System.out.println(result);
    }

    /** Extras from a JSON object: whole numbers as int, anything else as its text. */
    private static Bundle bundle(String json) throws Exception {
        JSONObject extras = new JSONObject(json);
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) bundle.putInt(key, (Integer) value);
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

    private static List<Page.Result> command(Page page, String[] parts) throws Exception {
        String rest = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "wait":
                return page.pump(Long.parseLong(parts[1]));
            case "notification":
                return page.clickNotification(Integer.parseInt(parts[1]));
            case "permissions":
                page.answerPermissions(parts[1].equals("grant"));
                return page.pump(500);
            case "activity":
            case "broadcast":
                Intent intent = parts[0].equals("activity")
                        ? new Intent().setComponent(new ComponentName(page.app, parts[1]))
                        : new Intent(parts[1]).setPackage(page.app.getPackageName());
                if (rest != null) intent.putExtras(bundle(rest));
                if (parts[0].equals("activity")) page.start(intent);
                else page.app.sendBroadcast(intent);
                return page.pump(500);
            case "install":
                page.install(parts[1], rest == null ? null : bundle(rest));
                return page.pump(0);
            case "uninstall":
                page.uninstall(parts[1]);
                return page.pump(0);
            case "result":
                return page.answer(parts[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        rest == null ? null : new Intent().putExtras(bundle(rest)));
            case "follow":
                page.follow();
                return page.pump(500);
            case "click":
                page.click(parts[1], rest == null ? -1 : Integer.parseInt(rest));
                return page.pump(500);
            case "back":
                page.current.onBackPressed();
                return page.pump(500);
            case "call":
                page.current.getClass().getMethod(parts[1]).invoke(page.current);
                return page.pump(500);
            case "serve":
                serve(Integer.parseInt(parts[1]), rest);
                return page.pump(0);
            default:
                List<Page.Result> results = page.await(page.exec(parts[0], parts.length > 1 ? parts[1] : "", rest), 5000);
                results.addAll(page.pump(200));
                return results;
        }
    }
}
