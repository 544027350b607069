package com.zalrevio.plugin.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;

/**
 * The ad page: the local HTML file MAds hands over ("ads_path"), or else the one savePath stored,
 * in a WebView with a button that closes it. Without an existing file the screen closes at once.
 */
public class AdsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("ads_path");
        if (TextUtils.isEmpty(path)) path = FileUtils.getAbsolutePath(PrefsUtils.getString(this, "ads_path"));
        if (!FileUtils.isExistFile(path)) {
            finish();
            return;
        }
        setContentView(ResourceUtils.layout(this, "mads_activity_ads"));
        ((WebView) findViewById(ResourceUtils.id(this, "ads_web"))).loadUrl("file://" + path);
        findViewById(ResourceUtils.id(this, "ads_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
