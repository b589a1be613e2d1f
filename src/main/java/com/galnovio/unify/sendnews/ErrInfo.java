/*
 * Holds four user-facing message texts that ConfigFile fills from the pay settings: for a foreign
 * SIM, a successful purchase, no SIM, and unsupported SMS pay.
 */
package com.galnovio.unify.sendnews;

class ErrInfo {

	private String abroad;     // 非中国 SIM 卡
	private String okmessage;  // 购买成功
	private String nosms;      // 无 SIM 卡
	private String nonsupport; // 不支持短信支付

	public String getAbroad() {
		return abroad;
	}

	public void setAbroad(String abroad) {
		this.abroad = abroad;
	}

	public String getOkmessage() {
		return okmessage;
	}

	public void setOkmessage(String okmessage) {
		this.okmessage = okmessage;
	}

	public String getNosms() {
		return nosms;
	}

	public void setNosms(String nosms) {
		this.nosms = nosms;
	}

	public String getNonsupport() {
		return nonsupport;
	}

	public void setNonsupport(String nonsupport) {
		this.nonsupport = nonsupport;
	}
}
