/*
 * Cordova plugin with two actions. savePath stores an ad page path and its options in preferences,
 * or clears both when the path is empty. openAdPage starts AdsActivity for an existing file and
 * passes the options as a JSON string. Paths given to savePath must be relative and must name
 * something that exists under the app's files directory.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.text.TextUtils;

import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.plugin.view.AdsActivity;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAds extends MCordovaPlugin {
    public static final String PREFS_KEY_ADS_OPT = "ads_opt";
    private static final String ACTION_OPENADPAGE_PATH = "openAdPage";
    private static final String ACTION_SAVE_PATH = "savePath";


    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        if (ACTION_SAVE_PATH.equals(action)) {
            String path = args.getString(0);
            if (!TextUtils.isEmpty(path)) {
                // Absolute paths and paths with no match under getFilesDir() are rejected; for
                // example "/sdcard/ad.html" fails at once, while "ads/index.html" passes only if
                // that file exists.
                if (!legalPath(path)) {
                    error(callbackContext, "路径不合法");
                    return true;
                }

                // A missing or non-object second argument is stored as "{}", so the options
                // preference holds valid JSON whenever a path is saved.
                JSONObject rowOpt = args.optJSONObject(1);
                if (rowOpt == null)
                    rowOpt = new JSONObject();

                PrefsUtils.putString(getContext(), "ads_path", path);
                PrefsUtils.putString(getContext(), PREFS_KEY_ADS_OPT, rowOpt.toString());
            } else {
                PrefsUtils.remove(getContext(), "ads_path");
                PrefsUtils.remove(getContext(), PREFS_KEY_ADS_OPT);
            }
            success(callbackContext);

            return true;
        } else if (ACTION_OPENADPAGE_PATH.equals(action)) {
            // Unlike savePath, this path is resolved by FileUtils and checked with isExistFile
            // instead of legalPath.
            String path = FileUtils.getAbsolutePath(args.getString(0));
            if (!TextUtils.isEmpty(path) && FileUtils.isExistFile(path)) {
                String rowOpt = "";
                if (args.optJSONObject(1) != null)
                    rowOpt = args.optJSONObject(1).toString();

                // 打开广告页
                Intent intent = new Intent(cordova.getActivity(), AdsActivity.class);
                intent.putExtra("launchModel", 2);
                intent.putExtra(PREFS_KEY_ADS_OPT, rowOpt);
                intent.putExtra("ads_path", path);
                cordova.getActivity().startActivity(intent);
                success(callbackContext);
            } else {
                error(callbackContext, "path为空或不存在");
            }

            return true;
        } else
            return false;
    }

    private boolean legalPath(String path) {
        return !path.startsWith("/") && new File(getContext().getFilesDir(), path).exists();
    }
}
