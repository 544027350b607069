/*
 * Shows media in a pager, one fragment per item. Items without a videoUrl get an image page with a
 * toolbar, and all others get a video page. The activity takes the list and start position from
 * its intent and tells every live page which position is selected. It forwards head-state
 * broadcasts to the matching video page and turns page errors into local error broadcasts, which
 * MImageBrowser relays to the page.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.zalrevio.core.util.ResourceUtils;

import java.util.List;

/**
 * The browser MImageBrowser opens: one page per media object (VideoFragment for a video,
 * ToolbarImageFragment for an image) from the chosen position; each page learns which one is
 * selected. The pages' errors go out as com.zalrevio.image.error.
 */
public class ImageBrowserActivity extends AppCompatActivity
    implements BaseLoadImageFragment.OnFragmentInteractionListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so it acts only while the activity
     * exists. Only a live video page with the matching position is updated; a missing position is
     * -1 and matches none.
     */
    private final BroadcastReceiver mHeadStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof VideoFragment
                    && ((VideoFragment) fragment).mPosition == intent.getIntExtra("position", -1)) {
                    ((VideoFragment) fragment).updateHeadState(intent.getBooleanExtra("isShow", false),
                        intent.getStringExtra("downloadPath"));
                }
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layout("imagebrowser_activity"));
        @SuppressWarnings("unchecked")
        final List<MImageBrowser.MediaObj> mediaList = (List<MImageBrowser.MediaObj>) getIntent().getSerializableExtra("mediaList");
        ViewPager pager = (ViewPager) findViewById(ResourceUtils.id("vp_image_browser"));
        // FragmentStatePagerAdapter keeps only the pages near the current one as fragments, so the
        // getFragments loops reach just those. instanceof also skips any null entries.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override public Fragment getItem(int position) {
                MImageBrowser.MediaObj mediaObj = mediaList.get(position);
                return TextUtils.isEmpty(mediaObj.getVideoUrl())
                    ? ToolbarImageFragment.create(mediaObj, position, mediaList.size())
                    : VideoFragment.create(mediaObj, position, mediaList.size());
            }

            @Override public int getCount() {
                return mediaList.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof BaseLoadImageFragment) {
                        ((BaseLoadImageFragment) fragment).onPageSelectedImpl(position);
                    }
                }
            }
        });
        // Starts at 0 when the intent has no position.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
        LocalBroadcastManager.getInstance(this).registerReceiver(mHeadStateReceiver,
            new IntentFilter(MImageBrowser.ACTION_HEAD_STATE));
    }

    @Override protected void onDestroy() {
        // Unregistering before destruction keeps the local broadcast manager from holding this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHeadStateReceiver);
        super.onDestroy();
    }

    @Override public void onError(int code, String message) {
        // MImageBrowser listens for this action and hands the code and message back to the page as
        // an error result.
        Intent intent = new Intent("com.zalrevio.image.error").putExtra("errorCode", code).putExtra("errorMsg", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
