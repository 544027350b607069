/*
 * Drives the MQQ plugin under Robolectric, first with QQ missing and then installed through the
 * test Page. Sharing and login start QQ for a result, so answer pumps, answers that request with a
 * result code and extras, then waits for the call's callback and returns its last result. The
 * shared image is a PNG served from a local HTTP port, and the plugin downloads it before sharing.
 * Success payloads are JSON string literals that text unquotes; errors carry a code and a message.
 */
package com.zalrevio.plugin.mqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.zalrevio.AppLauncher;
import com.zalrevio.Page;
import com.zalrevio.core.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MQQTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    private Page.Result last(List<Page.Result> results) {
        return results.get(results.size() - 1);
    }

    private static String message(Page.Result result) throws Exception {
        return new JSONObject(result.payload).getString("message");
    }

    /** The text a result carries. */
    private static String text(Page.Result result) throws Exception {
        // Wrapping the payload in brackets lets JSONArray unquote a JSON string literal.
        return new JSONArray("[" + result.payload + "]").getString(0);
    }

    /** QQ answers the request the app started it with; the result of callbackId comes back. */
    private Page.Result answer(String callbackId, int resultCode, Intent data) {
        page.pump(100);
        List<Page.Result> results = page.answer(resultCode, data);
        // The answer's own results come first and those awaited for the callback are appended, so
        // the last one is the call's outcome.
        results.addAll(page.await(callbackId, 2000));
        return last(results);
    }

    @Test
    public void sharesAndLogsInThroughQQ() throws Exception {
        String web = "[{\"title\":\"t\",\"description\":\"d\",\"webpageUrl\":\"http://127.0.0.1/a\"}";
        // isInstalled answers "0" or "1" as a plain payload.
        assertEquals("0", last(page.call("MQQ", "isInstalled", "[]")).payload);
        // Without QQ, sharing fails with a message naming the package it looked for.
        assertEquals("没有安装QQ,com.tencent.mobileqq", message(last(page.call("MQQ", "shareWebPage", web + "]"))));

        page.install("com.tencent.mobileqq", 0, null);
        assertEquals("1", last(page.call("MQQ", "isInstalled", "[]")).payload);
        File png = new File(page.app.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Serves the PNG over local HTTP and returns the port, so shareImage has a reachable URL.
        int port = AppLauncher.serve(0, "@" + png.getAbsolutePath());
        String image = page.exec("MQQ", "shareImage", "[{\"url\":\"http://127.0.0.1:" + port + "/a.png\"}]");
        Intent done = new Intent().putExtra("key_response", "{\"ret\":0}");
        // The key_response text from QQ comes back as the success payload.
        assertEquals(0, new JSONObject(text(answer(image, Activity.RESULT_OK, done))).getInt("ret"));
        // The image was first downloaded into the temp download directory as qq_share.png.
        assertTrue(new File(StorageUtils.getTempDownloadDir(page.app), "qq_share.png").length() > 0);

        String qzone = page.exec("MQQ", "shareWebPage", web + ",1]");
        // A cancelled share, RESULT_CANCELED, ends with code 999.
        assertEquals(999, new JSONObject(answer(qzone, Activity.RESULT_CANCELED, null).payload).getInt("code"));

        String friend = page.exec("MQQ", "shareWebPage", web + ",0]");
        Intent refused = new Intent().putExtra("key_error_code", -3).putExtra("key_error_msg", "failed")
                .putExtra("key_error_detail", "no network");
        Page.Result error = answer(friend, Activity.RESULT_OK, refused);
        assertEquals(-3, new JSONObject(error.payload).getInt("code"));
        // On error, the code comes from key_error_code and the message joins key_error_msg and
        // key_error_detail with a comma.
        assertEquals("failed,no network", message(error));

        String login = page.exec("MQQ", "login", "[]");
        Intent token = new Intent().putExtra("key_response", "{\"openid\":\"O1\",\"access_token\":\"T1\"}");
        // Login returns QQ's response, holding openid and access_token.
        assertEquals("O1", new JSONObject(text(answer(login, Activity.RESULT_OK, token))).getString("openid"));
        // logout answers at once with status OK.
        assertEquals(1, last(page.call("MQQ", "logout", "[]")).status);
    }

    @Test
    public void refusesEmptyFields() throws Exception {
        page.install("com.tencent.mobileqq", 0, null);
        // An empty url is refused before QQ is started.
        assertEquals("图片地址不能为空", message(last(page.call("MQQ", "shareImage", "[{\"url\":\"\"}]"))));
        assertEquals("网页链接地址不合法或分享标题不能为空", message(last(page.call("MQQ", "shareWebPage",
                "[{\"title\":\"\",\"description\":\"d\",\"webpageUrl\":\"http://127.0.0.1/a\"}]"))));
        // A URL that names no existing file is refused with this message.
        assertEquals("分享内容不完整,图片不存在",
                message(last(page.call("MQQ", "shareImage", "[{\"url\":\"missing.png\"}]"))));
    }
}
