package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.plugin.MAds;
import com.zalrevio.plugin.view.AdsActivity;

/**
 * The init screen DaemonActivity starts for a result: it shows the ad MAds savePath stored, when
 * its file exists, and answers RESULT_OK once the ad closes (at once when there is none).
 */
public class SplashActivity extends Activity {

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SplashActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FileUtils.isExistFile(FileUtils.getAbsolutePath(PrefsUtils.getString(this, "ads_path")))) {
            startActivityForResult(new Intent(this, AdsActivity.class).putExtra("launchModel", 1)
                    .putExtra(MAds.PREFS_KEY_ADS_OPT, PrefsUtils.getString(this, MAds.PREFS_KEY_ADS_OPT)), 0);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(RESULT_OK);
        finish();
    }
}
