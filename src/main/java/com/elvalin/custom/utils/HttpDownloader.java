/*
 * Both public methods funnel into download, which opens an HttpURLConnection, sets the method and
 * any headers, and streams a 200 response body into the named file in 8 KB chunks. The connection
 * is disconnected in the outer finally on every path, including the early returns. getSequence
 * hands out increasing ids from one AtomicInteger shared by all threads and instances.
 */
package com.elvalin.custom.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves the body of an HTTP GET or POST to a file. Returns 0 when the file is saved, 1 when the
 * download fails and -1 when there is nothing to download.
 */
public class HttpDownloader {
	private static final AtomicInteger sSequence = new AtomicInteger(0);
	
	public static int getSequence() {
		// incrementAndGet adds before returning, so the first id is 1.
		return sSequence.incrementAndGet();
	}
	
	public int downloadGet(String url, String savename) {
		return download("GET", url, savename, null);
	}
	
	public int downloadPost(String url, String savename, HashMap<String, String> head) {
		return download("POST", url, savename, head);
	}
	
	private int download(String method, String url, String savename, HashMap<String, String> head) {
		if (url == null || url.equals("") || savename == null || savename.equals("")) {
			return -1;
		}
		
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if (head != null) {
				for (Map.Entry<String, String> entry : head.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			// Any status but 200, even another 2xx, returns 1 before the file is opened, so no
			// file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return 1;
			}
			
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(savename);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				// Both streams are closed even when a read or write throws; that IOException then
				// reaches the catch below and returns 1, and the bytes already written stay in the
				// file.
				out.close();
				in.close();
			}
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
