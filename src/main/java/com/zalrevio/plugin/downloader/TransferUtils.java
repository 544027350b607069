package com.zalrevio.plugin.downloader;

import com.zalrevio.core.L;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.plugin.azure.MQueue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File transfer queues, each under the tag its onStart hands over, so that a running queue can be
 * interrupted. Mode 0 goes on after a failed file; any other mode stops the queue at the first one.
 */
public class TransferUtils {
    private static final String TAG = "TransferUtils";

    private static volatile TransferUtils sInstance = null;

    private final AtomicLong lastTag = new AtomicLong();
    private final Map<Long, MQueue<FileBean>> queues = new ConcurrentHashMap<>();

    private TransferUtils() {
    }

    public static TransferUtils getInstance() {
        if (sInstance == null) {
            synchronized (TransferUtils.class) {
                if (sInstance == null) {
                    sInstance = new TransferUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * Downloads the files a few at a time and returns when the queue has ended. onComplete comes
     * only when the queue went through to its end.
     */
    public void download(List<FileBean> beans, int mode, RequestCallback callback) {
        long tag = lastTag.incrementAndGet();
        MQueue<FileBean> queue = new MQueue<>(beans);
        queues.put(tag, queue);
        callback.onStart(json("tag", tag));
        FileBean bean;
        while ((bean = queue.poll()) != null) {
            try {
                fetch(tag, bean, mode, queue, callback);
            } catch (IllegalArgumentException e) {
                fail(tag, bean, mode, queue, callback, 0, e.toString());
            }
        }
        queue.quit(false);
        if (queues.remove(tag) != null) {
            callback.onComplete();
        }
    }

    /**
     * Stops the queue under tag: no further file starts and no further callback comes.
     *
     * @return the queue's state, or null when no running queue has that tag
     */
    public TransferResult interruptTransfer(long tag) {
        MQueue<FileBean> queue = queues.remove(tag);
        if (queue == null) {
            return null;
        }
        synchronized (queue) {
            queue.quit(true);
            return new TransferResult(tag, queue.current(), queue.size());
        }
    }

    private void fetch(final long tag, final FileBean bean, final int mode, final MQueue<FileBean> queue,
                       final RequestCallback callback) {
        OkHttpUtil.getAsync(bean.url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(tag, bean, mode, queue, callback, 0, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    response.close();
                    fail(tag, bean, mode, queue, callback, response.code(), "responseCode error:" + response.code());
                    return;
                }
                try {
                    OkHttpUtil.handleDownloadFile(bean.localPath, response);
                } catch (IOException e) {
                    fail(tag, bean, mode, queue, callback, 0, "download writeFile Error:" + e.getMessage());
                    return;
                }
                synchronized (queue) {
                    queue.next();
                    if (queues.get(tag) == queue) {
                        callback.onProgress(queue.current(), queue.size(), bean);
                    }
                }
            }
        });
    }

    private void fail(long tag, FileBean bean, int mode, MQueue<FileBean> queue, RequestCallback callback,
                      int code, String error) {
        L.e(TAG, "download failed: " + bean.url + ", " + error);
        synchronized (queue) {
            queue.next();
            if (queues.get(tag) != queue) {
                return;
            }
            if (mode != 0) {
                queues.remove(tag);
                queue.quit(true);
            }
            callback.onFailure(bean, code, error);
        }
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static class FileBean {
        public String url;
        public String localPath;
        /** The page's own entry, handed back with its file's callbacks. */
        public JSONObject params;
    }

    /** Where an interrupted queue stood: files done (succeeded or failed) of the total. */
    public static class TransferResult {
        public final long tag;
        public final int current;
        public final int total;

        TransferResult(long tag, int current, int total) {
            this.tag = tag;
            this.current = current;
            this.total = total;
        }

        public JSONObject toJson() {
            return json("tag", tag, "current", current, "total", total);
        }
    }

    public interface RequestCallback {
        void onStart(JSONObject tagInfo);

        void onProgress(int hasDownloadCount, int totalCount, FileBean bean);

        void onFailure(FileBean bean, int code, String error);

        void onComplete();
    }
}
