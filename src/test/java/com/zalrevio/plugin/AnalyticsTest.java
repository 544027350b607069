package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TCAgent;
import com.wbtech.ums.UmsAgent;
import com.zalrevio.Page;
import com.zalrevio.core.activity.DaemonActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** MBugly, MRazor and MTalkingData: started with the app, on the keys of the debug build. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @Test
    public void appStartsThemWithItsBuildKeysAndRazorKeepsEachSession() {
        assertEquals("b0f1c2d302", CrashReport.getAppID());
        assertEquals("a7e1c0r2", UmsAgent.getAppKey());
        assertEquals("TD0000A2", TCAgent.getAppKey());
        assertEquals("official", TCAgent.getChannel());
        assertTrue(TCAgent.isReportUncaughtExceptions());

        new Instrumentation().callActivityOnPause(page.activity);
        List<UmsAgent.Session> sessions = UmsAgent.getSessions();
        UmsAgent.Session daemon = sessions.get(0);
        assertEquals(DaemonActivity.class.getName(), daemon.activity);
        assertTrue(daemon.paused >= daemon.resumed && daemon.resumed > 0);
    }

    @Test
    public void trackRecordsTheEventWithItsParametersOrNone() throws Exception {
        page.exec("MTalkingData", "track", "[\"login\",\"home\",\"{\\\"user\\\":\\\"u1\\\",\\\"n\\\":2}\"]");
        page.exec("MTalkingData", "track", "[\"logout\",\"me\",\"\"]");
        page.pump(100);
        List<TCAgent.Event> events = TCAgent.getEvents();
        assertEquals(2, events.size());
        assertEquals("login", events.get(0).id);
        assertEquals("home", events.get(0).label);
        assertEquals("u1", events.get(0).params.get("user"));
        assertEquals(2, events.get(0).params.get("n"));
        assertEquals("logout", events.get(1).id);
        assertNull(events.get(1).params);

        List<Page.Result> missing = page.call("MTalkingData", "track", "[\"login\",\"home\"]");
        assertEquals("JSON_EXCEPTION", missing.get(0).toString().split(" ")[1]);
        assertEquals(2, TCAgent.getEvents().size());
    }
}
