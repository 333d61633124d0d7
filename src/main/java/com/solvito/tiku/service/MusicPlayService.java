/*
 * Plays one audio source at a time with a MediaPlayer, controlled by app-internal broadcasts that
 * InnerReceiver handles. It reports back through broadcasts: play state, buffering percent and
 * current position. A worker thread sends the position every second while playback runs and
 * otherwise waits on its own monitor; play, seekTo and onPrepared notify it after starting
 * playback. Remote paths are prepared asynchronously and started in onPrepared. In analysis mode
 * the duration and start offset come from the PLAY intent instead of the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * 音频播放服务
 */
public class MusicPlayService extends Service {

	private MediaPlayer player;
	/**
	 * Volatile because the worker thread reads these flags while receiver and player callbacks
	 * write them.
	 */
	private volatile boolean isPause, needUpdate, isLooper;
	private Thread workThread;
	
	/**
	 * Latest buffering percent, 0 to 100, which seekTo uses to limit how far ahead a seek may go.
	 */
	private int currentPercent = 0;

	private String currentPath = "";
	
	/**
	 * Duration in milliseconds: read from the player when prepared, or taken from the intent in
	 * analysis mode.
	 */
	private int totalDuration = 0;
	
	//是否从测试分析页面进来的
	private boolean isFromAnaly = false;
	//从分析页面进入后的时间轴，毫秒
	private int startMills = 0;

	private InnerReceiver receiver;

	/**
	 * 播放音频
	 * 
	 * @param newmedia
	 *            是否是新音频
	 */
	public void play(boolean newmedia) {
		// Resuming a paused source skips reset and keeps the position; any other call restarts
		// currentPath from its beginning.
		if (isPause && !newmedia) {
			player.start();
		} else {
			try {
				player.reset();
				if (currentPath.equals(""))
					return;
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" are prepared asynchronously and started in onPrepared;
				// other paths are prepared on this thread and started at once.
				if (currentPath.contains("http:"))
					player.prepareAsync();
				else {
					player.prepare();
					// 直接播放
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// 打不开的音频同播放出错一样，通知播放结束
				Intent broadcast = new Intent(
						"com.solvito.yinghangZP.tiku.action.PLAY_STATE");
				// A source that cannot be opened is reported with the same playState value 4 that
				// the completion listener sends.
				broadcast.putExtra("playState",
						4);
				sendBroadcast(broadcast);
			}
		}

		isPause = false;
		// The worker waits on its own Thread object, so notifying workThread under its lock wakes
		// it to resume progress broadcasts.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 暂停音频
	 */
	public void pause() {
		// Pause is recorded only when something is playing, so a later PLAY with newmedia false
		// resumes only after a real pause.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	/**
	 * 停掉音频
	 */
	public void stop() {
		// Clearing isPause makes the next play call reset and reload the source instead of
		// resuming.
		player.stop();
		isPause = false;
	}

	/**
	 * 跳转
	 * 
	 * @param time
	 */
	public void seekTo(int time) {
		int bufferedMills = 0, totalMills = 0;
		// Example: totalDuration 60000 and currentPercent 50 give bufferedMills 30000, so a seek
		// to 40000 is ignored; in analysis mode with startMills 10000 the limits become 35000 and
		// 70000.
		bufferedMills = totalDuration * currentPercent / 100;
		totalMills = totalDuration;
		
		if(isFromAnaly){
			bufferedMills = (totalDuration + startMills) * currentPercent / 100;
			totalMills = totalDuration + startMills;
		}
		// Local paths count as fully buffered, so only the total length bounds the seek.
		if (!currentPath.contains("http"))
			bufferedMills = totalMills;
		if(time<0 || time>=totalMills || time >= bufferedMills)
			return;
		player.seekTo(time);
		// A seek while paused also resumes playback and wakes the worker.
		if(isPause){
			player.start();
			isPause = false;
			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;

		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent broadcast = new Intent(
						"com.solvito.yinghangZP.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState",
						4);
				sendBroadcast(broadcast);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In analysis mode playback starts at startMills and the duration from the intent
				// is kept; otherwise the player's duration is stored and sent with playState 1.
				if(isFromAnaly)
					player.seekTo(startMills);
				else
					totalDuration = player.getDuration();
				
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.yinghangZP.tiku.action.PLAY_STATE");
				intent.putExtra("playState",
						1);
				if(!isFromAnaly)
					intent.putExtra("playduration", totalDuration);
				sendBroadcast(intent);
			}
		});
		//音频缓冲的进度监听
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Stored for seekTo as well as broadcast as the secondary progress.
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.yinghangZP.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		// 音频播放的进度监听
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Sends the position once a second while playback runs and updates are wanted.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.yinghangZP.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					synchronized (this) {
						try {
							// The condition is checked again under the lock, and notifiers take
							// the same lock, so a notify sent between the loop exit and this point
							// is not lost.
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			};
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.yinghangZP.tiku.action.PAUSE");
		filter.addAction("com.solvito.yinghangZP.tiku.action.STOP");
		filter.addAction("com.solvito.yinghangZP.tiku.action.PLAY");
		filter.addAction("com.solvito.yinghangZP.tiku.action.SEEKTO");
		filter.addAction("com.solvito.yinghangZP.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.yinghangZP.tiku.action.ACTIVITY_STARTED");// 音频播放页面启动了。
		filter.addAction("com.solvito.yinghangZP.tiku.action.ACTIVITY_STOP");//离开页面
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing isLooper and needUpdate, then notifying and interrupting, ends both loops
		// whether the worker is waiting or sleeping.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 等进度线程退出后再释放播放器
		workThread.interrupt();
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		player.release();

		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.yinghangZP.tiku.action.PLAY".equals(action)) {// 播放音频
				// Defaults to true, so a PLAY intent without this extra loads newmediapath afresh.
				boolean newmedia = intent.getBooleanExtra("newmedia", true);// true：是新音频；false：不是新音频
				if (newmedia) {
					// 新音频先重置播放器
					player.reset();
				}
				// 这个是切换音频时调用的，更新path
				if (newmedia) {
					currentPath = intent.getStringExtra("newmediapath");
					//是否是从分析页面进入到播放页面的
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly){
						currentPath = intent.getStringExtra("newmediapath");
						// Analysis mode takes the duration and start offset from the intent; both
						// default to 0 when missing.
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newmedia);
			} else if ("com.solvito.yinghangZP.tiku.action.PAUSE".equals(action)) {// 暂停当前播放
				pause();
			} else if ("com.solvito.yinghangZP.tiku.action.STOP".equals(action)) {// 停止当前播放
				stop();
			} else if ("com.solvito.yinghangZP.tiku.action.SEEKTO".equals(action)) {// 跳到指定位置
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.yinghangZP.tiku.action.PLAY_STOP_SERVICE".equals(action)) {// 停止服务
				// Stops progress broadcasts at once; stopSelf then leads to onDestroy, which ends
				// the worker and releases the player.
				needUpdate = false;
				stopSelf();
			}
		}

	}
}
