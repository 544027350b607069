/*
 * Opens the webview plugin through Page under Robolectric and checks the opened WebviewActivity:
 * the address it loads, which title bar shows, the result and bound script when it closes, the
 * refusal of non-http addresses, and the share menu in its sort order. Each test opens through
 * open(), whose cleaned result string the first assertions compare.
 */
package com.zalrevio.plugin.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.zalrevio.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
    /**
     * The tests expect barPosition 1 to show bar_one and hide bar_two. They expect sortOrder
     * [6,1,3] to put the copy-link item at share position 0, an item whose app is not installed at
     * position 1, and the QQ item at position 2.
     */
    private static final String OPEN = "[{\"url\":\"http://127.0.0.1:1/a\",\"navBar\":{\"barPosition\":1,\"barTitle\":\"T\"},"
            + "\"share\":{\"title\":\"S\",\"webpageUrl\":\"http://127.0.0.1:1/s\",\"sortOrder\":[6,1,3]},\"bindCallMethod\":\"done()\"}]";
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    private String open(String args) {
        String id = page.exec("MWebview", "open", args);
        List<Page.Result> results = page.pump(200);
        page.follow();
        // Every occurrence of the call id is removed from the printed results, so the expected
        // strings hold whatever id Page assigns.
        return results.toString().replace(id, "");
    }

    @Test
    public void openShowsThePageStyledAndCloseRunsTheBoundMethod() {
        assertEquals("[ OK keep [1]]", open(OPEN));
        WebviewActivity browser = (WebviewActivity) page.current;
        assertEquals("http://127.0.0.1:1/a", shadowOf((WebView) page.find("webview")).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.find("bar_one").getVisibility());
        assertEquals(View.GONE, page.find("bar_two").getVisibility());

        // Closing sends a last result with payload [2]. It also runs bindCallMethod as a
        // javascript: URL in the host page's webview, not the browser's.
        browser.closeWebview();
        List<Page.Result> results = page.pump(200);
        assertEquals("[2]", results.get(results.size() - 1).payload);
        assertTrue(browser.isFinishing());
        assertEquals("javascript:done()", shadowOf((WebView) page.webView.getView()).getLastLoadedUrl());
    }

    @Test
    public void badAddressesAreRefused() {
        // A non-http url fails even without a share block and gets the longer message. A valid url
        // with an ftp share address gets the shorter one, and both use code 0.
        assertEquals("[ ERROR {\"code\":0,\"message\":\"网页或分享链接地址不合法或分享标题不能为空\"}]", open("[{\"url\":\"ftp://x\"}]"));
        assertEquals("[ ERROR {\"code\":0,\"message\":\"网页或分享链接地址不合法\"}]",
                open("[{\"url\":\"http://127.0.0.1:1/a\",\"share\":{\"title\":\"S\",\"webpageUrl\":\"ftp://s\"}}]"));
    }

    @Test
    public void shareMenuFollowsTheSortOrder() {
        open(OPEN);
        page.click("tv_share_one");
        page.click("rc_share:0");
        ClipboardManager clipboard = (ClipboardManager) page.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:1/s", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page.click("tv_share_one");
        page.click("rc_share:1");
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());

        page.install("com.tencent.mobileqq", 0, null); // QQ answers the browser's share
        page.click("tv_share_one");
        page.click("rc_share:2");
        // The QQ screen is answered with RESULT_OK and a key_response whose ret is 0, which the
        // browser reports with the success toast.
        page.answer(android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("key_response", "{\"ret\":0}"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
