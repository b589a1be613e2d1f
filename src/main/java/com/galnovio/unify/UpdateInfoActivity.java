/*
 * Drives the SDKInfomationStatictics calls from one screen. onCreate initializes it with this
 * activity and then sets the start time, user, password and comment. Two buttons trigger the send
 * calls, and onDestroy records the end time, sends the app info and closes the ConnectDBUtil
 * instance.
 */
package com.galnovio.unify;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galnovio.anews.R;
import com.galnovio.unify.bean.SDKInfomationStatictics;
import com.galnovio.unify.database.ConnectDBUtil;

public class UpdateInfoActivity extends Activity{

	private Button mobileInfoButton;
	private Button apkInfoButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs before any other SDKInfomationStatictics call in this class.
		SDKInfomationStatictics.init(this, this, "test");
		setContentView(R.layout.update);
		mobileInfoButton=(Button) findViewById(R.id.up_button1);
		mobileInfoButton.setOnClickListener(mobileInfoListener);
		apkInfoButton=(Button) findViewById(R.id.up_button2);
		apkInfoButton.setOnClickListener(apkInfoListener);
		SDKInfomationStatictics.setAppStartTime();
		SDKInfomationStatictics.setUid("sample_user");
		SDKInfomationStatictics.setPwd("PASSWORD_PLACEHOLDER");
		SDKInfomationStatictics.setComment("good");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The end time is set before sendAppInfo, and the database is closed last. An exception is
		// printed and not thrown out of onDestroy.
		try {
			SDKInfomationStatictics.setAppEndTime();
			SDKInfomationStatictics.sendAppInfo();
			ConnectDBUtil.getInstance(this).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	View.OnClickListener mobileInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// setAppClickCount runs only if sendMoblieInfo did not throw, and errors from either
			// call are printed and dropped.
			try {
				SDKInfomationStatictics.sendMoblieInfo();
				SDKInfomationStatictics.setAppClickCount("ok");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener apkInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The three sends run in order, so one that throws skips the ones after it.
			try {
				SDKInfomationStatictics.sendApkInfo();
				SDKInfomationStatictics.sendCpInfo();
				SDKInfomationStatictics.sendPlInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
}
