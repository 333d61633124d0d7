/*
 * Robolectric tests of LiveDownloadService that drive it only through broadcasts with the ACTION
 * prefix. Each test writes random-byte recordings into a temporary folder named by the
 * gensee.vod.site property and inserts livevod rows. It then sends add, stop, begin or delete,
 * steps the main looper, and reads each row's status through DatabaseUtil. runUntil records every
 * status change, so a test can check the exact sequence. listed reads the entry from the latest
 * notifyWTKlist broadcast. setUp sets the property before it builds the service, and tearDown
 * destroys the service and clears the property.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	private static final String ACTION = "com.solvito.yinghangZP.tiku.live.vod.";
	/**
	 * The service stores statuses as the decimal text of the status int, so the expected values
	 * are built the same way.
	 */
	private static final String START = "" + VodDownLoadStatus.START.getStatus();
	private static final String FINISH = "" + VodDownLoadStatus.FINISH.getStatus();

	@Rule
	public TemporaryFolder site = new TemporaryFolder();

	private Application app;
	private ServiceController<LiveDownloadService> controller;
	private DatabaseUtil database;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// toURI gives a file: URI ending in a slash for the existing folder, so appending a vodId
		// names a file inside it.
		System.setProperty("gensee.vod.site", site.getRoot().toURI().toString());
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		database = new DatabaseUtil(app);
	}

	@After
	public void tearDown() {
		controller.destroy();
		System.clearProperty("gensee.vod.site");
	}

	// 列表页面为录制件插入一行
	private void row(String vodId) {
		database.queryByVodId(vodId); // 由 DatabaseUtil 建表
		// This opens the same tiku.db that DatabaseUtil uses. The inserted row sets only vodId, so
		// status and localPath start as NULL.
		SQLiteDatabase db = app.openOrCreateDatabase("tiku.db", 0, null);
		db.execSQL("INSERT INTO livevod (vodId) VALUES (?)", new Object[] { vodId });
		db.close();
	}

	// 录制件放到下载地址下
	private byte[] recording(String vodId) throws Exception {
		// 100000 bytes take several reads of the loader's 8192-byte buffer, so the percent changes
		// more than once.
		byte[] bytes = new byte[100000];
		new Random().nextBytes(bytes);
		Files.write(new File(site.getRoot(), vodId).toPath(), bytes);
		row(vodId);
		return bytes;
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
	}

	// 逐个运行主线程的任务，记下这一行状态的每次变化，直到它成为 status
	private List<String> runUntil(String vodId, String status) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> seen = new ArrayList<String>();
		// String.valueOf turns a null status into the text "null", so a fresh row can be compared
		// without a NullPointerException. That starting value is not added to seen.
		String last = String.valueOf(database.queryByVodId(vodId).status);
		// The loop runs at most 1000 times. When the looper is idle, it sleeps 10 ms so the worker
		// thread can post its next task, then returns whatever it has seen.
		for (int i = 0; i < 1000 && !last.equals(status); i++) {
			if (looper.isIdle()) {
				Thread.sleep(10);
				continue;
			}
			// Running one task at a time lets each status the service writes be read before the
			// next task overwrites it.
			looper.runOneTask();
			String now = String.valueOf(database.queryByVodId(vodId).status);
			if (!now.equals(last))
				seen.add(now);
			last = now;
		}
		return seen;
	}

	// 最近一次列表广播中的这一项
	@SuppressWarnings("unchecked")
	private VodDownEntity listed(String vodId) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last recorded broadcast must be the list broadcast. listed idles the looper first,
		// so pending receivers have already replied.
		Intent list = sent.get(sent.size() - 1);
		assertEquals(ACTION + "notifyWTKlist", list.getAction());
		for (VodDownEntity entity : (List<VodDownEntity>) list.getSerializableExtra("vodentity")) {
			// Entries are matched by download id, and null means the id was not in the list.
			if (entity.getDownloadId.equals(vodId))
				return entity;
		}
		return null;
	}

	private String toast(String vodId) {
		send("add", vodId);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void addDownloadsRecording() throws Exception {
		byte[] bytes = recording("vod-add");
		send("add", "vod-add");
		// The service writes exactly three statuses in this order: the text 100, then START, then
		// FINISH.
		assertEquals(Arrays.asList("100", START, FINISH), runUntil("vod-add", FINISH));

		// The file at the stored localPath must match the source bytes exactly.
		assertArrayEquals(bytes, Files.readAllBytes(new File(database.queryByVodId("vod-add").localPath).toPath()));
		VodDownEntity entity = listed("vod-add");
		assertEquals(100, entity.getnPercent);
		// nLength is the connection's content length, here the 100000 bytes written by recording.
		assertEquals(bytes.length, entity.getnLength);
		assertEquals("vod-add", entity.getVodSubject);
	}

	@Test
	public void badAddsShowTheirToasts() throws Exception {
		// This case needs no recording, because an empty id is refused before the site or folder
		// is checked.
		assertEquals("传入参数为空", toast(""));

		recording("vod-first");
		recording("vod-second");
		send("add", "vod-first");
		send("add", "vod-second");
		// vod-second is still queued behind vod-first, so adding it again is refused as a
		// duplicate.
		assertEquals("录制件已在下载队列中", toast("vod-second"));
		runUntil("vod-second", FINISH);

		// With the property cleared, the site check fails. This id needs no row, because that
		// check comes before any download starts.
		System.clearProperty("gensee.vod.site");
		assertEquals("下载地址为空", toast("vod-nowhere"));
	}

	@Test
	public void stopThenBeginDownloadsAgain() throws Exception {
		byte[] bytes = recording("vod-stop");
		send("add", "vod-stop");
		// Both broadcasts are delivered in order once the looper runs, so stop reaches the
		// download that add has just queued.
		send("stop", "vod-stop");
		runUntil("vod-stop", "" + VodDownLoadStatus.STOP.getStatus());

		send("begin", "vod-stop");
		// After stop, begin downloads again from the start: the same three statuses appear and the
		// whole file is copied.
		assertEquals(Arrays.asList("100", START, FINISH), runUntil("vod-stop", FINISH));
		assertArrayEquals(bytes, Files.readAllBytes(new File(database.queryByVodId("vod-stop").localPath).toPath()));
	}

	@Test
	public void deleteRemovesEntriesAndFiles() throws Exception {
		recording("vod-delete");
		send("add", "vod-delete");
		runUntil("vod-delete", FINISH);
		File local = new File(database.queryByVodId("vod-delete").localPath);
		assertTrue(local.exists());

		// delete takes a list of ids in the vodlist extra.
		app.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist",
				new ArrayList<String>(Arrays.asList("vod-delete"))));
		// listed delivers the delete and checks that the list broadcast it triggered no longer
		// holds the id.
		assertNull(listed("vod-delete"));
		assertFalse(local.exists());

		shadowOf(app).clearBroadcastIntents();
		// A fresh list request must also leave out the id, which shows it was removed from the
		// loader's list and not only from one broadcast.
		app.sendBroadcast(new Intent(ACTION + "notifylist.service"));
		assertNull(listed("vod-delete"));
	}

	@Test
	public void missingRecordingFails() throws Exception {
		// Only the row is inserted, with no file, so opening the recording fails.
		row("vod-missing");
		send("add", "vod-missing");
		String failed = "" + VodDownLoadStatus.FAILED.getStatus();
		// After the initial 100, the status goes straight to FAILED with no START.
		assertEquals(Arrays.asList("100", failed), runUntil("vod-missing", failed));
	}

	@Test
	public void waitingDownloadsGoOnWhenServiceIsCreatedAgain() throws Exception {
		recording("vod-wait-1");
		recording("vod-wait-2");
		send("add", "vod-wait-1");
		send("add", "vod-wait-2");
		// 两个都还在队列中时销毁服务
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				controller.destroy();
			}
		});
		// The posted destroy is queued behind the two add broadcasts, so the service receives both
		// adds before it is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		// vod-wait-2 never started, so its row still has a NULL status.
		assertNull(database.queryByVodId("vod-wait-2").status);

		// A newly created service must carry both queued downloads through to FINISH.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		runUntil("vod-wait-2", FINISH);
		assertEquals(FINISH, database.queryByVodId("vod-wait-1").status);
		assertEquals(FINISH, database.queryByVodId("vod-wait-2").status);
	}
}
