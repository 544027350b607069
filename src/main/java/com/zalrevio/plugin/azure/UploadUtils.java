/*
 * Uploads local files to Azure blob storage, using a container SAS URI and a blob name per bean,
 * and reports progress to an optional callback. Each upload runs synchronously on the calling
 * thread between poll and next, so the MQueue never has more than one item in flight. Completion
 * is reported once the queue drains, unless a failure in a nonzero mode forced the queue to quit.
 */
package com.zalrevio.plugin.azure;

import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.net.URI;
import java.util.List;

public class UploadUtils {

	private static volatile UploadUtils sInstance = null;

	private UploadUtils() {

	}

	public static UploadUtils getInstance() {
		if (sInstance == null) {
			synchronized (UploadUtils.class) {
				if (sInstance == null) {
					sInstance = new UploadUtils();
				}
			}
		}
		return sInstance;
	}

	public void upload(final List<UploadBean> allBeans, int mode, final UploadCallback callback) {
		notifyStart(callback);
		final MQueue<UploadBean> queue = new MQueue<UploadBean>(allBeans);
        while (true) {
            final UploadBean bean = queue.poll();
            // A forced quit leaves isQuited true, so no completion follows; an empty list quits at
            // once and reports completion.
            if (bean == null) {
                if (!queue.isQuited()) {
                    queue.quit(false);
                    notifyComplete(callback);
                }
                return;
            }
            postFile(mode, callback, queue, bean);
        }
	}

	private void postFile(int mode, UploadCallback callback, MQueue<UploadBean> queue, UploadBean bean) {
		try {
		    // The SAS string is parsed as a container URI; any exception from parsing or uploading
		    // goes to fail.
		    CloudBlobContainer cloudBlobContainer = new CloudBlobContainer(URI.create(bean.sas));
            CloudBlockBlob cloudBlockBlob = cloudBlobContainer.getBlockBlobReference(bean.blobName);
		    cloudBlockBlob.uploadFromFile(bean.localPath);
			success(bean, queue, callback);
		} catch (Exception e) {
			e.printStackTrace();
			fail(bean, mode, queue, callback, "上传失败" + e.getMessage());
		}
	}

	private void success(UploadBean bean, MQueue<UploadBean> queue, UploadCallback callback) {
		// Incrementing and reporting under the queue lock keeps current paired with this bean,
		// e.g. 2/5 after the second file.
		synchronized (queue) {
			queue.next();
			notifyProgress(callback, queue.current(), queue.size(), bean);
		}
	}

	private void fail(UploadBean bean, int mode, MQueue<UploadBean> queue, UploadCallback callback, String errMsg) {
		// mode 0: 失败后继续处理剩余任务，其他: 立即退出
		if (mode == 0) {
			synchronized (queue) {
				// With mode 0 a failed file still counts, so upload continues with the next bean
				// and still reports completion.
				queue.next();
				notifyFailure(callback, bean, errMsg);
			}
		} else {
			queue.quit(true);
			notifyFailure(callback, bean, errMsg);
		}
	}

	public interface UploadCallback {
		void onStart();

		void onProgress(int current, int total, UploadBean bean);

		void onFailure(UploadBean bean, String errMsg);

		void onComplete();
	}

	public static class UploadBean {
		public String localPath;
		public String blobName;
		public String sas;

		@Override
		public String toString() {
			return "{" +
					"localPath:'" + localPath + '\'' +
					", blobName:'" + blobName + '\'' +
					", sas:'" + sas + '\'' +
					'}';
		}
	}

	private void notifyStart(UploadCallback callback) {
		if (callback != null) {
			callback.onStart();
		}
	}

	private void notifyProgress(UploadCallback callback, int current, int total, UploadBean bean) {
		if (callback != null) {
			callback.onProgress(current, total, bean);
		}
	}

	private void notifyComplete(UploadCallback callback) {
		if (callback != null) {
			callback.onComplete();
		}
	}

	private void notifyFailure(UploadCallback callback, UploadBean bean, String errorMsg) {
		if (callback != null) {
			callback.onFailure(bean, errorMsg);
		}
	}
}
