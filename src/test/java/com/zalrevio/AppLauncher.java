package com.zalrevio;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start: boots it from its launcher intent and plays the page. Each stdin line is
 * "Service action [json args]" (a bridge call), "activity Class [json extras]",
 * "broadcast action [json extras]", "local action [json extras]" (a local broadcast),
 * "permissions grant|deny" (the answer to the current screen's last request), "started" (the
 * system starts the screens the app asked for), "click idName|yes|no", "type idName text", "back"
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
        System.out.println("started " + page.activity.getClass().getName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            try {
                for (Page.Result result : command(page, parts)) System.out.println(result);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        for (Page.Result result : page.pump(500)) System.out.println(result);
    }

    private static List<Page.Result> command(Page page, String[] parts) throws Exception {
        String rest = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "wait":
                return page.pump(Long.parseLong(parts[1]));
            case "permissions":
                page.answerPermissions(parts[1].equals("grant"));
                return page.pump(500);
            case "started":
                System.out.println("started " + page.follow());
                return page.pump(500);
            case "click":
                List<Page.Result> clicked = page.click(parts[1]);
                clicked.addAll(page.pump(500));
                return clicked;
            case "type":
                ((android.widget.TextView) page.find(parts[1])).setText(rest);
                return page.pump(0);
            case "back":
                page.current.onBackPressed();
                return page.pump(500);
            case "local":
            case "activity":
            case "broadcast":
                Intent intent = parts[0].equals("activity")
                        ? new Intent().setComponent(new ComponentName(page.app, parts[1]))
                        : new Intent(parts[1]).setPackage(page.app.getPackageName());
                if (rest != null) {
                    JSONObject extras = new JSONObject(rest);
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        intent.putExtra(key, extras.getString(key));
                    }
                }
                if (parts[0].equals("activity")) page.start(intent);
                else if (parts[0].equals("local")) LocalBroadcastManager.getInstance(page.app).sendBroadcast(intent);
                else page.app.sendBroadcast(intent);
                return page.pump(500);
            default:
                List<Page.Result> results = page.await(page.exec(parts[0], parts.length > 1 ? parts[1] : "", rest), 5000);
                results.addAll(page.pump(200));
                return results;
        }
    }
}
