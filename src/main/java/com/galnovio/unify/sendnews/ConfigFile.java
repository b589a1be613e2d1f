package com.galnovio.unify.sendnews;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

/**
 * Loads the SMS pay settings from a properties asset. Message texts go into the shared GameInfo
 * and ErrInfo objects. Each sp. key becomes an SmsConfigData, looked up either by carrier and
 * province or as a carrier default. getServerSms must run before the lookups, which return null
 * until then; cleanConfigFile empties the template and both maps.
 */
class ConfigFile {

	private static final String FILE_NAME = "smspay.properties"; // assets 中的短信支付配置

	Context context = null;
	GameInfo gameInfo = null;
	ErrInfo errInfo = null;

	private String messageTemplate = null;
	private HashMap<String, SmsConfigData> spInfos = new HashMap<String, SmsConfigData>();     // 运营商.省份 -> 指令
	private HashMap<Integer, SmsConfigData> errSpInfos = new HashMap<Integer, SmsConfigData>(); // 运营商 -> 默认指令

	public ConfigFile(Context context_, GameInfo gameInfo_, ErrInfo errInfo_) {
		context = context_;
		gameInfo = gameInfo_;
		errInfo = errInfo_;
	}

	public void getServerSms(SmsSend smsSend) { // 读取短信配置
		Properties properties = new Properties();
		try {
			InputStream in = context.getAssets().open(FILE_NAME);
			try {
				// Loading through a UTF-8 reader lets the values hold non-ASCII text without
				// escape sequences.
				properties.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// If the asset cannot be read, nothing is set, so the lookups keep returning null.
			return;
		}
		messageTemplate = properties.getProperty("message_template");
		gameInfo.setHelpMessage(properties.getProperty("help_message"));
		gameInfo.setAdID(properties.getProperty("ad_id"));
		errInfo.setAbroad(properties.getProperty("abroad"));
		errInfo.setOkmessage(properties.getProperty("okmessage"));
		errInfo.setNosms(properties.getProperty("nosms"));
		errInfo.setNonsupport(properties.getProperty("nonsupport"));

		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("sp.")) { // sp.运营商.省份 = 单价,计费代码,消费代码,端口号
				// A key needs three dot-separated parts and a value needs four comma-separated
				// parts; fewer makes the indexing throw. For example, sp.1.default sets the
				// default for carrier 1, and sp.1.11 is the entry that getAccordSPInfo(1, "11")
				// finds.
				String[] names = key.split("\\.");
				String[] values = properties.getProperty(key).split(",");
				SmsConfigData data = new SmsConfigData(values[0].trim(), values[1].trim(),
						values[2].trim(), values[3].trim());
				if (names[2].equals("default")) {
					// Only default keys need a numeric carrier part, since only this map is keyed
					// by Integer.
					errSpInfos.put(Integer.valueOf(names[1]), data);
				}else {
					spInfos.put(names[1] + "." + names[2], data);
				}
			}
		}
	}

	public void cleanConfigFile() {
		messageTemplate = null;
		spInfos.clear();
		errSpInfos.clear();
	}

	public SmsConfigData getAccordSPInfo(int companyId, String province) { // 省份对应指令，无则 null
		// The key is built the same way as in getServerSms, so carrier 1 and province "11" look up
		// "1.11".
		return spInfos.get(companyId + "." + province);
	}

	public SmsConfigData getErrSPInfo(int companyId) { // 运营商默认指令
		return errSpInfos.get(companyId);
	}

	public String getMessageTemplate() {
		return messageTemplate;
	}
}
