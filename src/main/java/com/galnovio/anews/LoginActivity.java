/*
 * Shows a full-screen splash while a background thread opens "rss.db". If the database is still at
 * version 0, the thread fills it through InitialDataBase; otherwise it waits half a second. The
 * thread then posts START to a handler, which opens MyNewsActivity and closes this screen.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.galnovio.anews.util.InitialDataBase;

public class LoginActivity extends Activity {

	protected static final String TAG = "LoginActivity";
	protected static final int START = 0x101;

	/**
	 * The handler is created with the activity on the main thread, so updateApp runs there even
	 * though the message is sent from the worker.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				updateApp();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.login);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					SQLiteDatabase database = LoginActivity.this.openOrCreateDatabase("rss.db",MODE_PRIVATE, null);
					if (database.getVersion()==0){
						InitialDataBase.initial(LoginActivity.this, database);
						// Setting version 1 marks the data as loaded, so later launches skip the
						// initial fill.
						database.setVersion(1);
					}
					else{
						Thread.sleep(500);
					}
					database.close();
				} catch (InterruptedException e) {
					Log.v(TAG,e.toString());
				}

				Message m = new Message();
				m.what = START;
				myHandler.sendMessage(m);
			}
		});
		t.start();
	}

	public void updateApp() {

		Intent intent = new Intent(LoginActivity.this, MyNewsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so back from the news screen does not
		// return here.
		finish();
	}
}
