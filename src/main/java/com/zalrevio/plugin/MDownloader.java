/*
 * Exposes four Cordova actions: fetch JSON from a URL and parse it into a target path, parse JSON
 * files already on disk into a target path, download a batch of files, and interrupt a running
 * batch by tag. Paths from the JS side are made absolute with FileUtils.getAbsolutePath before
 * use. The three long-running jobs are handed to the Cordova thread pool, so onExecute returns at
 * once. Each job reports back through callbackContext, tagging every message with one of the stage
 * codes below.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.parser.JSONReaderScanner;
import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic;
import com.zalrevio.plugin.downloader.CommonDataRule;
import com.zalrevio.plugin.downloader.MResponseException;
import com.zalrevio.plugin.downloader.TransferUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDownloader extends MCordovaPlugin {
    /**
     * Stage codes passed as the first argument of callback, so each message sent back for a job
     * says whether it marks the start, the end, a failure or a progress step.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;

    /**
     * Read from the optional second argument of downloadFile. A missing option object or key gives
     * mode 0, which is passed unchanged to TransferUtils.download.
     */
    private static final String PARAM_MODE = "mode";

    /**
     * Keys every downloadFile entry must carry. A missing one makes getString throw, and the whole
     * batch is rejected before any transfer starts.
     */
    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";

    /**
     * Action names matched in onExecute; any other name makes it return false.
     */
    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_DOWNLOAD_DATAFROMFILES = "downloadDataFromFiles";
    private static final String ACTION_INTERRUPT_DOWNLOAD = "interruptDownload";

    /**
     * BUF_INIT_LEN is a static field of the fastjson scanner, so the setting also affects
     * JSONReader instances created later by other code in the process, not only this plugin's.
     */
    @Override
    protected void pluginInitialize() {
        // 设置字符缓冲区大小 16kb
        JSONReaderScanner.BUF_INIT_LEN = 16 * 1024;
    }

    @Override
    public boolean onExecute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean success = false;
        if (ACTION_DOWNLOAD.equals(action)) {
            String url = args.getString(0);
            String localPath = args.getString(1);
            localPath = FileUtils.getAbsolutePath(localPath);
            downloadData(url, localPath, callbackContext);
            success = true;
        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            JSONArray array = args.getJSONArray(0);
            JSONObject optionObj = args.optJSONObject(1);
            int mode = 0;
            if (optionObj != null) {
                mode = optionObj.optInt(PARAM_MODE, 0);
            }
            downloadFile(array, mode, callbackContext);
            success = true;
        } else if (ACTION_DOWNLOAD_DATAFROMFILES.equals(action)) {
            JSONArray paths = args.getJSONArray(0);
            String dbPath = args.getString(1);
            dbPath = FileUtils.getAbsolutePath(dbPath);
            downloadDataFromFiles(paths, dbPath, callbackContext);
            success = true;
        } else if (ACTION_INTERRUPT_DOWNLOAD.equals(action)) {
            // optLong yields 0 when the argument is absent or not numeric, so a missing tag is
            // still passed on as 0.
            long tag = args.optLong(0);
            interruptDownload(tag, callbackContext);
            success = true;
        }

        return success;
    }

    /**
     * A non-null result means a queue with this tag was found and stopped, and its JSON is sent as
     * success; null is reported as an error.
     */
    private void interruptDownload(long tag, CallbackContext callbackContext) {
        TransferUtils.TransferResult result = TransferUtils.getInstance().interruptTransfer(tag);

        if (result != null) {
            // 已找到指定下载队列并完成中断停止
            success(callbackContext, result.toJson());
        } else {
            // 该下载队列不存在或已完成
            error(callbackContext, "无法停止该下载队列。该下载队列已完成或者不存在");
        }
    }

    private void downloadDataFromFiles(final JSONArray paths, final String dbPath, final CallbackContext callbackContext) {
        // The Future returned by submit is discarded, so failures reach the caller only through
        // the catch block below.
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long st = System.currentTimeMillis();
                    callback(START, callbackContext, true);
                    List<JSONReader> readerList = new ArrayList<>();
                    List<InputStream> streamList = new ArrayList<>();
                    List<InputStreamReader> readerIsList = new ArrayList<>();
                    // Every path is checked and opened before any parsing begins, so one missing
                    // file aborts the job before parseMultipleJson runs. Example: for paths [a, b]
                    // with b missing, a is opened, then its stream is closed and ERROR "file does
                    // not exist" is sent.
                    for (int i = 0; i < paths.length(); i++) {
                        String path = paths.getString(i);
                        path = FileUtils.getAbsolutePath(path);
                        if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)){
                            callback(ERROR, callbackContext, false, getErrJson("file does not exist"));
                            for (InputStream opened : streamList) {
                                opened.close();
                            }
                            return;
                        }
                        InputStream is = new FileInputStream(new File(path));
                        InputStreamReader rd = new InputStreamReader(is);
                        JSONReader jr = new JSONReader(rd);
                        readerList.add(jr);
                        streamList.add(is);
                        readerIsList.add(rd);
                    }
                    long req = System.currentTimeMillis();
                    L.d(TAG, "read file" + (req - st) + "ms");
                    // The reader list keeps the order of paths, and all readers are handed over in
                    // a single call.
                    CommonDataDownloadLogic.parseMultipleJson(dbPath, readerList);
                    // The three lists are filled together, so index i holds the reader, the
                    // wrapper and the stream of the same file; they are closed outermost first.
                    for (int i = 0; i < readerList.size(); i++) {
                        JSONReader jr = readerList.get(i);
                        InputStreamReader rd = readerIsList.get(i);
                        InputStream is = streamList.get(i);
                        jr.close();
                        rd.close();
                        is.close();
                    }
                    // req is reused: it held the timestamp taken after opening, and now holds the
                    // elapsed time of parsing plus closing, which is what the next log line
                    // prints.
                    req = System.currentTimeMillis() - req;

                    L.d(TAG, "close stream" + req + "ms");
                    callback(SUCCESS, callbackContext, true);
                } catch (Exception e) {
                    L.e(TAG, "", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.getMessage()));
                }
            }
        });
    }

    private void downloadData(final String url, final String dbPath, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                callback(START, callbackContext, true);
                InputStream inputStream = null;
                Reader reader = null;
                JSONReader jsonReader = null;
                long requestTime = 0;
                long tempTime = System.currentTimeMillis();
                try {
                    // A status outside 200–299 sends an error naming the URL and closes the body
                    // without parsing. The finally block still runs and logs the total time.
                    Response response = OkHttpUtil.get(url);
                    if (!response.isSuccessful()) {
                        L.e(TAG, "code:" + response.code());
                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);
                        if (response.body() != null){
                            response.body().close();
                        }
                        return;
                    }

                    // The body is read as a stream, decoded by InputStreamReader with the platform
                    // default charset, and parsed incrementally rather than loaded whole.
                    inputStream = response.body().byteStream();
                    requestTime = System.currentTimeMillis();
                    L.i(TAG, "downloadData request used time:" + (requestTime - tempTime) + "ms");
                    reader = new InputStreamReader(inputStream);
                    jsonReader = new JSONReader(reader);
                    CommonDataRule rules = CommonDataDownloadLogic.parseJson(dbPath, jsonReader);

                    L.d(TAG, "onParseComplete rules:" + rules);
                    callback(SUCCESS, callbackContext, true);
                    long parseTime = System.currentTimeMillis();
                    L.i(TAG, "downloadData parseJson used time:" + (parseTime - requestTime) + "ms");
                } catch (MResponseException e) {
                    L.e(TAG, "MResponseException", e);
                    callback(ERROR, callbackContext, false, e.toJson());
                } catch (Exception e) {
                    L.e(TAG, "downloadData error:", e);
                    callback(ERROR, callbackContext, false, getErrJson(e.toString()));
                } finally {
                    L.d(TAG, "downloadData total used time: " + (System.currentTimeMillis() - tempTime) + "ms");
                    if (jsonReader != null) {
                        jsonReader.close();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close reader Exception:", e);
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            L.e(TAG, "downloadData close Stream Exception:", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each bean keeps the caller's whole entry object in params, so progress and failure messages
     * echo that entry back, including any extra fields beyond url and path.
     */
    private void downloadFile(final JSONArray args, final int mode, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransferUtils.FileBean> datas = new ArrayList<>();
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject entry = args.getJSONObject(i);
                        String url = entry.getString(PARAM_URL);
                        String path = entry.getString(PARAM_PATH);
                        String absolutePath = FileUtils.getAbsolutePath(path);
                        TransferUtils.FileBean bean = new TransferUtils.FileBean();
                        bean.url = url;
                        bean.localPath = absolutePath;
                        bean.params = entry;
                        datas.add(bean);
                    }

                    L.d(TAG, "beans:" + datas);

                    // Progress reports the entry just handled with running counts, for example 3
                    // and 10 for the third of ten files. A failure sends ERROR with that entry and
                    // an error JSON built from the code and message.
                    TransferUtils.getInstance().download(datas, mode, new TransferUtils.RequestCallback() {
                        @Override
                        public void onStart(JSONObject tagInfo) {
                            L.i(TAG, "onStart...");
                            callback(START, callbackContext, true, tagInfo);
                        }

                        @Override
                        public void onProgress(int hasDownloadCount, int totalCount, TransferUtils.FileBean bean) {
                            callback(PROGRESS, callbackContext, true, bean.params, hasDownloadCount, totalCount);
                        }

                        @Override
                        public void onComplete() {
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean bean, int code, String error) {
                            L.e(TAG, "下载失败：" + error + ", obj:" + bean.params);
                            callback(ERROR, callbackContext, true, bean.params, getErrJson(code, error));
                        }
                    });
                } catch (JSONException e) {
                    L.e(TAG, "参数不合法", e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });
    }
}
