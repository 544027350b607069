/*
 * Cordova plugin that runs two kinds of download on the Cordova thread pool and reports each stage
 * through callback() with a numeric status. downloadData fetches a JSON document with OkHttp and
 * streams it into CommonDataDownloadLogic.parseJson along with the resolved database path. It
 * sends START before the request and SUCCESS after parsing. downloadFile turns an array of
 * url/path objects into DownBean entries and hands them, with a mode, to DownUtils, whose
 * callbacks map to START, PROGRESS, SUCCESS and ERROR. Failures end either with error() or with an
 * ERROR callback carrying JSON details.
 */
package com.zalrevio.plugin;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.plugin.azure.CommonDataDownloadLogic;
import com.zalrevio.plugin.azure.CommonDataRule;
import com.zalrevio.plugin.azure.DownUtils;
import com.zalrevio.plugin.azure.MResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAzureDownloader extends MCordovaPlugin {

    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";

    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String PARAM_MODE = "mode";

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (ACTION_DOWNLOAD.equals(action)) {

            // Arguments are positional: index 0 is the source URL, and index 1 is a path that
            // FileUtils.getAbsolutePath resolves before use.
            String url = args.getString(0);
            String path = args.getString(1);

            String dataBasePath = FileUtils.getAbsolutePath(path);

            downloadData(url, dataBasePath, callbackContext);

            return true;
        }

        if (ACTION_DOWNLOAD_FILE.equals(action)) {

            // Index 0 must be an array of objects that each hold url and path; if the option
            // object is missing, mode stays 0.
            JSONArray array = args.getJSONArray(0);
            JSONObject optionObj = args.optJSONObject(1);
            int mode = 0;
            if(null != optionObj){
                mode = optionObj.optInt(PARAM_MODE, 0);
            }

            downloadFile(array, mode, callbackContext);

            return true;
        }

        return false;
    }

    /**
     * Stage codes passed as the first argument of every callback() call in this class.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;// 正在下载

    private void downloadData(final String url, final String dataBasePath, final CallbackContext callbackContext) {
        // The work runs off the calling thread so the download and parse do not block the plugin
        // call; results arrive later through the callback context.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // These are declared outside the try so the finally block can close whatever was
                // opened, even when parsing throws.
                InputStream responseStream = null;
                Reader reader = null;
                JSONReader jsonReader = null;

                callback(START, callbackContext, true, url, dataBasePath);
                long startTime = System.currentTimeMillis();
                try {

                    Response response = OkHttpUtil.get(url);
                    // A non-2xx response skips parsing and only has its body closed; the success
                    // path relies on closing the stream in finally.
                    if (response.isSuccessful()) {
                        responseStream = response.body().byteStream();
                        long currentTime = System.currentTimeMillis();
                        L.i(TAG, "downloadData request used time:" + (currentTime - startTime) + "ms");

                        // The body is parsed as a stream with fastjson's JSONReader instead of
                        // being read into a string, so the whole document need not sit in memory.
                        reader = new InputStreamReader(responseStream);
                        jsonReader = new JSONReader(reader);

                        // The returned rule is only logged. SUCCESS is sent after parseJson
                        // returns, so if parseJson throws, SUCCESS is skipped and a catch below
                        // handles the failure.
                        CommonDataRule rule = CommonDataDownloadLogic.parseJson(dataBasePath, jsonReader);
                        L.d(TAG, "onParseComplete rules:" + rule);

                        callback(SUCCESS, callbackContext, true, url, dataBasePath);
                        long endTime = System.currentTimeMillis();
                        L.i(TAG, "downloadData parseJson used time:" + (endTime - currentTime) + "ms");
                    } else {
                        L.e(TAG, "code:" + response.code());

                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);
                        ResponseBody body = response.body();
                        if (body != null) {
                            body.close();
                        }
                    }

                } catch (MResponseException responseException) {
                    // This catch comes before the general Exception catch so the structured JSON,
                    // not just a message, reaches the caller as an ERROR callback.
                    L.e(TAG, "MResponseException", responseException);
                    JSONObject data = responseException.toJson();
                    callback(ERROR, callbackContext, false, data);
                } catch (Exception exception) {
                    L.e(TAG, "downloadData error:", exception);
                    error(callbackContext, exception.toString());
                } finally {
                    long endTime = System.currentTimeMillis();
                    L.d(TAG, "downloadData total used time: " + (endTime - startTime) + "ms");

                    // The reader close and the stream close are guarded separately, so a failing
                    // reader close still lets the stream close.
                    if (jsonReader != null) jsonReader.close();
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close reader Exception:", e);
                        }
                    }
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close Stream Exception:", e);
                        }
                    }
                }
            }
        });
    }

    private void downloadFile(final JSONArray args, final int mode,
                                         final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // All entries are parsed before DownUtils is called, so one bad entry fails
                    // the whole request before any download starts.
                    List<DownUtils.DownBean> datas = new ArrayList<>();
                    for(int i = 0; i<args.length(); i++){
                        JSONObject entry = args.getJSONObject(i);
                        String url = entry.getString(PARAM_URL);
                        String path = entry.getString(PARAM_PATH);
                        path = FileUtils.getAbsolutePath(path);

                        DownUtils.DownBean bean = new DownUtils.DownBean();
                        bean.url = url;
                        bean.localPath = path;

                        datas.add(bean);
                    }

                    DownUtils.getInstance().download(datas, mode, new DownUtils.RequestCallback() {
                        @Override
                        public void onStart() {
                            callback(START, callbackContext, true);
                        }

                        @Override
                        public void onProgress(int current, int total, DownUtils.DownBean bean) {
                            try {
                                // bean.toString() is parsed back into a JSONObject and sent with
                                // current and total counts, e.g. 3 of 10. If the text is not valid
                                // JSON, the exception is printed and that progress update is
                                // dropped.
                                callback(PROGRESS, callbackContext, true, new JSONObject(bean.toString()), current, total);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onComplete() {
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(DownUtils.DownBean bean, String errorMsg) {
                            try {
                                // The failing entry is sent together with an error JSON whose
                                // message is errorMsg prefixed by "下载失败：".
                                callback(ERROR, callbackContext, false, new JSONObject(bean.toString()), getErrJson("下载失败：" + errorMsg));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    // This is reported through error() without any START callback, because the
                    // entries are parsed before DownUtils is called.
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });
    }
}
