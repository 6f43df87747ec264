/*
 * Plain JUnit tests, run without Robolectric, of the pieces AdManager loads and refreshes with.
 * They cover GenerateUrl's request URL, AdInfo's detail comparison and update rules, and
 * AdXmlParser on a missing file. The ad helper builds an AdInfo from a type, a word and an
 * isdetail flag.
 */
package com.milera.ead.framework.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milera.ead.framework.advertisement.data.AdDetailInfo;
import com.milera.ead.framework.advertisement.data.AdInfo;
import com.milera.ead.framework.advertisement.data.AdsInfo;
import com.milera.ead.framework.advertisement.parser.AdXmlParser;
import com.milera.ead.framework.advertisement.utils.GenerateUrl;

import org.junit.Test;

/** The rules that loading and refreshing positions rest on. */
public class RulesTest {

	/**
	 * details holds alternating type and text, so ad("1", "w", "1", "1", "x") has one detail of
	 * type 1 reading x.
	 */
	private static AdInfo ad(String type, String word, String isDetail, String... details) {
		AdInfo info = new AdInfo();
		info.adType = type;
		info.adWord = word;
		info.adIsDetail = isDetail;
		for (int i = 0; i < details.length; i += 2) {
			AdDetailInfo detail = new AdDetailInfo();
			detail.mType = details[i];
			detail.mDetail = details[i + 1];
			info.getDetails().add(detail);
		}
		return info;
	}

	@Test
	public void urlNeedsServerAndIdAndEscapesPlusAndSpaces() {
		// GenerateUrl keeps these settings in static fields, so they persist between calls; each
		// step below sets what it depends on.
		GenerateUrl.setSysInfo("+8", "a b", "cpu", "1.0", "hw", "1");
		GenerateUrl.setSysInfoCode(null, null);
		GenerateUrl.setServer(null);
		// With no server, and with an empty location id, no URL is built.
		assertNull(GenerateUrl.getUrl("7"));
		GenerateUrl.setServer("host:80");
		assertNull(GenerateUrl.getUrl(""));

		String url = GenerateUrl.getUrl("7");
		assertTrue(url, url.startsWith("http://host:80/adnew.action?locationid=7&lang="));
		// The + in the timezone is sent as %2b and the space in the MAC as %20.
		assertTrue(url, url.contains("&timezone=GMT%2b8&") && url.contains("&mac=a%20b&"));
		// The accesscode parameters are left out while setSysInfoCode has given null.
		assertFalse(url, url.contains(" ") || url.contains("accesscode"));
		assertTrue(url.endsWith("&type=1"));

		// A server given with a scheme and a trailing slash must not produce a doubled scheme or
		// slash.
		GenerateUrl.setServer("http://host/");
		GenerateUrl.setSysInfoCode("code", "hash");
		url = GenerateUrl.getUrl("7");
		assertTrue(url, url.startsWith("http://host/adnew.action?locationid=7&"));
		assertTrue(url, url.endsWith("&type=1&accesscode=code&AccessCodeHash=hash"));
	}

	@Test
	public void detailsCompareInAnyOrderButCountDuplicates() {
		AdInfo base = ad("1", "w", "1", "1", "x", "2", "y");
		// The same details in another order match. A repeated pair does not stand in for two
		// different ones. A different isdetail flag alone is enough to differ.
		assertTrue(base.isDetailSame(ad("1", "w", "1", "2", "y", "1", "x")));
		assertFalse(base.isDetailSame(ad("1", "w", "1", "1", "x", "1", "x")));
		assertFalse(base.isDetailSame(ad("1", "w", "0", "1", "x", "2", "y")));
	}

	@Test
	public void updateBasicAsksForReloadOnlyForANewPicture() {
		AdInfo text = ad("1", "hello", "0");
		// A text change is copied without asking for a reload; a picture asks for one only when it
		// is new or its word changes.
		assertFalse(text.updateBasic(ad("1", "bye", "0")));
		assertEquals("bye", text.adWord);
		assertTrue(text.updateBasic(ad("2", "a.png", "0")));
		assertFalse(text.updateBasic(ad("2", "a.png", "0")));
		assertTrue(text.updateBasic(ad("2", "b.png", "0")));
	}

	@Test
	public void updateDetailsAppendsOnlyNewDetails() {
		AdInfo info = ad("1", "w", "1", "1", "x");
		// x is kept and y is appended, giving two details and true.
		assertTrue(info.updateDetails(ad("1", "w", "1", "1", "x", "1", "y")));
		assertEquals(2, info.getDetails().size());
		// A subset of the existing details adds nothing, so the result is false.
		assertFalse(info.updateDetails(ad("1", "w", "1", "1", "y")));
		// isdetail 0 clears the details and still returns false.
		assertFalse(info.updateDetails(ad("1", "w", "0")));
		assertEquals(0, info.getDetails().size());

		AdInfo none = ad("1", "w", "0");
		// An ad that had no details takes the new ones and returns true.
		assertTrue(none.updateDetails(ad("1", "w", "1", "2", "z")));
		assertEquals("z", none.getDetails().get(0).mDetail);
	}

	@Test
	public void parserGivesEmptyListForMissingFile() {
		// A file that cannot be read gives an empty result with total "0", not null or an
		// exception.
		AdsInfo ads = AdXmlParser.parser("/nonexistent/none.xml");
		assertEquals("0", ads.getTotal());
		assertEquals(0, ads.getAds().size());
	}
}
