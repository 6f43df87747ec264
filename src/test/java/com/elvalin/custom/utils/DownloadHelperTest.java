/*
 * Tests DownloadHelper against an AdServer that serves a temporary folder holding one five-byte
 * file. The three cases check that a GET and a POST each save those exact bytes, that a missing
 * file reports false, and that a cancelled task never calls back. Task ids come from addTaskInGet
 * and addTaskInPost. Results arrive through DownloadFinished into mFinished, which awaitResult
 * polls while idling the Robolectric main looper so that callbacks queued there can run.
 */
package com.elvalin.custom.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private final byte[] mBody = {1, 2, 3, 'a', 'd'};
	/**
	 * Filled by the callback and keyed by task id; an absent key means that task has not called
	 * back yet.
	 */
	private final Map<Integer, Boolean> mFinished = new HashMap<Integer, Boolean>();
	private AdServer mServer;
	private String mBase;
	private DownloadHelper mHelper;

	@Before
	public void setUp() throws Exception {
		File served = mTemp.newFolder("served");
		Files.write(new File(served, "pic.png").toPath(), mBody);
		// Port 0 lets the server take any free port, and mBase is then built from the port it
		// actually got.
		mServer = new AdServer(served, 0);
		mBase = "http://localhost:" + mServer.getPort() + "/";
		mHelper = new DownloadHelper(new DownloadHelper.DownloadHelperCallback() {
			public void DownloadFinished(int taskid, boolean success) {
				mFinished.put(taskid, success);
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Lets the main looper run until the task has called back, within ten seconds. */
	private Boolean awaitResult(int id) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// After ten seconds the loop gives up and get returns null, which fails the assertEquals
		// against TRUE or FALSE instead of hanging the test.
		while (!mFinished.containsKey(id) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return mFinished.get(id);
	}

	@Test
	public void getAndPostSaveTheServedBytes() throws Exception {
		File get = new File(mTemp.getRoot(), "get.png");
		assertEquals(Boolean.TRUE, awaitResult(mHelper.addTaskInGet(mBase + "pic.png", get.getPath())));
		assertArrayEquals(mBody, Files.readAllBytes(get.toPath()));

		File post = new File(mTemp.getRoot(), "post.png");
		HashMap<String, String> head = new HashMap<String, String>();
		head.put("X-Test", "1");
		assertEquals(Boolean.TRUE, awaitResult(mHelper.addTaskInPost(mBase + "pic.png", post.getPath(), head)));
		assertArrayEquals(mBody, Files.readAllBytes(post.toPath()));
	}

	@Test
	public void missingFileReportsFailure() throws Exception {
		File save = new File(mTemp.getRoot(), "none.png");
		// The server answers 404 for none.png, so the helper must report false rather than time
		// out.
		assertEquals(Boolean.FALSE, awaitResult(mHelper.addTaskInGet(mBase + "none.png", save.getPath())));
	}

	@Test
	public void cancelledTaskNeverCallsBack() throws Exception {
		int cancelled = mHelper.addTaskInGet(mBase + "pic.png", new File(mTemp.getRoot(), "c.png").getPath());
		// The task is cancelled right after it is queued; waiting for a later task gives the
		// cancelled one time to call back if it still would.
		mHelper.cancelTask(cancelled);
		int later = mHelper.addTaskInGet(mBase + "pic.png", new File(mTemp.getRoot(), "l.png").getPath());
		assertEquals(Boolean.TRUE, awaitResult(later));
		assertTrue(!mFinished.containsKey(cancelled));
	}
}
