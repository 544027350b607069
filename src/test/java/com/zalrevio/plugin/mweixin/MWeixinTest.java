/*
 * Exercises the MWeixin plugin against a fake com.tencent.mm package. installWeixin registers the
 * package with an OPEN_SDK_VERSION meta-data value, and sentToWeixin polls the activity's started
 * intents for a request addressed to that package. answer plays the reply by starting
 * WXEntryActivity with a response bundle, then waits for the callback id that exec returned. Tests
 * cover the installed check, text and web shares, login, payment, and the refusals for empty
 * fields and too low an API level; payment reads its order from a local server set up with
 * AppLauncher.serve.
 */
package com.zalrevio.plugin.mweixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.AppLauncher;
import com.zalrevio.Page;
import com.zalrevio.checkqualitygemdalebeta.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MWeixinTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    /**
     * The value decides what the plugin allows. With 0x21020001 a scene 1 share is sent; with
     * 0x21020000 in refusesEmptyFieldsAndTimelineBelowItsApiLevel the same share is refused.
     */
    private void installWeixin(int supportApi) {
        Bundle meta = new Bundle();
        meta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        page.install("com.tencent.mm", 0, meta);
    }

    private Page.Result last(List<Page.Result> results) {
        return results.get(results.size() - 1);
    }

    /** The request the app sent to WeChat, waited for a while; null when none came. */
    private Intent sentToWeixin() {
        // Runs up to 200 rounds of pump(10). Each round drains every started intent and discards
        // those for other packages, so null means nothing reached com.tencent.mm within that
        // window.
        for (int i = 0; i < 200; i++) {
            Intent intent;
            while ((intent = shadowOf(page.activity).getNextStartedActivity()) != null) {
                if ("com.tencent.mm".equals(intent.getPackage())) return intent;
            }
            page.pump(10);
        }
        return null;
    }

    /** WeChat answers by starting WXEntryActivity; the result of callbackId comes back. */
    private Page.Result answer(String callbackId, Bundle resp) {
        // The response bundle travels as extras on the WXEntryActivity intent. await then gathers
        // results for callbackId with a limit of 2000, and the last one is returned.
        page.start(new Intent(page.app, WXEntryActivity.class).putExtras(resp));
        return last(page.await(callbackId, 2000));
    }

    /**
     * wechat_command is the response type, used below as 2 for a share, 1 for login and 5 for
     * payment; wechat_error_code 0 is the success case.
     */
    private static Bundle resp(int type, int errCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("wechat_command", type);
        bundle.putInt("wechat_error_code", errCode);
        return bundle;
    }

    @Test
    public void sharesAndLogsInThroughWeixin() throws Exception {
        // Before the package exists, isInstalled answers "0" and a share sends no request to it.
        assertEquals("0", last(page.call("MWeixin", "isInstalled", "[]")).payload);
        page.exec("MWeixin", "shareText", "[{\"text\":\"hi\"}]");
        assertNull(sentToWeixin());

        installWeixin(0x21020001);
        assertEquals("1", last(page.call("MWeixin", "isInstalled", "[]")).payload);
        // The second argument, 1, is the share scene and arrives unchanged as wechat_share_scene
        // next to the text.
        String share = page.exec("MWeixin", "shareText", "[{\"text\":\"hi\"},1]");
        Intent request = sentToWeixin();
        assertEquals(1, request.getIntExtra("wechat_share_scene", -1));
        assertEquals("hi", request.getStringExtra("wechat_text"));
        // A share response with error code 0 completes the callback with status 1.
        assertEquals(1, answer(share, resp(2, 0)).status);

        String cancelled = page.exec("MWeixin", "shareWebPage",
                "[{\"webpageUrl\":\"http://127.0.0.1/a\",\"title\":\"t\",\"thumbData\":\"none.png\"}]");
        sentToWeixin();
        // Error code -2 on a share response is reported with code 999 in the JSON payload.
        assertEquals(999, new JSONObject(answer(cancelled, resp(2, -2)).payload).getInt("code"));

        String login = page.exec("MWeixin", "login", "[{\"scope\":\"snsapi_userinfo\",\"state\":\"s1\"}]");
        sentToWeixin();
        // The login response carries the code and state; the payload returns both unchanged, so
        // the page can match state s1 to its own request.
        Bundle code = resp(1, 0);
        code.putString("wechat_login_code", "CODE1");
        code.putString("wechat_login_state", "s1");
        JSONObject json = new JSONObject(answer(login, code).payload);
        assertEquals("CODE1", json.getString("code"));
        assertEquals("s1", json.getString("state"));

        String refused = page.exec("MWeixin", "login", "[{\"scope\":\"snsapi_userinfo\",\"state\":\"s2\"}]");
        sentToWeixin();
        // Error code -4 on a login response becomes a failure with this message.
        assertEquals("授权失败", new JSONObject(answer(refused, resp(1, -4)).payload).getString("message"));
    }

    @Test
    public void refusesEmptyFieldsAndTimelineBelowItsApiLevel() throws Exception {
        // 0x21020000 sits one below the level used in the other tests, so scene 1 is refused here
        // while scene 0 is still sent.
        installWeixin(0x21020000);
        // An empty text, or an empty title for a web page, is refused with a message that joins
        // the action's failure text and the reason.
        assertEquals("分享文本失败文本不能为空",
                new JSONObject(last(page.call("MWeixin", "shareText", "[{\"text\":\"\"}]")).payload).getString("message"));
        assertEquals("分享网页失败网页链接地址不合法或分享标题不能为空", new JSONObject(last(page.call("MWeixin",
                "shareWebPage", "[{\"webpageUrl\":\"http://127.0.0.1/a\",\"title\":\"\",\"thumbData\":\"\"}]")).payload)
                .getString("message"));
        assertEquals("分享文本失败不支持朋友圈分享",
                new JSONObject(last(page.call("MWeixin", "shareText", "[{\"text\":\"hi\"},1]")).payload).getString("message"));
        page.exec("MWeixin", "shareText", "[{\"text\":\"hi\"},0]");
        assertEquals("hi", sentToWeixin().getStringExtra("wechat_text"));
    }

    @Test
    public void paysWithTheServersOrder() throws Exception {
        installWeixin(0x21020001);
        // serve(0, body) returns the port it bound. Calling it again with that port changes the
        // body at the same address, so the later calls with the same order URL see the failed
        // orders.
        int port = AppLauncher.serve(0, "{\"errcode\":0,\"data\":{\"success\":true,\"mch_id\":\"M\",\"nonce_str\":\"N\","
                + "\"prepay_id\":\"P\",\"app_sign\":\"S\",\"timestamp\":\"1\"}}");
        // pay takes the order URL and a JSON text of order fields, here an empty object.
        String order = "[\"http://127.0.0.1:" + port + "/order\",\"{}\"]";
        String pay = page.exec("MWeixin", "pay", order);
        Intent request = sentToWeixin();
        // prepay_id and app_sign from the server's data are forwarded into the request, and the
        // package extra is the fixed Sign=WXPay.
        assertEquals("P", request.getStringExtra("wechat_pay_prepay_id"));
        assertEquals("S", request.getStringExtra("wechat_pay_sign"));
        assertEquals("Sign=WXPay", request.getStringExtra("wechat_pay_package"));
        assertEquals(1, answer(pay, resp(5, 0)).status);

        // success false inside an errcode 0 reply reports err_code_des, and a nonzero errcode
        // reports errmsg, both after the same order-failure prefix.
        AppLauncher.serve(port, "{\"errcode\":0,\"data\":{\"success\":false,\"err_code_des\":\"no stock\"}}");
        assertEquals("下单失败,no stock", new JSONObject(last(page.call("MWeixin", "pay", order)).payload).getString("message"));
        AppLauncher.serve(port, "{\"errcode\":40001,\"errmsg\":\"bad order\"}");
        assertEquals("下单失败,bad order", new JSONObject(last(page.call("MWeixin", "pay", order)).payload).getString("message"));
    }
}
