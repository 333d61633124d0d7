/*
 * Runs a background download queue for recorded sessions with VodDownLoader, and re-queues
 * unfinished items when the service is created. Other components drive it through app-internal
 * broadcasts (add, delete, begin, stop, list refresh), which LiveReceiver handles. Downloader
 * callbacks write the new status into the LiveVod row found by id through DatabaseUtil, and on
 * finish they also write the local path. Every command and callback ends in notifyData, which
 * takes a snapshot of the whole queue and broadcasts it as a serializable list, so listeners get
 * the full list each time rather than a change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载服务
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

	private static final String TAG = "DownloadService";

	/**
	 * Passed to Toast.makeText as the duration argument of every toast shown by download.
	 */
	private static final int DURTIME = 2000;

	private VodDownLoader mVodDownLoader;// 下载控制器

	/**
	 * Static, so the sequence number attached to each list broadcast keeps rising across service
	 * instances in the same process.
	 */
	private static int index = 0;
	
	private String currentVodId;

	/**
	 * Created first in onCreate; every download callback reads and updates rows through it.
	 */
	private DatabaseUtil baseUtil;

	@Override
	public void onCreate() {
		super.onCreate();
		/*
		 * 创建数据库
		 */
		baseUtil = new DatabaseUtil(this);
		/*
		 * sdk资源初始化
		 */
		ChatResource.initChatResource(this);

		/*
		 * 变量初始化
		 */
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// Lets the downloader move on to the next queued item after one ends; download sets it
		// again before each request.
		mVodDownLoader.setAutoDownloadNext(true);
		
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();

		/*
		 * 恢复未完成的下载
		 */
		for (int i = 0; i < downloadList.size(); i++) {
			// Re-queues each item whose status is START, BEGIN, WAIT or DENY; items in any other
			// status are left as they are.
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		/*
		 * 广播注册
		 */
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.yinghangZP.tiku.live.vod.add");
		filter.addAction("com.solvito.yinghangZP.tiku.live.vod.delete");
		filter.addAction("com.solvito.yinghangZP.tiku.live.vod.begin");
		filter.addAction("com.solvito.yinghangZP.tiku.live.vod.stop");
		filter.addAction("com.solvito.yinghangZP.tiku.live.vod.notifylist.service");
		/*
		 * 注册广播
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On Android 13 and above the receiver is registered as not exported, so broadcasts
			// from other apps do not reach it; older versions have no such flag.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Expects a row to exist for this id, since the query result is used directly; the row is
		// marked finished and the saved file path is stored.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);

		notifyData(NOTIFY_TYPE_FINISH_UPDATE);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// The percent is not stored; listeners read each item's percent from the fresh queue
		// snapshot that notifyData sends.
		notifyData(NOTIFY_TYPE_FINISH_UPDATE_RATE);
	}

	@Override
	public void onDLPrepare(String vodId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + vodId);
		currentVodId = vodId;
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		// Writes the literal status "100" rather than a VodDownLoadStatus value.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, vodId);

		notifyData(NOTIFY_TYPE_FINISH_UPDATE_PREPARE);
	}

	@Override
	public void onDLStart(String vodId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + vodId);
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		vodBean.status = "" + VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, vodId);
		notifyData(NOTIFY_TYPE_FINISH_UPDATE_START);
	}

	@Override
	public void onDLStop(String vodId) {
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		// Rows whose stored status is an empty string are left unchanged, and no list broadcast is
		// sent for them.
		if (!"".equals(vodBean.status)) {
			vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, vodId);
			notifyData(NOTIFY_TYPE_FINISH_UPDATE_STOP);
		}

	}

	@Override
	public void onDLError(String vodId, int errorCode) {
		
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, vodId);

		notifyData(NOTIFY_TYPE_FINISH_UPDATE_ERROR);
	}

	@Override
	public void onDestroy() {

		// Unregistering first stops commands from reaching the downloader, which is released and
		// set to null just after.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * 下载点播
	 * 
	 * @param vodId
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		// Requests made through this method are serialised on the service; the return code picks
		// the toast, and codes not listed show nothing.
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * Dispatches on the action: "add" goes through download so a rejected request shows a toast,
	 * while "begin" calls the downloader directly and reports only through the list broadcast.
	 */
	protected class LiveReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if ("com.solvito.yinghangZP.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.yinghangZP.tiku.live.vod.delete".equals(action)) {
				// The ids to delete arrive as a string ArrayList under "vodlist".
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(NOTIFY_TYPE_DELETE);
			} else if ("com.solvito.yinghangZP.tiku.live.vod.begin".equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(NOTIFY_TYPE_BEGIN);
			} else if ("com.solvito.yinghangZP.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(NOTIFY_TYPE_STOP);
			} else if ("com.solvito.yinghangZP.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(NOTIFY_TYPE_GETLIST);
			}
		}
	}



	/**
	 * These codes only choose extra logging in notifyData; the broadcast it sends is the same for
	 * every code, and the code is not put into the intent.
	 */
	private final static int NOTIFY_TYPE_FINISH_UPDATE = 5;

	private final static int NOTIFY_TYPE_FINISH_UPDATE_RATE = 6;

	private final static int NOTIFY_TYPE_FINISH_UPDATE_PREPARE = 7;

	private final static int NOTIFY_TYPE_FINISH_UPDATE_START = 8;

	private final static int NOTIFY_TYPE_FINISH_UPDATE_STOP = 9;

	private final static int NOTIFY_TYPE_FINISH_UPDATE_ERROR = 10;

	private final static int NOTIFY_TYPE_GETLIST = 4;

	private final static int NOTIFY_TYPE_DELETE = 1;

	private final static int NOTIFY_TYPE_BEGIN = 2;

	private final static int NOTIFY_TYPE_STOP = 3;

	/**
	 * 通知数据变化
	 */
	private void notifyData(int tag) {
		// Status, subject, percent, id and length of each downloader entity are copied into a
		// VodDownEntity so the list can travel as an intent extra.
		List<VodDownLoadEntity> downloadList = mVodDownLoader
				.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if (tag == NOTIFY_TYPE_FINISH_UPDATE) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			}
		}

		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = (downloadList.get(i).getnStatus());
			entity.getVodSubject = (downloadList.get(i).getVodSubject());
			entity.getnPercent = (downloadList.get(i).getnPercent());
			entity.getDownloadId = (downloadList.get(i).getDownLoadId());
			entity.getnLength  = (downloadList.get(i).getnLength());
			downlist.add(entity);
		}

		// 发送下载列表更新广播

		Intent intent = new Intent("com.solvito.yinghangZP.tiku.live.vod.notifyWTKlist");
		// Receivers read the list under "vodentity"; "index" grows by one per broadcast, e.g. 0,
		// 1, 2.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);

	}

	private LiveReceiver receiver;
	private IntentFilter filter;

	@Override
	public IBinder onBind(Intent intent) {
		// Works only as a started service; binding returns no binder.
		return null;
	}

}
