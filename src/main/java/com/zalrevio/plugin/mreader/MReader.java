/*
 * Opens documents for a Cordova web page: PDFs go to a separate viewer app shipped as an APK
 * inside this app's assets, and EPUBs go to FBReader inside the host app. For a PDF, onExecute
 * checks the path and copies the bundled APK to the external cache. It then compares that APK's
 * versionCode with the installed viewer and either starts an install or launches the viewer for
 * result with request code 101. onActivityResult turns an OK result for that code into a CLOSE
 * status. The last callback context is kept in a field so that close() and install errors can
 * report to it later.
 */
package com.zalrevio.plugin.mreader;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.PackageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.api.FBReaderIntents;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;
import org.json.JSONArray;
import org.json.JSONException;

public class MReader extends MCordovaPlugin {

    private final static String TAG = "MReader";

    //发送给 js 的请求状态 1 开启 2 关闭
    private final static int OPEN = 1;
    private final static int CLOSE = 2;

    //对应 Action   open pdf
    private final static String ACTION_OPENPDF = "openPDF";
    //对应 Action   open epub
    private final static String ACTION_OPENEPUB = "openEPUB";

    /**
     * Used both as the asset name to read and as the file name written into the external cache
     * directory.
     */
    private final String APK_NAME = "mysoft_pdf.apk";
    private final String LAUNCH_ACTION = "com.zalrevio.openpdf";
    /**
     * The installed viewer is looked up by this package and must answer LAUNCH_ACTION.
     */
    private final String LAUNCH_PACKAGE = "com.zalrevio.pdf";

    /**
     * Overwritten on every onExecute, so a later CLOSE or install error goes to the most recent
     * request's context.
     */
    private CallbackContext mCallbackContext;

    /**
     * Set in pluginInitialize to the instance most recently initialized.
     */
    public static MReader mMReader;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        FBReaderIntents.DEFAULT_PACKAGE = this.getContext().getPackageName();

        // Runs once at plugin start, before any openEPUB request can launch FBReader.
        ZLAndroidApplication.getInstance().init(getContext());

        mMReader = this;
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        mCallbackContext = callbackContext;
        boolean ret = true;
        if (ACTION_OPENPDF.equals(action)) {
            // checkParam has already sent the error, so true is returned to mark the action as
            // handled rather than unknown.
            if (!checkParam(args, callbackContext)) {
                return true;
            }
            try {
                if (PackageUtils.isInstalled(getContext(), LAUNCH_PACKAGE)) {
                    // The APK is copied even when the viewer is installed, because its versionCode
                    // can only be read from the copied file.
                    File outFile = copy();

                    PackageManager pm = getContext().getPackageManager();
                    PackageInfo newInfo = pm.getPackageArchiveInfo(outFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    PackageInfo oldInfo = pm.getPackageInfo(LAUNCH_PACKAGE, PackageManager.GET_ACTIVITIES);
                    // Example: installed version 3 and bundled version 4 leads to an install.
                    // Equal or higher installed versions launch the viewer. No OPEN status is sent
                    // when an install starts.
                    if (oldInfo.versionCode < newInfo.versionCode) {
                        install(outFile);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(LAUNCH_ACTION);
                        intent.putExtra("path", FileUtils.getAbsolutePath(args.getString(0)));
                        // Request code 101 is the one onActivityResult turns into close().
                        cordova.startActivityForResult(this, intent, 101);
                        callback(OPEN, callbackContext, true);
                    }
                } else {
                    File outFile = copy();

                    install(outFile);
                }
            } catch (Exception e) {
                // Covers failures from copy, the package lookups and install alike.
                error(callbackContext, "启动pdf失败:" + e.getMessage());
            }

        } else if (ACTION_OPENEPUB.equals(action)) {
            if (!checkParam(args, callbackContext)) {
                return ret;
            }

            String bookPath = FileUtils.getAbsolutePath(args.getString(0));
            // The path is parsed as it is, so the Uri carries whatever scheme
            // FileUtils.getAbsolutePath leaves on it.
            Uri data = Uri.parse(bookPath);
            Intent intent = new Intent(cordova.getActivity(), FBReader.class);
            intent.setData(data);
            // Started without a request code, so no result for the book comes back through
            // onActivityResult.
            cordova.getActivity().startActivity(intent);

            callback(OPEN, callbackContext, true);
        } else {
            // false tells Cordova the action is not handled by this plugin.
            ret = false;
        }

        return ret;
    }

    private boolean checkParam(JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        // An empty args array makes getString throw JSONException, which propagates out of
        // onExecute.
        String path = args.getString(0);

        path = FileUtils.getAbsolutePath(path);
        if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)) {
            error(callbackContext, "路径不能为空或文件不存在");
        } else {
            ret = true;
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any other result code, such as a cancel, and any other request code are ignored, so no
        // CLOSE is sent for them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101: {
                    close();
                    break;
                }
            }
        }
    }

    /**
     * 通知 JS 端请求完成
     */
    public void close() {
        callback(CLOSE, mCallbackContext, true);
    }

    @SuppressWarnings("Deprecated")
    private void install(File outFile) throws Exception {
        if (null != outFile) {
            // From Android 8.0 an app needs its own unknown-sources permission before it can ask
            // the installer to install an APK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //兼容8.0
                boolean haveInstallPermission = getContext().getPackageManager().canRequestPackageInstalls();
                if (!haveInstallPermission) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                    AlertDialog dialog = builder.setTitle("提示")
                            .setMessage("安装应用需要打开未知来源权限，请于设置中开启权限")
                            .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.O)
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startInstallPermissionSettingActivity();
                                }
                            }).create();
                    dialog.show();
                    // The error is sent at once and the method returns, so after granting the
                    // permission the user has to open the PDF again.
                    error(mCallbackContext, "安装应用需要打开未知来源权限，请于设置中开启权限");
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7.0 a file Uri may not be handed to another app, so a content Uri
                // is built instead. The authority must match a FileProvider declared as the
                // package name plus ".FileProvider".
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".FileProvider", outFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(outFile);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            cordova.getActivity().startActivity(intent);
        }
    }

    /**
     * 拷贝 APK
     */
    private File copy() throws IOException {
        // Each call writes over the copy left by the previous call.
        File outFile = new File(getContext().getExternalCacheDir(), APK_NAME);
        File parentFile = outFile.getParentFile();
        if (null != parentFile && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        InputStream in = getContext().getAssets().open(APK_NAME);
        FileOutputStream fout = null;

        try {
            fout = new FileOutputStream(outFile);

            byte[] buf = new byte[1024];
            int cnt = 0;
            while ((cnt = in.read(buf)) != -1) {
                fout.write(buf, 0, cnt);
            }
        } finally {
            // The nested finally still closes the output stream if closing the input throws.
            if (null != in) {
                try {
                    in.close();
                } finally {
                    if (null != fout) {
                        fout.close();
                    }
                }
            }
        }
        return outFile;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // The package Uri opens the settings page for this app only, not the full list of apps.
        Uri packageUri = Uri.parse("package:" + getContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        cordova.getActivity().startActivity(intent);
    }

}
