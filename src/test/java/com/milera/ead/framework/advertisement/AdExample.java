/*
 * Runs AdManager end to end against a local AdServer and prints every callback, so one run shows
 * what an app would see. It activates the chosen positions, then for the given number of seconds
 * idles the main looper and calls showDetails for each ad reported with details. At the end it
 * prints each position's total, style, active size and active time, then shuts down the manager
 * and the server. System properties choose the ads folder, the positions, the showtime and the run
 * length.
 */
package com.milera.ead.framework.advertisement;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with AdManager, against the stand-in ad server. Run with
 * mvn -B -q test -Dtest=AdExample [-Dads=DIR] [-Dpositions=101,102] [-Dshowtime=N] [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

	@Test
	public void run() throws Exception {
		// Defaults are positions 101 and 102, showtime 0 and a three-second run; a non-numeric
		// showtime or seconds throws NumberFormatException before anything starts.
		String[] positions = System.getProperty("positions", "101,102").split(",");
		int showtime = Integer.parseInt(System.getProperty("showtime", "0"));
		long seconds = Long.parseLong(System.getProperty("seconds", "3"));
		// The default folder stubs/ads is resolved against the working directory.
		AdServer server = new AdServer(new File(System.getProperty("ads", "stubs/ads")), 0);

		Context context = RuntimeEnvironment.getApplication();
		AdManager manager = AdManager.getAdManager(context);
		manager.setServer("localhost:" + server.getPort());
		manager.setSysInfo("+8", "00:11:22:33:44:55", "cpu0001", "1.0", "hw1", "1");

		// ads with details, as "position ad code"; showDetails runs once for each on the main looper
		final Set<String> detailed = ConcurrentHashMap.newKeySet();
		// The returned id is what activePosition takes to route events to this callback.
		int id = manager.setAdCallback(new AdManager.IAdCallback() {
			public void onLoadFinished(String position, boolean result) {
				System.out.println("onLoadFinished position=" + position + " result=" + result);
			}

			public void onAdActivated(int size, boolean active, String position, String style,
					String adType, String adId, String info, int showtime, boolean detail) {
				System.out.println("onAdActivated left=" + size + " active=" + active + " position="
						+ position + " style=" + style + " type=" + adType + " code=" + adId
						+ " info=" + info + " showtime=" + showtime + " detail=" + detail);
				if (detail) {
					// Joined with a space so that the loop below can split the key back into
					// showDetails' two arguments.
					detailed.add(position + " " + adId);
				}
			}

			public void onDetailShow(int size, boolean result, String position, String adId,
					String adType, String info) {
				System.out.println("onDetailShow left=" + size + " result=" + result + " position="
						+ position + " code=" + adId + " type=" + adType + " info=" + info);
			}
		});

		for (String position : positions) {
			manager.activePosition(id, position, showtime);
		}

		Set<String> shown = ConcurrentHashMap.newKeySet();
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			// Callbacks run only when the main looper is idled, so nothing prints between these
			// calls.
			shadowOf(Looper.getMainLooper()).idle();
			for (String ad : detailed) {
				// add returns false for a key already handled, so a key is acted on once even
				// though every pass walks the whole set.
				if (shown.add(ad)) {
					String[] parts = ad.split(" ");
					manager.showDetails(parts[0], parts[1]);
				}
			}
			Thread.sleep(20);
		}

		for (String position : positions) {
			System.out.println("position=" + position + " total=" + manager.getTotal(position)
					+ " style=" + manager.getStyle(position) + " activeSize="
					+ manager.getActiveSize(position) + " activeTime=" + manager.getActiveTime(position));
		}
		// Per AdManagerTest, a later getAdManager after this returns a new instance.
		manager.quitManager();
		server.stop();
	}
}
