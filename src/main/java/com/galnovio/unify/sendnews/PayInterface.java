package com.galnovio.unify.sendnews;

public interface PayInterface {

	/**
	 * 支付结果回调
	 * @param propertyName 道具名称
	 * @param paid 是否已支付
	 */
	public void PayResult(String propertyName, boolean paid);
}
