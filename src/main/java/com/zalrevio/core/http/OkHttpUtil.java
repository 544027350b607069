/*
 * Runs HTTP requests through one shared OkHttpClient and writes download bodies to files. get and
 * postString block and return the Response, whose body the caller must close, or pass it to
 * handleDownloadFile, which closes it. getAsync returns at once and reports to the Callback from
 * OkHttp's own threads.
 */
package com.zalrevio.core.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's one HTTP client.
 */
public final class OkHttpUtil {
    /**
     * One client for all calls, so connections and threads are pooled; connecting may take 30 s
     * and each read may wait 60 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private OkHttpUtil() {
    }

    /** Reports the bytes written so far of the whole body. */
    public interface DownloadProgress {
        /**
         * When the length is unknown the single final report has totalSize equal to currSize.
         */
        void inProgress(int currSize, int totalSize);
    }

    public static Response get(String url) throws IOException {
        // Blocks the calling thread, so it cannot run on Android's main thread; a non-2xx status
        // still comes back as a Response, not an exception.
        return CLIENT.newCall(new Request.Builder().url(url).build()).execute();
    }

    public static void getAsync(String url, Callback callback) {
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public static Response postString(String url, String mediaType, String body) throws IOException {
        // MediaType.parse gives null for a malformed type, and the body is then sent as UTF-8 with
        // no content type.
        RequestBody requestBody = RequestBody.create(MediaType.parse(mediaType), body);
        return CLIENT.newCall(new Request.Builder().url(url).post(requestBody).build()).execute();
    }

    public static void handleDownloadFile(String localPath, Response response) throws IOException {
        handleDownloadFile(localPath, response, null);
    }

    /**
     * Writes the response body to localPath, reporting the progress when asked.
     */
    public static void handleDownloadFile(String localPath, Response response, DownloadProgress progress)
            throws IOException {
        File file = new File(localPath);
        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (ResponseBody body = response.body(); InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(file)) {
            // contentLength is -1 when unknown; a length above 2 GB wraps when cast, for example
            // 3000000000 becomes -1294967296, and is then treated as unknown.
            int total = (int) body.contentLength();
            int done = 0;
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                // With a known length of 20000 bytes and 8192-byte reads, the reports are 8192,
                // 16384 and 20000 of 20000, though a read may return fewer bytes.
                if (progress != null && total >= 0) progress.inProgress(done, total);
            }
            // an unknown length, or an empty body, is reported once at the end
            if (progress != null && (total < 0 || done == 0)) progress.inProgress(done, done);
        }
    }
}
