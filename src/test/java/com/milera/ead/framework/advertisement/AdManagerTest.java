/*
 * Drives AdManager through its public calls and checks only what reaches the callbacks. Each test
 * writes three position XML files and two pictures into a temporary folder served by AdServer,
 * points the manager at that server and registers a Recorder. Events are flattened to strings of
 * their arguments, such as "ad size active position style type code info showtime detail". await
 * then matches them by prefix while idling the main looper. The cases cover loading, immediate and
 * rotating delivery, freezing, details, callback ids, the reload timer and quitting.
 */
package com.milera.ead.framework.advertisement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives AdManager as an app does, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Position 1 has style 2 and two ads. Ad 11 is text with showtime 5 and two details, one text
	 * and one picture. Ad 12 is a picture with showtime 10 and no details. The server replaces
	 * {server} with its own address.
	 */
	private static final String POSITION_1 = "<ads total=\"2\" style=\"2\">"
			+ "<ad><code>11</code><name>Text</name><rule><showtime>5</showtime></rule>"
			+ "<content><word type=\"1\" isdetail=\"1\">Hello</word></content>"
			+ "<details><detail type=\"1\">More</detail><detail type=\"2\">{server}/d.png</detail></details></ad>"
			+ "<ad><code>12</code><name>Pic</name><rule><showtime>10</showtime></rule>"
			+ "<content><word type=\"2\" isdetail=\"0\">{server}/p.png</word></content></ad></ads>";
	/**
	 * Position 2 has style 6 and two text ads of one second each.
	 */
	private static final String POSITION_2 = "<ads total=\"2\" style=\"6\">"
			+ "<ad><code>21</code><rule><showtime>1</showtime></rule><content><word type=\"1\">A</word></content></ad>"
			+ "<ad><code>22</code><rule><showtime>1</showtime></rule><content><word type=\"1\">B</word></content></ad></ads>";
	/**
	 * The first ad here is a picture the server lacks and answers 404 for, so ad 32 must be shown
	 * in its place.
	 */
	private static final String POSITION_3 = "<ads total=\"2\" style=\"6\">"
			+ "<ad><code>31</code><rule><showtime>1</showtime></rule><content><word type=\"2\">{server}/none.png</word></content></ad>"
			+ "<ad><code>32</code><rule><showtime>1</showtime></rule><content><word type=\"1\">C</word></content></ad></ads>";
	private final byte[] mPicture = {1, 2, 3};
	private final byte[] mDetailPicture = {4, 5};

	private Context mContext;
	private AdServer mServer;
	private AdManager mManager;
	private Recorder mRecorder = new Recorder();
	private int mId;

	/** Keeps each event as one line of its arguments. */
	static class Recorder implements AdManager.IAdCallback {
		/**
		 * A synchronized list, and starting holds its lock while iterating, as iterating a
		 * synchronized list requires.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void onLoadFinished(String position, boolean result) {
			events.add("load " + position + " " + result);
		}

		public void onAdActivated(int size, boolean active, String position, String style,
				String adType, String adId, String info, int showtime, boolean detail) {
			events.add("ad " + size + " " + active + " " + position + " " + style + " " + adType
					+ " " + adId + " " + info + " " + showtime + " " + detail);
		}

		public void onDetailShow(int size, boolean result, String position, String adId,
				String adType, String info) {
			events.add("detail " + size + " " + result + " " + position + " " + adId + " " + adType
					+ " " + info);
		}

		List<String> starting(String prefix) {
			List<String> found = new ArrayList<String>();
			synchronized (events) {
				for (String event : events) {
					if (event.startsWith(prefix)) {
						found.add(event);
					}
				}
			}
			return found;
		}
	}

	@Before
	public void setUp() throws Exception {
		File ads = mTemp.newFolder("ads");
		Files.write(new File(ads, "1.xml").toPath(), POSITION_1.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(ads, "2.xml").toPath(), POSITION_2.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(ads, "3.xml").toPath(), POSITION_3.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(ads, "p.png").toPath(), mPicture);
		Files.write(new File(ads, "d.png").toPath(), mDetailPicture);
		mServer = new AdServer(ads, 0);
		mContext = RuntimeEnvironment.getApplication();
		// getAdManager gives a shared instance; tearDown's quitManager makes the next test get a
		// fresh one, which the last test checks.
		mManager = AdManager.getAdManager(mContext);
		mManager.setServer("localhost:" + mServer.getPort());
		mManager.setSysInfo("+8", "00:11", "cpu", "1.0", "hw", "1");
		mId = mManager.setAdCallback(mRecorder);
	}

	@After
	public void tearDown() {
		mManager.quitManager();
		mServer.stop();
	}

	/** Lets the main looper run until count events start with prefix, within ten seconds. */
	private List<String> await(String prefix, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// After ten seconds it returns whatever matched even if that is fewer than count, so the
		// assertion that follows reports the shortfall.
		while (mRecorder.starting(prefix).size() < count && System.currentTimeMillis() < end) {
			run(10);
		}
		return mRecorder.starting(prefix);
	}

	private void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// do/while runs at least once, so run(10) from await still idles the looper once when its
		// time is already up.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private String saved(String name) {
		// Downloaded pictures are expected under the app's files dir, named after the last part of
		// their URL.
		return mContext.getFilesDir() + "/" + name;
	}

	@Test
	public void loadsPositionAndReportsMissingOne() throws Exception {
		assertTrue(mManager.activePosition(mId, "1", 0));
		assertEquals(Arrays.asList("load 1 true"), await("load 1", 1));
		assertEquals(2, mManager.getTotal("1"));
		assertEquals("2", mManager.getStyle("1"));
		// Both ads of position 1 count as active.
		assertEquals(2, mManager.getActiveSize("1"));
		// 15 is the sum of both ads' showtimes, 5 + 10.
		assertEquals(15, mManager.getActiveTime("1"));

		// There is no 9.xml, so the server answers 404 and the load reports false.
		mManager.activePosition(mId, "9", 0);
		assertEquals(Arrays.asList("load 9 false"), await("load 9", 1));
	}

	@Test
	public void showTimeZeroDeliversEveryAdAtOnce() throws Exception {
		mManager.activePosition(mId, "1", 0);
		// With showtime 0 both ads arrive together. size counts the ads still to come, 1 and then
		// 0. The picture ad's info is the local saved path rather than its URL.
		assertEquals(Arrays.asList("ad 1 true 1 2 1 11 Hello 5 true",
				"ad 0 true 1 2 2 12 " + saved("p.png") + " 10 false"), await("ad ", 2));
		assertArrayEquals(mPicture, Files.readAllBytes(new File(saved("p.png")).toPath()));
	}

	@Test
	public void rotatesAdsInTurnUntilFrozen() throws Exception {
		// With showtime 1 each ad shows for one second in file order and wraps back to 21. size
		// stays 0 because the ads arrive one at a time.
		mManager.activePosition(mId, "2", 1);
		List<String> ads = await("ad ", 3);
		assertEquals(Arrays.asList("ad 0 true 2 6 1 21 A 1 false", "ad 0 true 2 6 1 22 B 1 false",
				"ad 0 true 2 6 1 21 A 1 false"), ads.subList(0, 3));

		mManager.freezePosition("2");
		int shown = mRecorder.starting("ad ").size();
		// 1.5 seconds is longer than one showtime, so an unfrozen position would have shown
		// another ad.
		run(1500);
		assertEquals(shown, mRecorder.starting("ad ").size());
	}

	@Test
	public void rotationGoesOnPastAFailedPictureWhenActivatedAgain() throws Exception {
		mManager.activePosition(mId, "3", 1);
		assertEquals("ad 0 true 3 6 1 32 C 1 false", await("ad ", 1).get(0));
		// Activating again must keep the rotation going past the failed picture, reaching three
		// ads in all.
		mManager.activePosition(mId, "3", 1);
		assertEquals(3, await("ad ", 3).size());
	}

	@Test
	public void showsTextAndPictureDetails() throws Exception {
		// Nothing is loaded yet, so ad 11 is unknown and showDetails returns false.
		assertFalse(mManager.showDetails("1", "11"));
		mManager.activePosition(mId, "1", 0);
		await("ad ", 2);
		assertTrue(mManager.showDetails("1", "11"));
		// The text detail comes before the picture detail, with size counting down; the picture
		// detail's info is its saved path.
		assertEquals(Arrays.asList("detail 1 true 1 11 1 More", "detail 0 true 1 11 2 " + saved("d.png")),
				await("detail", 2));
		assertArrayEquals(mDetailPicture, Files.readAllBytes(new File(saved("d.png")).toPath()));
		// Ad 12 has isdetail 0 and no details, so it has nothing to show.
		assertFalse(mManager.showDetails("1", "12"));
	}

	@Test
	public void callbacksKeepTheirIdsAndRemovedOnesHearNothing() throws Exception {
		// Registering the same callback again gives back its existing id rather than a new one.
		assertEquals(mId, mManager.setAdCallback(mRecorder));
		Recorder removed = new Recorder();
		int other = mManager.setAdCallback(removed);
		assertNotEquals(mId, other);
		// other + 1 has no callback registered behind it, and activePosition refuses it.
		assertFalse(mManager.activePosition(other + 1, "1", 0));

		mManager.activePosition(other, "1", 0);
		mManager.activePosition(mId, "1", 0);
		// The callback is removed before the looper runs, so the events already queued for it must
		// not reach it.
		mManager.removeAdCallback(removed);
		await("ad ", 2);
		assertEquals(Collections.emptyList(), removed.events);
	}

	@Test
	public void timerReloadsPositionsUntilDisabled() throws Exception {
		mManager.activePosition(mId, "1", 0);
		await("load 1", 1);
		// With a one-second interval, three loads of position 1 means the first load plus two
		// reloads by the timer.
		mManager.setTimerInterval(1);
		mManager.setTimerEnable(true);
		assertEquals(3, await("load 1", 3).size());

		mManager.setTimerEnable(false);
		// The 300 ms lets a reload already under way finish before the count is taken.
		run(300);
		int loads = mRecorder.starting("load 1").size();
		run(1500);
		assertEquals(loads, mRecorder.starting("load 1").size());
	}

	@Test
	public void quitDeliversNothingMoreAndRenewsTheManager() throws Exception {
		mManager.activePosition(mId, "1", 0);
		// Quitting before the looper runs means even the queued load and ad events never reach the
		// recorder.
		mManager.quitManager();
		run(500);
		assertEquals(Collections.emptyList(), mRecorder.events);
		assertNotSame(mManager, AdManager.getAdManager(mContext));
	}
}
