/*
 * Drives a user-confirmed SMS payment flow. sendRequest loads server config, reads the SIM serial,
 * picks operator and province settings, and works out how many messages the price needs. It then
 * opens a chain of AlertDialogs that keep calling each other, with sendMessageNum and messageNum
 * held in fields between clicks. Each path ends in payInterface.PayResult(propertyName, true or
 * false), except the airplane-mode dialog. sendSMS reports billing details to a server through the
 * shared NetClient.
 */
package com.galnovio.unify.sendnews;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;

public class SmsSend {

	/**
	 * Static, so every SmsSend instance reports through the same client.
	 */
	private static NetClient sNetClient = new NetClient();     
	/**
	 * smsInfo, gameInfo and errInfo are built in the constructor and live as long as this object;
	 * config is created on the first sendRequest.
	 */
	SmsInfo smsInfo = null; 
	GameInfo gameInfo = null;
	ErrInfo errInfo = null; 
	ConfigFile config = null;
	
    int messageNum = 0;
    
    PayInterface payInterface = null;
    
    String propertyOkmessage = null;
    String propertyName;
    
    Context context = null; // 上下文
    /**
     * Count of messages confirmed in the current purchase; it drives the progress text and the
     * loop exit, and sendRequest resets it before the first dialog.
     */
    int sendMessageNum = 0; // 已发条数
    /**
     * 1, 2 or 3 once sendRequest has matched the operator code; passed to sendReport as a string.
     */
    int companyId = 0;      // 运营商节点
    
    

    SmsConfigData smsConfigData = null;  //   短信指令
    
    /**
     * Set when the province lookup failed; the dialogs then refuse to send.
     */
    boolean errInProvince = false; 
    
	private final String fujian = "13";
	private final String chinamobile = "00"; // 移动标识 
	private final String chinatelecom = "03"; // 电信标识
	private final String chinaunicom = "01"; // 联通标识
	private final String china = "8986"; // SIM卡 国家标识
	
	private String smsReportURL = "http://api.example/pay/dxzf/servlet/PayForwardTellLogDB";
    
    public SmsSend(Context context_,PayInterface payInterface_) {
		context = context_;
		payInterface = payInterface_;
		smsInfo = new SmsInfo(context_);
		gameInfo = new GameInfo();
		errInfo = new ErrInfo();
	}
    
    public void sendRequest(String cpId,
			String cpServerID, String propertyName, String propertyDescription, int needPersonCurrency) {
    	this.propertyName = propertyName;
    	// The first call builds the config; later calls clear it before fetching the server
    	// settings again.
    	if (config == null) {
    		config = new ConfigFile(context, gameInfo, errInfo);
    		config.getServerSms(this); 
		}else{
			config.cleanConfigFile();
			config.getServerSms(this); // 获取 配置短信
		}
    	
    	if (isAirMode(context)) { // 飞行模式
    		showAirModeDialog();
    	}else {
        	String simCard = null;
        	
			// Without a SIM a fixed serial is used so parsing can go on; the send dialogs still
			// check SIM state and refuse.
			if (smsInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				simCard = "89860000040000000000"; // 无 SIM 卡时使用固定卡号
			}else {
				simCard = smsInfo.getSimSerialNumber();
			}
			if (TextUtils.isEmpty(simCard)) { // 读不到卡号时按飞行模式处理
				showAirModeDialog();
			}else {
				/*
				 * 判断移动卡 的类型
				 */
				String country = simCard.substring(0, 4);
				// Fixed offsets into the serial: for a serial beginning 89860113..., country is
				// "8986", operator "01" and the province slice (characters 8 and 9) is read
				// further along.
				String mobileCompany = simCard.substring(4, 6);
				String province = simCard.substring(8, 10);
				
				smsInfo.getSimNumber();
				
				if (!country.equals(china)) {
					showCancelDialog(errInfo.getAbroad());
				}else {
					
		            if(mobileCompany.equals(chinamobile)){ // 移动
		            	companyId = 1; // 1是移动
		            	smsConfigData = config.getAccordSPInfo(companyId, province);
		            	
		            }else if(mobileCompany.equals(chinaunicom)){ // 联通
		            	companyId = 3; // 3是联通
		            	smsConfigData = config.getAccordSPInfo(companyId, province);
		            	
		            }else if(mobileCompany.equals(chinatelecom)){ // 电信
		            	companyId = 2; // 2是电信
		            	smsConfigData = config.getAccordSPInfo(companyId, province);
		            	
		            }else { // 提示
		            	companyId = 0; // 0不是移动、联通、电信
		            	showCancelDialog("没有检测到您属于中国某个运营商，请换SIM卡");
		            	return;
		            }
		            // A null lookup means the province is unknown; the operator's fallback entry
		            // is still loaded so the dialog can show a price.
		            if (smsConfigData == null) { // 未知省份
		            	errInProvince = true;
		            	
		            	smsConfigData = config.getErrSPInfo(companyId);
						
					}
		            // Integer division: a price of 10 with spvalue "2" gives 5 messages, while a
		            // price of 5 gives 2. A non-numeric spvalue throws NumberFormatException, and
		            // "0" throws ArithmeticException.
		            messageNum = needPersonCurrency/Integer.parseInt(smsConfigData.getSpvalue());
		            
		            gameInfo.setCpId(cpId);
		            gameInfo.setCpServerId(cpServerID);
		            propertyOkmessage = propertyName + errInfo.getOkmessage() ;
		            
	            	// The two "%s" arguments put the placeholders back into the text, so
	            	// showInfoDialog can fill in progress on each round.
	            	String message = String.format(config.getMessageTemplate(), propertyDescription,smsConfigData.getSpvalue(),
	            			messageNum,needPersonCurrency,gameInfo.getHelpMessage(),smsConfigData.getSpvalue(),
	            			gameInfo.getHelpMessage(),"%s","%s"
	            			); 
	            	
	            	sendMessageNum = 0; // 需要重新 赋 0
	            	showInfoDialog(message);
				}
			}
    	} 
	}
    
    public void showInfoDialog(final String message) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
    	
    	alertDialog.setTitle("提示");

    	// With spvalue 2, messageNum 5 and one message sent, this fills in 2 and 4.
    	String messageShow = String.format(message,sendMessageNum*Integer.parseInt(smsConfigData.getSpvalue()),
    			(messageNum-sendMessageNum)
    			);
    	 
    	alertDialog.setMessage(messageShow);
    	
    	alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {   
				if (isAirMode(context)) { // 飞行模式
					showAirModeDialog();
				}else {
					if (smsInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
						showCancelDialog(errInfo.getNosms());
					}else {
						if (errInProvince) {
							showCancelDialog(errInfo.getNonsupport());
						}else {
							try {
								// Only after a send that does not throw is the count raised and
								// the same dialog shown again, until messageNum is reached.
								sendSMS();
								sendMessageNum += 1;
								
								if (sendMessageNum < messageNum) {
									showInfoDialog(message);
								}else {
									showBuyDialog(propertyOkmessage);
								}
							} catch (Exception e) { // 短信发送失败
								// If the first message fails, the user is offered a retry; once
								// two or more have gone through, the purchase counts as done.
								if (sendMessageNum < 2) {
									showDialog(true, true, errInfo.getNonsupport());
								}else {
									showBuyDialog(propertyOkmessage);
								}
							}
						}
					}
				}
			}});
    	
		 // "Back" appears only before the first message, so cancelling is no longer offered once
		 // sending has started.
		 if (sendMessageNum == 0) {
			 alertDialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					payInterface.PayResult(propertyName, false);
				}
			});
		}
		
		alertDialog.show();
    }
    
    
	/**
	 * Single-button dialog whose only outcome is a failed PayResult.
	 */
	public void showCancelDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		 
		 alertDialog.setTitle("提示");
		 alertDialog.setMessage(message);
		  
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) { 
				 payInterface.PayResult(propertyName, false);

			}});
		
		alertDialog.show();
	}

    /**
     * Single-button dialog that reports the purchase as successful.
     */
    public void showBuyDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		 
		 alertDialog.setTitle("提示");
		 alertDialog.setMessage(message);
		  
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int whichButton) {
				payInterface.PayResult(propertyName, true);
			}});
		
		alertDialog.show();
	}

    /**
     * Retry dialog: left restarts the count at zero, sends one report and moves to
     * showconfirmDialog; right reports failure.
     */
    public void showDialog(boolean left, boolean right, String message) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
    	 
    	 alertDialog.setTitle("提示");
    	 alertDialog.setMessage(message);
    	  
    	 if (left) { // 显示左边按钮：确定
    		 
    		 alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        			
        			public void onClick(DialogInterface dialog, int whichButton) { 
        					/*
        					 * SIM 卡是否有效 判断
        					 */
						if (smsInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
							showCancelDialog(errInfo.getNosms());
						}else {
							
							 if (errInProvince) {
								 showCancelDialog(errInfo.getNonsupport());
							 }
							 
							sendMessageNum = 0; // 计数器 归0
							
							if (isAirMode(context)) { // 飞行模式
								showAirModeDialog();
							}else {
								sendSMS();
								showconfirmDialog();
							}
						}
        					
        				}});
		}
    	 
    	 if (right) { // 显示右边按钮： 返回
    		 
    		 alertDialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {
    			 public void onClick(DialogInterface dialog, int whichButton) { 
        					payInterface.PayResult(propertyName, false);
        			}
    		  });
		}
    	
    	alertDialog.show();
    }
    
    /**
     * Each click raises the count and reopens this dialog until messageNum is reached, then shows
     * the success dialog.
     */
    public void showconfirmDialog() { // 信息递 次递增
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
    	 
    	 alertDialog.setTitle("提示");
    	 alertDialog.setMessage("发送第"+(sendMessageNum+1)+"条短信。" );
    	  
    	alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int whichButton) { 
    		 
					try {
						if (isAirMode(context)) { // 飞行模式
							showAirModeDialog();
						}else {
							sendMessageNum += 1;
							if (sendMessageNum < messageNum) {
								showconfirmDialog();
							}else {
								showBuyDialog(propertyOkmessage);
							}
						}

					} catch (Exception e) {
						if (sendMessageNum < 2) {
							showDialog(true, true, errInfo.getNonsupport());
						}else {
							showBuyDialog(propertyOkmessage);
						}
					}
    			}});
    	
    	alertDialog.show();
    	
    }
    
    /**
     * Neither button calls PayResult; "Settings" opens the wireless settings screen by explicit
     * component name.
     */
    public void showAirModeDialog() {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		 
		 alertDialog.setTitle("提示");
		 alertDialog.setMessage("当前手机设置为飞行模式，不能发送短信。" );
		  
		 alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					
			}});
		
		 alertDialog.setNegativeButton("设置", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {  
					
					Intent intent = new Intent();  
			        intent.setAction("android.intent.action.MAIN");  
			        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");  
			        intent.setComponent(cn);  
			        context.startActivity(intent);  
			}});
		
		alertDialog.show();  
    }
    
   
    
    
    /**
     * Reads the system airplane-mode setting; a missing setting is logged and treated as off.
     */
    private boolean isAirMode(Context context) {
		boolean result = false;
		try {
			int airMode = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON);
			if (airMode == 1) {
				result = true;
			}
		} catch (Settings.SettingNotFoundException ex) {
			ex.printStackTrace();
		}
		return result;
	}
    
    /**
     * Builds a ten-field comma-separated report: pay code, CP id, server id, consume code, ad id,
     * SIM serial, IMEI, SMS number, province and price. It then posts it with the operator id.
     */
    private void sendSMS() { // 上报计费信息
    	
    	SmsManager.getDefault();  
    	
    	PendingIntent.getBroadcast(context, 0, new Intent(), 0); 
 
    	String simCard = smsInfo.getSimSerialNumber();
    	// Throws StringIndexOutOfBoundsException if the serial is shorter than 10 characters; the
    	// calling dialogs catch that in their failure branch.
    	String province = simCard.substring(8, 10);
    	StringBuffer tempBuffer = new StringBuffer();
    	tempBuffer.append(smsConfigData.getSppaycode()).append(",");
    	tempBuffer.append(gameInfo.getCpId()).append(",");
    	tempBuffer.append(gameInfo.getCpServerId()).append(",");
    	tempBuffer.append(smsConfigData.getConsumecode()).append(",");
    	tempBuffer.append(gameInfo.getAdID()).append(",");
    	tempBuffer.append(simCard).append(",");
    	tempBuffer.append(smsInfo.getIMEI()).append(",");
    	tempBuffer.append(smsConfigData.getSmsnum()).append(",");
    	tempBuffer.append(province).append(",");
    	tempBuffer.append(smsConfigData.getSpvalue());
		sNetClient.sendReport(tempBuffer.toString(), companyId+"", smsReportURL,2);
    }
}
