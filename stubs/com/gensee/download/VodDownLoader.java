package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 展视互动(Gensee)点播下载 SDK 的替代（注册库中没有），按调用方写成的小型可用实现。
 * 录制件的地址是设置 gensee.vod.site（系统属性，file: 或 127.0.0.1 上的 http 地址）加 vodId。
 * 一次下载一个，在工作线程读取；回调、队列和状态的改变都在主线程。
 */
public class VodDownLoader {

	public interface OnDownloadListener {

		void onDLPrepare(String vodId);

		void onDLStart(String vodId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String vodId);

		void onDLError(String vodId, int errorCode);
	}

	private static VodDownLoader loader;

	// 下载列表，与进程同在
	private List<VodDownLoadEntity> downloadList = new ArrayList<VodDownLoadEntity>();
	// 等待和正在下载的
	private List<VodDownLoadEntity> queue = new ArrayList<VodDownLoadEntity>();
	private VodDownLoadEntity current;
	private volatile Thread worker;
	private OnDownloadListener listener;
	private File dir;
	private boolean autoDownloadNext;
	private Handler handler;

	public static synchronized VodDownLoader instance(Context context,
			OnDownloadListener listener, String dir) {
		if (loader == null)
			loader = new VodDownLoader();
		loader.listener = listener;
		loader.dir = dir == null ? new File(context.getFilesDir(), "vod") : new File(dir);
		loader.handler = new Handler(Looper.getMainLooper());
		return loader;
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return downloadList;
	}

	/**
	 * @return 0 已加入队列，1 已在队列中，3 目录无法创建，5 参数为空，6 下载地址为空
	 */
	public int download(String vodId) {
		if (vodId == null || vodId.equals(""))
			return 5;
		VodDownLoadEntity entity = find(vodId);
		if (queue.contains(entity))
			return 1;
		if (System.getProperty("gensee.vod.site", "").equals(""))
			return 6;
		if (!dir.isDirectory() && !dir.mkdirs())
			return 3;
		if (entity == null) {
			entity = new VodDownLoadEntity(vodId);
			downloadList.add(entity);
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		entity.nPercent = 0;
		queue.add(entity);
		if (current == null)
			next();
		return 0;
	}

	public void stop(String vodId) {
		VodDownLoadEntity entity = find(vodId);
		if (!queue.contains(entity))
			return;
		entity.nStatus = VodDownLoadStatus.STOP.getStatus();
		end(entity);
		listener.onDLStop(vodId);
	}

	public void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			stop(vodId);
			VodDownLoadEntity entity = find(vodId);
			if (entity != null) {
				downloadList.remove(entity);
				new File(dir, vodId).delete();
			}
		}
	}

	/**
	 * 停掉工作线程并清空队列，不再回调；列表中的状态保留
	 */
	public void release() {
		worker = null;
		current = null;
		queue.clear();
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity entity : downloadList) {
			if (entity.downLoadId.equals(vodId))
				return entity;
		}
		return null;
	}

	private void next() {
		if (queue.isEmpty())
			return;
		current = queue.get(0);
		final VodDownLoadEntity entity = current;
		final String address = System.getProperty("gensee.vod.site", "") + entity.downLoadId;
		worker = new Thread() {
			public void run() {
				load(this, entity, address);
			}
		};
		worker.start();
	}

	// 离开队列；是当前下载时按设置开始下一个
	private void end(VodDownLoadEntity entity) {
		queue.remove(entity);
		if (entity == current) {
			current = null;
			worker = null;
			if (autoDownloadNext)
				next();
		}
	}

	// 交给主线程；线程已被停掉时丢弃
	private void post(final Thread thread, final Runnable runnable) {
		handler.post(new Runnable() {
			public void run() {
				if (worker == thread)
					runnable.run();
			}
		});
	}

	private void load(final Thread thread, final VodDownLoadEntity entity, String address) {
		final String vodId = entity.downLoadId;
		post(thread, new Runnable() {
			public void run() {
				listener.onDLPrepare(vodId);
			}
		});
		File part = null;
		try {
			URLConnection connection = new URL(address).openConnection();
			InputStream in = connection.getInputStream();
			final long length = connection.getContentLengthLong();
			post(thread, new Runnable() {
				public void run() {
					entity.nStatus = VodDownLoadStatus.START.getStatus();
					entity.nLength = length;
					listener.onDLStart(vodId);
				}
			});
			// 先写到临时文件，完成时才换成 vodId 的名字
			part = File.createTempFile("vod", ".part", dir);
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int last = 0, n;
				while (worker == thread && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					final int percent = length > 0 ? (int) (done * 100 / length) : 0;
					if (percent != last) {
						last = percent;
						post(thread, new Runnable() {
							public void run() {
								entity.nPercent = percent;
								listener.onDLPosition(vodId, percent);
							}
						});
					}
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			if (part != null)
				part.delete();
			post(thread, new Runnable() {
				public void run() {
					entity.nStatus = VodDownLoadStatus.FAILED.getStatus();
					end(entity);
					listener.onDLError(vodId, 4);
				}
			});
			return;
		}
		final File file = part;
		handler.post(new Runnable() {
			public void run() {
				File local = new File(file.getParentFile(), vodId);
				if (worker != thread) {
					file.delete();
					return;
				}
				file.renameTo(local);
				entity.nStatus = VodDownLoadStatus.FINISH.getStatus();
				entity.nPercent = 100;
				end(entity);
				listener.onDLFinish(vodId, local.getAbsolutePath());
			}
		});
	}
}
