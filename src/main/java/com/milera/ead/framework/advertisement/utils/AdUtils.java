/*
 * Static helpers give the default locale's language, the current local time as text, and the name
 * after a URL's last slash.
 */
package com.milera.ead.framework.advertisement.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdUtils {

	public static String getLanguage() {
		String language = Locale.getDefault().getLanguage();

		if (language == null)
			language = "en";
		else if (language.equals("zh")) {
			// Only Chinese gets its country appended, e.g. "zh_CN"; other languages stay bare,
			// like "en".
			String country = Locale.getDefault().getCountry();
			language += "_";
			language += country;
		}
		return language;
	}

	public static String getDateTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}
	/**
	 * 
	 * @Title: getNameByUrl
	 * @Description:根据url得到文件名
	 * @param url
	 * @return 文件名
	 */
	public static String getNameByUrl(String url) {
		if (url == null) {
			return null;
		}
		int position = url.lastIndexOf('/');
		if (position == -1) {
			return null;
		}
		return url.substring(position + 1);
	}
}
