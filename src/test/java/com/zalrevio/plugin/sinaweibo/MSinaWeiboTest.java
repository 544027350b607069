/*
 * Tests the MSinaWeibo plugin's sharing, login and logout against a fake com.sina.weibo package.
 * Share replies are played by starting WBShareActivity with an error code and text, and login
 * replies by answering the pending activity result; await then matches each reply to the callback
 * id exec returned. Logout calls the revoke URL set in the weibo.revoke.url property, which stop()
 * clears after each test.
 */
package com.zalrevio.plugin.sinaweibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.AppLauncher;
import com.zalrevio.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSinaWeiboTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    @After
    public void stop() {
        System.clearProperty("weibo.revoke.url");
    }

    private Page.Result last(List<Page.Result> results) {
        return results.get(results.size() - 1);
    }

    private static String message(Page.Result result) throws Exception {
        return new JSONObject(result.payload).getString("message");
    }

    /** Weibo answers a share by starting WBShareActivity; the result of callbackId comes back. */
    private Page.Result shareAnswer(String callbackId, int errCode) {
        page.pump(300);
        // As sharesThroughWeibo checks, error code 0 completes with status 1, code 1 gives code
        // 999, and code 2 gives a failure whose message ends with weibo_error_text.
        page.start(new Intent(page.app, WBShareActivity.class).putExtra("weibo_error_code", errCode)
                .putExtra("weibo_error_text", "refused"));
        return last(page.await(callbackId, 2000));
    }

    @Test
    public void sharesThroughWeibo() throws Exception {
        assertEquals("0", last(page.call("MSinaWeibo", "isInstalled", "[]")).payload);
        // Without the package, a share fails at once with a message ending in the not-installed
        // text.
        assertTrue(message(last(page.call("MSinaWeibo", "shareText", "[{\"text\":\"hi\"}]"))).endsWith("未安装微博客户端"));

        page.install("com.sina.weibo", 0, null);
        assertEquals("1", last(page.call("MSinaWeibo", "isInstalled", "[]")).payload);
        assertEquals(1, shareAnswer(page.exec("MSinaWeibo", "shareText", "[{\"text\":\"hi\"}]"), 0).status);
        String web = "[{\"webpageUrl\":\"http://127.0.0.1/a\",\"title\":\"t\",\"thumbData\":\"none.png\"}]";
        assertEquals(999, new JSONObject(shareAnswer(page.exec("MSinaWeibo", "shareWebPage", web), 1).payload).getInt("code"));
        assertEquals("分享失败,refused", message(shareAnswer(page.exec("MSinaWeibo", "shareText", "[{\"text\":\"hi\"}]"), 2)));
        assertEquals("分享文本失败文本不能为空", message(last(page.call("MSinaWeibo", "shareText", "[{\"text\":\"\"}]"))));
    }

    @Test
    public void logsInKeepsTheTokenAndLogsOut() throws Exception {
        page.install("com.sina.weibo", 0, null);
        String login = page.exec("MSinaWeibo", "login", "[]");
        page.pump(300);
        // The RESULT_OK data holds uid, access_token and expires_in. The token comes back in the
        // login payload and is also stored, where AccessTokenKeeper reads it.
        List<Page.Result> results = page.answer(Activity.RESULT_OK, new Intent().putExtra("uid", "U1")
                .putExtra("access_token", "T1").putExtra("expires_in", "3600"));
        results.addAll(page.await(login, 2000));
        assertEquals("T1", new JSONObject(last(results).payload).getString("access_token"));
        assertEquals("T1", AccessTokenKeeper.readAccessToken(page.app).getToken());

        // A "false" result from the revoke URL fails the logout and keeps the stored token; a
        // "true" result succeeds and leaves an empty token.
        int port = AppLauncher.serve(0, "{\"result\":\"false\"}");
        System.setProperty("weibo.revoke.url", "http://127.0.0.1:" + port + "/revoke?access_token=");
        assertEquals("授权注销失败", message(last(page.call("MSinaWeibo", "logout", "[]"))));
        assertEquals("T1", AccessTokenKeeper.readAccessToken(page.app).getToken());
        AppLauncher.serve(port, "{\"result\":\"true\"}");
        assertEquals(1, last(page.call("MSinaWeibo", "logout", "[]")).status);
        assertEquals("", AccessTokenKeeper.readAccessToken(page.app).getToken());

        String cancelled = page.exec("MSinaWeibo", "login", "[]");
        page.pump(300);
        // A cancelled login ends with code 999, the same code a cancelled share gives.
        results = page.answer(Activity.RESULT_CANCELED, null);
        results.addAll(page.await(cancelled, 2000));
        assertEquals(999, new JSONObject(last(results).payload).getInt("code"));
    }
}
