package com.galnovio.unify.sendnews;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one billing report as a form from a new background thread, so the caller returns at once
 * and never learns whether the post worked.
 */
class NetClient {

	/**
	 * 上报一条短信计费信息 (后台线程)
	 * @param report 计费信息，逗号分隔
	 * @param companyId 运营商
	 * @param url 上报地址
	 * @param type 上报类型
	 */
	public void sendReport(final String report, final String companyId, final String url, final int type) {
		new Thread() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					// Every part is URL-encoded except type, which is an int; a null report or
					// companyId makes encode throw, and the catch below handles it.
					String body = "report=" + URLEncoder.encode(report, "UTF-8")
							+ "&companyId=" + URLEncoder.encode(companyId, "UTF-8")
							+ "&type=" + type;
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(30 * 1000);
					connection.setReadTimeout(30 * 1000);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// Reading the body to its end lets the request finish before the connection is
					// dropped; the content itself is discarded.
					InputStream in = connection.getInputStream();
					while (in.read() != -1) {
					}
					in.close();
				} catch (Exception e) { // 上报失败
					// Failures are only printed; nothing retries the post or tells the caller.
					e.printStackTrace();
				} finally {
					if (connection != null) {
						// Runs on both success and failure; connection stays null if the URL could
						// not be opened.
						connection.disconnect();
					}
				}
			}
		}.start();
	}
}
