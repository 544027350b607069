package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * The app's start: boots it from its launcher intent and plays the page. Each stdin line is
 * "Service action [json args]" (a bridge call), "activity Class [json extras]",
 * "broadcast action [json extras]", "permissions grant|deny" (the answer to the current screen's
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
                screens(page);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
        for (Page.Result result : page.pump(500)) System.out.println(result);
    }

    private static String textOf(String[] parts) {
        return parts.length > 2 ? parts[1] + " " + parts[2] : parts[1];
    }

    /** JSON booleans as boolean extras, anything else as a string. */
    private static void putExtras(Intent intent, JSONObject extras) throws Exception {
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (extras.get(key) instanceof Boolean) intent.putExtra(key, extras.getBoolean(key));
            else intent.putExtra(key, extras.getString(key));
        }
    }

    /** What the user sees change: screens the app started, a toast, the current screen closing with its result. */
    private static void screens(Page page) {
        for (Intent intent : page.runStarted()) System.out.println("started " + intent + " " + intent.getExtras());
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        if (page.current != page.activity && page.current.isFinishing()) {
            Intent result = shadowOf(page.current).getResultIntent();
            System.out.println("finished " + page.current.getClass().getSimpleName() + " " + shadowOf(page.current).getResultCode()
                    + (result == null ? "" : " " + result.getExtras()));
            page.current = page.activity;
        }
    }

    private static int toasts;

    private static List<Page.Result> command(Page page, String[] parts) throws Exception {
        String rest = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "wait":
                return page.pump(Long.parseLong(parts[1]));
            case "permissions":
                page.answerPermissions(parts[1].equals("grant"));
                return page.pump(500);
            case "install": // install <package> <versionCode>: on the host
                page.installPackage(parts[1], Integer.parseInt(parts[2]));
                return page.pump(0);
            case "unknownsources": // allow|deny: the user's setting for the app installing packages
                shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(parts[1].equals("allow"));
                return page.pump(0);
            case "result": // result <code> [json extras]: the screen started last for a result finishes
                Intent data = new Intent();
                if (rest != null) putExtras(data, new JSONObject(rest));
                page.deliverResult(Integer.parseInt(parts[1]), data);
                return page.pump(200);
            case "camera": // the host gets a back camera
                Page.addCamera();
                return page.pump(0);
            case "frame": // frame [text]: a preview frame with a QR code of the text, or a blank one
                Page.previewFrame(page.current, parts.length > 1 ? textOf(parts) : null);
                return page.pump(200);
            case "click": // click <view id name> on the current screen
                page.current.findViewById(page.app.getResources().getIdentifier(parts[1], "id", page.app.getPackageName())).performClick();
                return page.pump(200);
            case "listen": // listen <action>: prints the app's local broadcasts of that action
                LocalBroadcastManager.getInstance(page.app).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        System.out.println("local " + intent.getAction() + " " + intent.getExtras());
                    }
                }, new IntentFilter(parts[1]));
                return page.pump(0);
            case "activity":
            case "broadcast":
                Intent intent = parts[0].equals("activity")
                        ? new Intent().setComponent(new ComponentName(page.app, parts[1]))
                        : new Intent(parts[1]).setPackage(page.app.getPackageName());
                if (rest != null) putExtras(intent, new JSONObject(rest));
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
