/*
 * Collects usage facts about the app and device in static fields and sends them as five kinds of
 * report. init must run first: it stores the application context and opens the local database that
 * every send writes to. Each send method builds an ordered map of fields and passes it to send,
 * which form-encodes the map, stores the text as a record, then POSTs it to the statistics URL.
 * destory closes the database and clears all state.
 */
package com.galnovio.unify.bean;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galnovio.unify.database.ConnectDBUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 统计 SDK：记录应用的使用信息，每次发送先存入本地数据库，再提交到统计服务器。
 */
public class SDKInfomationStatictics {

	private static final String STATISTICS_URL = "http://stat.example/statistics/upload";

	/**
	 * Set only by init and cleared by destory; every send method goes through send, which needs
	 * it, so sending before init or after destory fails.
	 */
	private static Context context;
	private static String appId;
	private static String uid;
	private static String pwd;
	private static String comment;
	private static String cpid;
	private static String appClickCount;
	/**
	 * Epoch milliseconds from the two time setters; each is 0 until set and is then sent as "0".
	 */
	private static long appStartTime;
	private static long appEndTime;

	public static void init(Context context_, Activity activity, String appId_) {
		// The application context is stored so that this static field does not keep an activity
		// alive.
		context = context_.getApplicationContext();
		appId = appId_;
		// Opening a writable database here creates the records table on first run, before any send
		// needs it.
		ConnectDBUtil.getInstance(context).getWritableDatabase();
	}

	public static void setAppStartTime() {
		appStartTime = System.currentTimeMillis();
	}

	public static void setAppEndTime() {
		appEndTime = System.currentTimeMillis();
	}

	public static void setUid(String uid_) {
		uid = uid_;
	}

	public static void setPwd(String pwd_) {
		pwd = pwd_;
	}

	public static void setComment(String comment_) {
		comment = comment_;
	}

	public static void setCpid(String cpid_) {
		cpid = cpid_;
	}

	public static void setAppClickCount(String appClickCount_) {
		appClickCount = appClickCount_;
	}

	/** 手机信息：型号、系统版本、IMEI */
	public static void sendMoblieInfo() throws Exception {
		// Stays null when there is no telephony service or reading the id is refused; send then
		// writes the key with an empty value.
		String imei = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				imei = tm.getDeviceId();
			} catch (SecurityException e) {
				// 无权限读取 IMEI 时留空
			}
		}
		// A LinkedHashMap keeps insertion order, so the fields appear in the request body in the
		// order they are put.
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("model", Build.MODEL);
		info.put("release", Build.VERSION.RELEASE);
		info.put("imei", imei);
		send("mobile", info);
	}

	/** 应用使用信息 */
	public static void sendAppInfo() throws Exception {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("appid", appId);
		info.put("uid", uid);
		info.put("starttime", String.valueOf(appStartTime));
		info.put("endtime", String.valueOf(appEndTime));
		info.put("clickcount", appClickCount);
		info.put("comment", comment);
		send("app", info);
	}

	/** 安装包信息：包名、版本 */
	public static void sendApkInfo() throws Exception {
		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("package", pi.packageName);
		info.put("versionname", pi.versionName);
		info.put("versioncode", String.valueOf(pi.versionCode));
		send("apk", info);
	}

	/** 渠道信息 */
	public static void sendCpInfo() throws Exception {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("cpid", cpid);
		send("cp", info);
	}

	/** 平台信息 */
	public static void sendPlInfo() throws Exception {
		Map<String, String> info = new LinkedHashMap<String, String>();
		info.put("platform", "Android");
		info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
		send("pl", info);
	}

	public static void destory() {
		if (context != null) {
			// The database is closed before context is cleared, because the helper is looked up
			// through that context.
			ConnectDBUtil.getInstance(context).close();
		}
		context = null;
		appId = null;
		uid = null;
		pwd = null;
		comment = null;
		cpid = null;
		appClickCount = null;
		appStartTime = 0;
		appEndTime = 0;
	}

	/** 先存入本地数据库，再以表单提交到统计服务器 */
	private static void send(String type, Map<String, String> info) throws IOException {
		// Builds type=<type>, then &key=value for each entry. Values are URL-encoded but keys are
		// not, and a null value leaves "key=" with nothing after it. For example, type "cp" with
		// cpid "a b" gives type=cp&cpid=a+b.
		StringBuilder body = new StringBuilder("type=" + type);
		for (Map.Entry<String, String> e : info.entrySet()) {
			body.append('&').append(e.getKey()).append('=');
			if (e.getValue() != null) {
				body.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		String content = body.toString();
		// The record is written before the network call, so it is kept even when the POST fails;
		// every call adds one row.
		ConnectDBUtil.getInstance(context).addRecord(type, content, System.currentTimeMillis());

		HttpURLConnection conn = (HttpURLConnection) new URL(STATISTICS_URL).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(content.getBytes("UTF-8"));
			out.close();
			// Reading the response code completes the request. Any status other than 200 is thrown
			// as an IOException, after the finally block has disconnected.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("statistics server answered " + code);
			}
		} finally {
			conn.disconnect();
		}
	}
}
