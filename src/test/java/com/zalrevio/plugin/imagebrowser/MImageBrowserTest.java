/*
 * Exercises the MImageBrowser plugin's browser activity, built from pictures and a video that
 * start writes into the files directory. open starts the browser with media list, start position
 * and options, pumps, follows into the new activity and pumps again. Every message the page gets
 * goes into received, and lastSent checks that the newest one belongs to the browser call and
 * keeps it open. The tests click, swipe and switch the network to check video playback, picture
 * change and save messages, and permission handling.
 */
package com.zalrevio.plugin.imagebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

import com.zalrevio.Page;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MImageBrowserTest {
    private Page page;
    /**
     * The callback id of the open call, which every later browser message must carry.
     */
    private String browser;
    /**
     * Collects results across pumps, because one open call sends many messages over a test.
     */
    private final List<Page.Result> received = new ArrayList<>();

    @Before
    public void start() throws Exception {
        page = new Page();
        for (String name : new String[]{"a.png", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(page.app.getFilesDir(), name))) {
                // Two small 8x6 PNGs, enough to be decoded as pictures.
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // An empty file stands for the local video; the tests only check its path and the playback
        // state.
        new FileOutputStream(new File(page.app.getFilesDir(), "v.mp4")).close();
    }

    private void open(String media, int position, String options) {
        // The plugin takes its three arguments as one JSON array: media list, start position and
        // options.
        browser = page.exec("MImageBrowser", "open", "[" + media + "," + position + "," + options + "]");
        page.pump(100);
        page.follow();
        pump();
    }

    private void pump() {
        received.addAll(page.pump(100));
    }

    /** The payload of the browser's last message. */
    private JSONObject lastSent() throws Exception {
        Page.Result last = received.get(received.size() - 1);
        assertEquals(browser, last.callbackId);
        // keep must be true: the browser reports events over the same callback, which stays open
        // until the browser closes.
        assertTrue(last.keep);
        return new JSONObject(last.payload);
    }

    private VideoView video() {
        return (VideoView) page.find("video_view");
    }

    private String shown(String idName) {
        // Any visibility other than VISIBLE, including GONE, counts as hidden.
        return page.find(idName).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void browsingStopsTheVideoThatLeavesAndOpensTheOneThatArrives() {
        // Starts at position 2, the video, which loads by its path resolved against the files
        // directory.
        open("[{imgUrl:'a.png'},{imgUrl:'b.png'},{videoUrl:'v.mp4'}]", 2, "{}");
        assertTrue(page.current instanceof ImageBrowserActivity);
        assertEquals(new File(page.app.getFilesDir(), "v.mp4").getPath(), shadowOf(video()).getVideoPath());
        VideoView video = video();
        page.click("tv_play", false);
        assertTrue(video.isPlaying());

        // Swiping away from a playing video stops it.
        page.swipe(1);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // Coming back needs a new play click; the video doesn't resume by itself.
        page.swipe(2);
        page.click("tv_play", false);
        assertTrue(video().isPlaying());

        page.current.onBackPressed(); // the browser closes: the page's call ends
        page.follow();
        pump();
        // Closing the browser ends the call with status OK and the payload "OK".
        assertEquals(browser + " OK \"OK\"", received.get(received.size() - 1).toString());
    }

    @Test
    public void imagePageChangesThePictureAndSaves() throws Exception {
        // toolbar.savePhotoOptions lists the choices the change button offers.
        open("[{imgUrl:'a.png'},{imgUrl:'b.png',description:'二楼'}]", 0,
                "{saveOnLongPress:true,toolbar:{showChange:true,savePhotoOptions:[1,2]}}");
        page.click("tv_change_pic", false);
        // Choosing the second entry matches changeMode 2 below, the second value in
        // savePhotoOptions.
        page.choose(1);
        page.answerPermissions(true);
        page.answer(true);
        pump();
        // The exchange message names both the shown picture and the new picture that replaces it,
        // which must already exist.
        JSONObject exchange = lastSent();
        assertEquals("com.zalrevio.image.exchange", exchange.getString("action"));
        assertEquals(new File(page.app.getFilesDir(), "a.png").getPath(), exchange.getString("imagePath"));
        assertTrue(new File(exchange.getString("exchangePath")).exists());
        assertEquals(2, exchange.getInt("changeMode"));

        page.click("tv_change_pic", false);
        page.choose(0);
        // Refusing permissions sends an ERROR with code 1100, yet the callback stays open.
        page.answerPermissions(false);
        pump();
        assertEquals(PluginResult.Status.ERROR.ordinal(), received.get(received.size() - 1).status);
        assertEquals(1100, lastSent().getInt("code"));

        // With saveOnLongPress, a long press saves the exchanged picture as a file URL and inserts
        // it into the external image store.
        page.click("iv_photo", true);
        pump();
        assertEquals("file://" + exchange.getString("exchangePath"), lastSent().getString("imagePath"));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(page.current.getContentResolver()).getInsertStatements().get(0).getUri());

        page.swipe(1); // a description takes the change button's place
        assertEquals("hidden", shown("tv_change_pic"));
    }

    @Test
    public void galleryPickLeavesThePickedPictureAsItWas() throws Exception {
        open("[{imgUrl:'a.png'}]", 0, "{toolbar:{savePhotoOptions:[2]}}");
        page.click("tv_change_pic", false);
        page.choose(0);
        page.answerPermissions(true);
        page.answer(true);
        // The gallery pick writes into the public Pictures directory; the only file there is the
        // picked one.
        File picked = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()[0];
        ByteArrayOutputStream original = new ByteArrayOutputStream(); // as the gallery wrote it
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, original);
        // The file must equal, byte for byte, the 64x48 JPEG at quality 90 produced by the gallery
        // answer.
        assertArrayEquals(original.toByteArray(), Files.readAllBytes(picked.toPath()));
    }

    @Test
    public void anInterruptedPermissionRequestIsDroppedAsACancel() {
        open("[{imgUrl:'a.png'}]", 0, "{toolbar:{savePhotoOptions:[1]}}");
        page.click("tv_change_pic", false);
        page.choose(0);
        // the system answers an interrupted request with no results
        page.current.onRequestPermissionsResult(shadowOf(page.current).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // An empty answer is dropped without any message.
        assertTrue(page.pump(100).isEmpty());
    }

    @Test
    public void videoPagePlaysPausesEndsAndFollowsTheNetwork() throws Exception {
        open("[{videoUrl:'v.mp4'},{videoUrl:'http://127.0.0.1:8089/r.mp4'}]", 0, "{}");
        page.click("tv_play", false);
        VideoView video = video();
        // Seeks to 1500 ms before pausing so the pause happens mid-video.
        video.seekTo(1500);
        // A tap on the video comes first; only then does the play button pause it.
        page.click("video_view", false);
        page.click("tv_play", false);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        page.click("tv_play", false);
        page.endVideo();
        // Once the video ends, its thumbnail shows again.
        assertEquals("shown", shown("videoThumb"));
        page.click("tv_save", false);
        pump();
        assertEquals("com.zalrevio.image.save", lastSent().getString("action"));

        page.swipe(1);
        page.click("tv_play", false);
        video = video();
        // Switching to mobile data stops a remote video and shows the error view.
        page.network("mobile");
        pump();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals("shown", shown("tv_error"));
        page.network("wifi");
        pump();
        // Back on wifi, the video that was cut off plays again.
        assertTrue(video.isPlaying());

        page.click("video_view", false);
        page.click("tv_save", false);
        pump();
        // Saving a remote video sends its URL and shows the header's loading indicator until the
        // page reports the download state.
        assertEquals("http://127.0.0.1:8089/r.mp4", lastSent().getString("videoPath"));
        assertEquals("shown", shown("pb_head_loading"));
        // The page reports the header state with the local copy's path, after which save sends the
        // save action again.
        page.call("MImageBrowser", "updateHeadState", "[1,false,'" + page.app.getFilesDir() + "/v.mp4']");
        page.click("tv_save", false);
        pump();
        assertEquals("com.zalrevio.image.save", lastSent().getString("action"));
    }

    @Test
    public void aVideoResumedOnWifiOnceStaysStoppedOnTheNextWifiChange() {
        // Opens on the remote video at position 1.
        open("[{imgUrl:'a.png'},{videoUrl:'http://127.0.0.1:8089/r.mp4'}]", 1, "{}");
        page.click("tv_play", false);
        page.network("mobile");
        pump();
        page.network("wifi"); // the video cut off by the change plays on
        pump();
        page.swipe(0); // the user leaves it: it stops
        page.network("wifi");
        pump();
        page.swipe(1);
        // After the user swiped away, the later wifi change doesn't restart the video, so its
        // thumbnail still shows.
        assertEquals("shown", shown("videoThumb"));
    }
}
