package com.zalrevio.plugin.rongyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.activity.DaemonActivity;

/**
 * Shows no list of its own. It only brings DaemonActivity forward, clears the activities above
 * it and closes itself.
 */
public class ConversationListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         Intent intent = new Intent(this, DaemonActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         startActivity(intent);
         finish();
    }


}
