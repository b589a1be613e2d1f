/*
 * Mutable holder of the game's two ids and two settings texts. ConfigFile fills the help message
 * and ad id; the two ids stay null until their setters are called.
 */
package com.galnovio.unify.sendnews;

class GameInfo {

	private String cpId;
	private String cpServerId;
	private String helpMessage; // 客服信息
	private String adID;        // 渠道号

	public String getCpId() {
		return cpId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public String getCpServerId() {
		return cpServerId;
	}

	public void setCpServerId(String cpServerId) {
		this.cpServerId = cpServerId;
	}

	public String getHelpMessage() {
		return helpMessage;
	}

	public void setHelpMessage(String helpMessage) {
		this.helpMessage = helpMessage;
	}

	public String getAdID() {
		return adID;
	}

	public void setAdID(String adID) {
		this.adID = adID;
	}
}
