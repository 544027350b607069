/*
 * Launches the app with Page and reads what each analytics agent logged through ShadowLog. This
 * checks that the agents started with the build's keys and that pausing the activity logs a
 * session with ordered times. It also checks that MTalkingData's track action logs its event with
 * parsed parameters or rejects a short argument list.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.tencent.bugly.crashreport.CrashReport;
import com.zalrevio.Page;
import com.zalrevio.core.activity.DaemonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** MBugly, MRazor and MTalkingData: started with the app, on the keys of the debug build. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    /** What the agent logged under its tag. */
    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    @Test
    public void appStartsThemWithItsBuildKeysAndRazorKeepsEachSession() {
        assertEquals("b0f1c2d302", CrashReport.getAppID());
        assertTrue(logged("UmsAgent").contains("init key a7e1c0r2 at https://analytics.example/ums"));
        assertTrue(logged("TCAgent").contains("init key TD0000A2 channel official"));
        assertTrue(logged("TCAgent").contains("report uncaught exceptions true"));

        new Instrumentation().callActivityOnPause(page.activity);
        // The pause logs a session line last; by position, word 1 is the activity class and words
        // 3 and 5 are the resume and pause times.
        String session = logged("UmsAgent").get(logged("UmsAgent").size() - 1);
        String[] words = session.split(" ");
        assertEquals("session " + DaemonActivity.class.getName(), words[0] + " " + words[1]);
        long resumed = Long.parseLong(words[3]), paused = Long.parseLong(words[5]);
        assertTrue(paused >= resumed && resumed > 0);
        assertTrue(session.endsWith("(key a7e1c0r2)"));
    }

    @Test
    public void trackRecordsTheEventWithItsParametersOrNone() throws Exception {
        // The third argument is a JSON object passed as a string; the empty string in the next
        // call is logged as params null.
        page.exec("MTalkingData", "track", "[\"login\",\"home\",\"{\\\"user\\\":\\\"u1\\\",\\\"n\\\":2}\"]");
        page.exec("MTalkingData", "track", "[\"logout\",\"me\",\"\"]");
        page.pump(100);
        List<String> events = logged("TCAgent");
        // The two events are logged in call order, so login is second to last.
        String login = events.get(events.size() - 2);
        assertTrue(login, login.startsWith("event login label home params {"));
        assertTrue(login, login.contains("user=u1") && login.contains("n=2"));
        assertEquals("event logout label me params null", events.get(events.size() - 1));

        // With only two arguments the call ends with a JSON_EXCEPTION status and, as the size
        // check shows, logs no event.
        List<Page.Result> missing = page.call("MTalkingData", "track", "[\"login\",\"home\"]");
        assertEquals("JSON_EXCEPTION", missing.get(0).toString().split(" ")[1]);
        assertEquals(events.size(), logged("TCAgent").size());
    }
}
