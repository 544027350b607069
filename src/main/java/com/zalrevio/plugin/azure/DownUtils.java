/*
 * Downloads each bean's URL to its local path with asynchronous OkHttp requests, reporting start,
 * progress, failure and completion to an optional callback. The calling thread takes beans from an
 * MQueue whose poll blocks while four requests are outstanding; each finished request calls next
 * to free a slot and count the bean as processed. When the queue is empty, the caller blocks in
 * quit(false) until all beans are counted and then reports completion. A single-bean list reports
 * byte progress instead and never advances the queue.
 */
package com.zalrevio.plugin.azure;

import android.os.Looper;

import com.zalrevio.core.L;
import com.zalrevio.core.http.OkHttpUtil;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownUtils {

	private static final String TAG = "DownUtils";

	/**
	 * Volatile so that the double-checked locking in getInstance gives other threads a fully
	 * constructed instance.
	 */
	private static volatile DownUtils sInstance = null;

	private DownUtils() {

	}

	public static DownUtils getInstance() {
		if (sInstance == null) {
			synchronized (DownUtils.class) {
				if (sInstance == null) {
					sInstance = new DownUtils();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Mode 0 carries on past failed beans; any other value quits the queue on the first failure.
	 */
	public void download(final List<DownBean> allBeans, final int mode,
			final RequestCallback callback) {
		L.d(TAG, "download...");
		notifyStart(callback);

		final MQueue<DownBean> queue = new MQueue<DownBean>(allBeans);
		while (true) {
			final DownBean bean = queue.poll();
			if (bean == null) {
				// With one bean, completion comes from the byte-progress callback instead, so the
				// method returns at once.
				if (allBeans.size() != 1) {
					if (!queue.isQuited()) {
						queue.quit(false);
						// After a forced quit the count falls short and no completion is sent; an
						// empty list gives 0 == 0 and completes immediately.
						if (queue.current() == queue.size()) {
							notifyComplete(callback);
						}
					}
				}
				return;
			}

			final long start = System.currentTimeMillis();
			OkHttpUtil.getAsync(bean.url, new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					L.e(TAG, "download failed, bean:" + bean, e);
					if (allBeans.size() == 1) {
						notifyFailure(callback, bean, e.getMessage());
					} else {
						fail(bean, mode, queue, callback, e.getMessage());
					}
				}

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					Thread currentThread = Thread.currentThread();
					L.d(TAG,
							"mainThread:" + Looper.getMainLooper().getThread());
					L.d(TAG, "onResponse currentThread:" + currentThread);
					long requestTime = System.currentTimeMillis();
					L.d(TAG, "request file used time:" + (requestTime - start)
							+ "ms");
					if (response.isSuccessful()) {
						try {
							if (allBeans.size() == 1) {
								OkHttpUtil.handleDownloadFile(bean.localPath,
										response,
										new OkHttpUtil.DownloadProgress() {
											@Override
											public void inProgress(int currSize,
													int totalSize) {
												notifyProgress(callback,
														currSize, totalSize,
														bean);
												if (currSize == totalSize) {
													notifyComplete(callback);
												}
											}
										});
							} else {
								OkHttpUtil.handleDownloadFile(bean.localPath,
										response);
								// Frees a slot for the blocked poll and reports the bean count.
								success(bean, queue, callback);
							}
							L.d(TAG, "download file used time:"
									+ (System.currentTimeMillis() - requestTime)
									+ "ms");
						} catch (IOException e) {
							L.e(TAG, "download writeFile Error, bean:" + bean,
									e);
							if (allBeans.size() == 1) {
								notifyFailure(callback, bean,
										"download writeFile Error:"
												+ e.getMessage());
							} else {
								fail(bean, mode, queue, callback,
										"download writeFile Error:"
												+ e.getMessage());
							}
						}
					} else {
						L.e(TAG, "download failed, code:" + response.code()
								+ ", bean:" + bean);
						// The body is closed here because this path never passes it to
						// handleDownloadFile.
						response.close();
						if (allBeans.size() == 1) {
							notifyFailure(callback, bean,
									"download fail,responseCode error: "
											+ response.code());
						} else {
							fail(bean, mode, queue, callback,
									"responseCode error:" + response.code());
						}
					}
				}
			});
		}
	}

	private void success(DownBean bean, MQueue<DownBean> queue,
			RequestCallback callback) {
		// Holding the queue lock keeps the increment and the reported count paired, so parallel
		// callbacks report 1/3, 2/3, 3/3 rather than repeats.
		synchronized (queue) {
			queue.next();
			notifyProgress(callback, queue.current(), queue.size(), bean);
		}
	}

	private void fail(DownBean bean, int mode, MQueue<DownBean> queue,
			RequestCallback callback, String errMsg) {
		// mode 0: 失败后继续处理剩余任务，其他: 立即退出
		if (mode == 0) {
			synchronized (queue) {
				// A failed bean still counts as processed, so current can reach size.
				queue.next();
				notifyFailure(callback, bean, errMsg);
			}
		} else {
			// Clears the pending beans and wakes both a blocked poll and the caller waiting in
			// quit(false).
			queue.quit(true);
			notifyFailure(callback, bean, errMsg);
		}
	}

	public static class DownBean {
		public String url;
		public String localPath;

		/**
		 * Beans are equal when their urls match; localPath is ignored.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			DownBean downBean = (DownBean) o;

			return url.equals(downBean.url);
		}

		@Override
		public int hashCode() {
			return url.hashCode();
		}

		@Override
		public String toString() {
			return "{url:'" + url + "', localPath:'" + localPath + "'}";
		}
	}

	public interface RequestCallback {
		void onStart();

		void onProgress(int current, int total, DownBean bean);

		void onFailure(DownBean bean, String errMsg);

		void onComplete();
	}

	private void notifyStart(RequestCallback callback) {
		if (callback != null) {
			callback.onStart();
		}
	}

	private void notifyProgress(RequestCallback callback, int current,
			int total, DownBean bean) {
		if (callback != null) {
			callback.onProgress(current, total, bean);
		}
	}

	private void notifyComplete(RequestCallback callback) {
		if (callback != null) {
			callback.onComplete();
		}
	}

	private void notifyFailure(RequestCallback callback, DownBean bean,
			String errorMsg) {
		if (callback != null) {
			callback.onFailure(bean, errorMsg);
		}
	}
}
