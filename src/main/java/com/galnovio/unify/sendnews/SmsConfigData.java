package com.galnovio.unify.sendnews;

/**
 * Immutable record of one SMS pay command as four strings, built by ConfigFile from the
 * comma-separated parts of an sp. setting in constructor order.
 */
class SmsConfigData {

	private String spvalue;     // 单条短信资费(元)
	private String sppaycode;   // 计费代码
	private String consumecode; // 消费代码
	private String smsnum;      // 短信端口号

	public SmsConfigData(String spvalue, String sppaycode, String consumecode, String smsnum) {
		this.spvalue = spvalue;
		this.sppaycode = sppaycode;
		this.consumecode = consumecode;
		this.smsnum = smsnum;
	}

	public String getSpvalue() {
		return spvalue;
	}

	public String getSppaycode() {
		return sppaycode;
	}

	public String getConsumecode() {
		return consumecode;
	}

	public String getSmsnum() {
		return smsnum;
	}
}
