package com.zalrevio;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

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
 * "broadcast action [json extras]", "pause" (the current screen), "permissions grant|deny" (the answer to the current screen's
 * last request) or "wait ms"; every result the page receives is printed.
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
            case "pause":
                new Instrumentation().callActivityOnPause(page.current);
                return page.pump(200);
            case "permissions":
                page.answerPermissions(parts[1].equals("grant"));
                return page.pump(500);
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
                else page.app.sendBroadcast(intent);
                return page.pump(500);
            default:
                List<Page.Result> results = page.await(page.exec(parts[0], parts.length > 1 ? parts[1] : "", rest), 5000);
                results.addAll(page.pump(200));
                return results;
        }
    }
}
