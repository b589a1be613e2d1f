package com.galnovio.unify.sendnews;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Thin wrapper over the telephony service that returns the SIM state and the device and line
 * identifiers straight from it.
 */
class SmsInfo {

	private TelephonyManager telephonyManager = null;

	public SmsInfo(Context context) {
		// The service is fetched once here; if the result is null, every getter throws.
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public int getSimState() { // SIM 卡状态
		return telephonyManager.getSimState();
	}

	public String getSimSerialNumber() { // SIM 卡号 (ICCID)
		return telephonyManager.getSimSerialNumber();
	}

	public String getSimNumber() { // 本机号码
		return telephonyManager.getLine1Number();
	}

	public String getIMEI() { // 手机串号
		return telephonyManager.getDeviceId();
	}
}
