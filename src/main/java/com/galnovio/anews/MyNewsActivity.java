/*
 * Shows the subscribed feeds in one list and the recommended feeds in an expandable list, and
 * switches between the two panes with slide animations. A long press on a subscribed feed opens a
 * dialog. Its buttons add a feed by name and url, rename the pressed feed or delete it, each
 * through the content resolver on FeedData.RssColumns. The subscribe button copies each flagged
 * recommendation that is not yet stored into the rss table, then slides back to the subscribed
 * list. onCreate binds the views and adapters before setListeners runs, and startStatistics is
 * paired with the SDKInfomationStatictics calls in onDestroy.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.anews.provider.FeedData;
import com.galnovio.unify.bean.SDKInfomationStatictics;

import java.util.ArrayList;

public class MyNewsActivity extends Activity {

	protected static final String TAG = "MyNewsActivity";

    private Button mRecommend;
    private Button mBack;
    private Button mSubscribe;
    private Button mOption;

    /**
     * Two panes: forward holds the subscribed list and backward holds the recommendations. Each
     * switch handler below makes one of them VISIBLE and the other GONE.
     */
    private ViewGroup mContainerForward;
    private ViewGroup mContainerBackward;

    private TextView mUnreadCountTextView = null;
    
    private int mPrePosition = 0;
    
    MyNewsAdapter mAdapter;
    ExpandableListView mExListView;
    RecCategoryAdapter mRecAdapter;
    ArrayList<String> rList = new ArrayList<String>();  

    MyExpandableListAdapter mExAdapter =  null;
    
    ListView mListView = null;
    ListView cListView = null;
    ListView rListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynews);

		mContainerForward = (ViewGroup) findViewById(R.id.container_forward);
		mContainerBackward = (ViewGroup) findViewById(R.id.container_backward);
		mRecommend = (Button) findViewById(R.id.recommend);
		mBack = (Button) findViewById(R.id.back);
		mSubscribe = (Button) findViewById(R.id.insert);
		mOption = (Button) findViewById(R.id.option);

		mExListView = (ExpandableListView)findViewById(R.id.exlist);
		mListView = (ListView) findViewById(R.id.rss_list);
		cListView = (ListView)findViewById(R.id.category_list);
		rListView = (ListView)findViewById(R.id.category_exlist);
		mUnreadCountTextView = (TextView) findViewById(R.id.UnreadCount);


		// MyNewsAdapter runs its managed query of the rss table in its constructor, so the
		// subscribed list is filled as soon as it is set on mListView.
		mExAdapter = new MyExpandableListAdapter(this);
		mAdapter = new MyNewsAdapter(this);
		mRecAdapter = new RecCategoryAdapter(this);
		mListView.setAdapter(mAdapter);
		mExListView.setAdapter(mExAdapter);
		rListView.setAdapter(mRecAdapter);
	    setListeners();
	    startStatistics();
	}

	private void setListeners() {
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> ap, View v,
					final int pos, long arg) {

				    // The dialog has two modes. btn_new shows the url field (adding), btn_modify
				    // hides it (renaming), and btn_yes reads that visibility to choose between
				    // insert and update.
				    final AlertDialog myDialog = new AlertDialog.Builder(MyNewsActivity.this).create();
	                final LayoutInflater mInflater = LayoutInflater.from(MyNewsActivity.this);
	                final View dv = mInflater.inflate(R.layout.rssmanage_dialog, null);
	                myDialog.setView(dv);
				    final ImageView iv_image = (ImageView)dv.findViewById(R.id.image);
				    Button btn_new = (Button)dv.findViewById(R.id.btn_new);
				    final Button btn_del = (Button)dv.findViewById(R.id.btn_del);
				    Button btn_modify = (Button)dv.findViewById(R.id.btn_modify);
				    Button btn_back = (Button)dv.findViewById(R.id.btn_back);
				    final Button btn_yes = (Button)dv.findViewById(R.id.btn_yes);
				    final TextView tv = (TextView)dv.findViewById(R.id.RMtitle);
				    final View middle = dv.findViewById(R.id.middle);
				    final EditText ename = (EditText)dv.findViewById(R.id.rss_name);
				    final EditText eurl = (EditText)dv.findViewById(R.id.rss_url);
				    btn_new.setOnClickListener(new View.OnClickListener() {		
				    	public void onClick(View v) {
				    		if(eurl.getVisibility()==View.GONE)eurl.setVisibility(View.VISIBLE);
				    		if(middle.getVisibility()==View.GONE)middle.setVisibility(View.VISIBLE);
				    		iv_image.setBackgroundResource(R.drawable.rss_entry);
				    		tv.setText(R.string.title_add);
				    	}
				    });
				    
				    btn_del.setOnClickListener(new View.OnClickListener() {        
				    	public void onClick(View v) {
				    		// pos is captured when the long press happens, so this deletes the _id
				    		// of the row pressed at that moment.
				    		getContentResolver().delete(FeedData.RssColumns.CONTENT_URI(mAdapter.getItemId(pos)), null, null);
				    		Toast.makeText(MyNewsActivity.this, R.string.to_delyes, Toast.LENGTH_SHORT).show();
				    		myDialog.dismiss();
				    	}
				    });
				    
				    btn_modify.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							if(eurl.getVisibility()==View.VISIBLE)eurl.setVisibility(View.GONE);
				    		if(middle.getVisibility()==View.GONE)middle.setVisibility(View.VISIBLE);
							tv.setText(R.string.title_inputname);		
						}
					});
				    
				    btn_yes.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							tv.setText(R.string.title_inputyes);
							final String name = ename.getText().toString().trim();
							final String url = eurl.getText().toString().trim();
							// Add mode: both trimmed fields must be non-empty. If either is empty,
							// the same toast is shown and the dialog stays open for another try.
							if (eurl.getVisibility()==View.VISIBLE&&ename.getVisibility()==View.VISIBLE){
								if (name.equals(""))
								{
									Toast.makeText(MyNewsActivity.this, R.string.to_iputnull, Toast.LENGTH_SHORT).show();
								}
								else if (url.equals(""))
								{
									Toast.makeText(MyNewsActivity.this, R.string.to_iputnull, Toast.LENGTH_SHORT).show();
								}
								else
								{
									ContentValues values = new ContentValues();                    
									values.put("rss_name", name);
									values.put("rss_url", url);
									// -1 marks a feed typed in by hand. Recommended feeds store
									// their recommendation _id here, and the subscribe query
									// compares against that column to skip ones already added.
									values.put("recommend_id", -1);
									getContentResolver().insert(FeedData.RssColumns.CONTENT_URI, values);
									Toast.makeText(MyNewsActivity.this, MyNewsActivity.this.getText(R.string.to_inputurl)+url, Toast.LENGTH_SHORT).show();
									myDialog.dismiss();
								}
							}
							else if(eurl.getVisibility()==View.GONE&&ename.getVisibility()==View.VISIBLE)
							{
					            if (name.equals(""))
								{
									Toast.makeText(MyNewsActivity.this, R.string.to_iputnull, Toast.LENGTH_SHORT).show();
								}
								else{
									ContentValues values = new ContentValues();                    
									values.put("rss_name", name);
									
									getContentResolver().update(FeedData.RssColumns.CONTENT_URI(mAdapter.getItemId(pos)), values, null, null);
									myDialog.dismiss();
								}
							}
						}
					});
				    
				    btn_back.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							tv.setText(R.string.back);
							
							myDialog.dismiss();
						}
					});
				    
				    // The window attributes are changed after show(). A dimAmount of 0.1 gives
				    // only a light dim behind the dialog.
				    myDialog.show();
	                final Window win = myDialog.getWindow();
	                final WindowManager.LayoutParams lp = win.getAttributes();
	                lp.dimAmount = 0.1f;
	                win.setAttributes(lp);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		
		mListView.setSelection(0);
		// A recommended feed (child row) opens its preview.
		mExListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// The child cursor is positioned on the clicked recommendation. Its link and title
				// travel to RecommendFeedActivity inside a Bundle stored under the rssItem extra
				// key.
				Cursor c = mExAdapter.getChild(groupPosition, childPosition);
				Bundle b = new Bundle();
				b.putString(RecommendFeedActivity.RSS_URL, c.getString(c.getColumnIndex("link")));
				b.putString(RecommendFeedActivity.RSS_NAME, c.getString(c.getColumnIndex("title")));
				Intent it = new Intent(MyNewsActivity.this, RecommendFeedActivity.class);
				it.putExtra("android.intent.extra.rssItem", b);
				startActivity(it);
				return true;
			}
		});
		mOption.setOnClickListener(new View.OnClickListener() {		
		    public void onClick(View v) {
				Intent it = new Intent();                    
				it.setClass(MyNewsActivity.this,MyPreferenceActivity.class);          
				MyNewsActivity.this.startActivity(it); 
		    }
		});

		mRecommend.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Slides the subscribed pane out to the left and the recommendation pane in from
				// the right, and retitles the screen.
				mContainerBackward.setVisibility(View.VISIBLE);
				mContainerForward.setAnimation(AnimationUtils.loadAnimation(
						MyNewsActivity.this, R.anim.push_left_out));
				mContainerBackward.setAnimation(AnimationUtils.loadAnimation(
						MyNewsActivity.this, R.anim.push_right_in));
				mContainerForward.setVisibility(View.GONE);
				setTitle(R.string.title_rec);
			}
		});

		mBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Reverses the switch: the subscribed pane slides back in from the left and the
				// title returns to the app name.
				mContainerForward.setVisibility(View.VISIBLE);
				mContainerForward.setAnimation(AnimationUtils.loadAnimation(
						MyNewsActivity.this, R.anim.push_left_in));
				mContainerBackward.setAnimation(AnimationUtils.loadAnimation(
						MyNewsActivity.this, R.anim.push_right_out));
				mContainerBackward.setVisibility(View.GONE);
				setTitle(R.string.app_name);
			}
		});

		mSubscribe.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// subscribe every flagged recommendation that is not yet in the rss table
		    	Cursor cursor = managedQuery(FeedData.RecommendColumns.CONTENT_URI, null,"flag=1 and _id not in ( select recommend_id from rss )", null, null);  
		    	// managedQuery ties the cursor to the activity's lifecycle. On an empty result
		    	// moveToFirst fails and isAfterLast is already true, so the loop inserts nothing.
		    	cursor.moveToFirst();
		    	Log.v(TAG,"cursor count: " + cursor.getCount());
		    	while(!cursor.isAfterLast()) {
                    int _idIndex = cursor.getColumnIndex("_id");
                    int titleIndex = cursor.getColumnIndex("title");
                    int linkIndex = cursor.getColumnIndex("link");
                    
                    // Each new rss row keeps the recommendation's _id in recommend_id. For
                    // example, once recommendation 7 has been inserted, the subquery excludes it,
                    // so pressing subscribe again with the same flags adds no duplicates.
                    int recommend_id = cursor.getInt(_idIndex);
                    String title = cursor.getString(titleIndex);
           		    String link = cursor.getString(linkIndex);
           		    
           		    ContentValues values = new ContentValues();                    
                    values.put("recommend_id", recommend_id);
	    	        values.put("rss_name", title);
	    	        values.put("rss_url", link);
	    	        getContentResolver().insert(FeedData.RssColumns.CONTENT_URI, values);		
	    	        
	    	        cursor.moveToNext();
		    	}
		    	
		    	// After the inserts the screen slides back to the subscribed list, exactly as the
		    	// back button does.
		    	mContainerForward.setVisibility(View.VISIBLE);
				mContainerForward.setAnimation(AnimationUtils.loadAnimation(
						MyNewsActivity.this, R.anim.push_left_in));
				mContainerBackward.setAnimation(AnimationUtils.loadAnimation(
						MyNewsActivity.this, R.anim.push_right_out));
				mContainerBackward.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
				setTitle(R.string.app_name);

		    }
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.mynews_menu, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true for every item, including ids that match no case.
		super.onMenuItemSelected(featureId, item);

		switch (item.getItemId()) {
		case R.id.m_exit:
			finish();
			break;
		case R.id.m_about:
			alertAbout();
			break;
		default:
			break;
		}
		return true;
	}

	private void alertAbout() {
		// The OK handler is empty; pressing the builder's button is enough to close the dialog.
		new AlertDialog.Builder(this)
				.setTitle(R.string.mynews_menu_about)
				.setMessage(R.string.aboutInfo)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
							}
						}).show();
	}
	
	
	/**
	 * Records the start time, initialises SDKInfomationStatictics with the application context and
	 * this activity, and sends device info. Any exception from the send is only printed, so
	 * onCreate still completes. The start time is then set a second time.
	 */
	public void startStatistics() {
		SDKInfomationStatictics.setAppStartTime();
		SDKInfomationStatictics.init(getApplicationContext(),
				this,"YOUR_APP_ID");
		try {
			SDKInfomationStatictics.sendMoblieInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SDKInfomationStatictics.setAppStartTime();
	}

	@Override
	protected void onDestroy() {
		// The end time is set before sendAppInfo. An exception in any of the four calls is logged
		// and skips the calls after it, and super.onDestroy runs in every case.
		SDKInfomationStatictics.setAppEndTime();
		try {
			SDKInfomationStatictics.sendAppInfo();
			SDKInfomationStatictics.setCpid("YOUR_CP_ID");
			SDKInfomationStatictics.sendCpInfo();
			SDKInfomationStatictics.destory();
		} catch (Exception e) {
			// 异常捕获处理
			Log.v(TAG,e.toString());
		}
		super.onDestroy();
	}
}
