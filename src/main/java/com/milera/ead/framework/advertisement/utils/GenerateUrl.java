/*
 * Builds the ad request URL for a location id from a server address and device details held in
 * static fields shared process-wide. setServer, setSysInfo and setSysInfoCode store values that
 * each getUrl call reads. getUrl returns null for an empty id or until a server is set, and adds
 * the access code parameters only when they are non-empty.
 */
package com.milera.ead.framework.advertisement.utils;

public class GenerateUrl {
	private static String mServer;
	private static String mTimezone;
	private static String mMac;
	private static String mCpuid;
	private static String mFirmware;
	private static String mHardware;
	private static String mType;
	private static String mAccessCode;
	private static String mAccessCodeHash;

	public static String getUrl(String id) {
		if (id == null || id.equals(""))
			return null;

		if (mServer == null || mServer.equals(""))
			return null;

		String url;

		if (mServer.startsWith("http://") || mServer.startsWith("https://"))
			url = mServer;
		else
			url = "http://" + mServer;

		if (url.endsWith("/"))
			url += "adnew.action?";
		else
			url += "/adnew.action?";

		url += "locationid=";
		url += id;
		url += "&lang=";
		url += AdUtils.getLanguage();
		url += "&timezone=";
		// The stored timezone follows "GMT" directly, so "+8" becomes "GMT+8" and later "GMT%2b8".
		url += "GMT";
		url += mTimezone;
		url += "&datetime=";
		url += AdUtils.getDateTime();
		url += "&mac=";
		url += mMac;
		url += "&cpuid=";
		url += mCpuid;
		url += "&firmware=";
		url += mFirmware;
		url += "&hardware=";
		url += mHardware;
		url += "&type=";
		url += mType;
		if (mAccessCode != null && !mAccessCode.equals("")) {
			url += "&accesscode=";
			url += mAccessCode;
		}
		if (mAccessCodeHash != null && !mAccessCodeHash.equals("")) {
			url += "&AccessCodeHash=";
			url += mAccessCodeHash;
		}
		// Only plus and space are escaped; the datetime always contains a space, and other
		// characters pass through unchanged.
		url = url.replace("+", "%2b");
		url = url.replace(" ", "%20");
		return url;
	}

	public static void setServer(String server) {
		mServer = server;
	}

	public static void setSysInfo(String timezone, String mac, String cpuid,
			String firmware, String hardware, String type) {
		mTimezone = timezone;
		mMac = mac;
		mCpuid = cpuid;
		mFirmware = firmware;
		mHardware = hardware;
		mType = type;
	}

	public static void setSysInfoCode(String accessCode, String accessCodeHash) {
		mAccessCode = accessCode;
		mAccessCodeHash = accessCodeHash;
	}

}
