/*
 * Shows the recommended channels from the recommend content provider as a list of names, and a tap
 * on one points the owning MyNewsActivity at that channel's groups. The constructor runs a managed
 * query for the channel rows and caches the index of the "channel" column, which both bindView and
 * the click listener read. getView gives each row a listener that queries the group rows whose
 * channel_id equals the tapped position, titles the screen from the recommend adapter's cursor,
 * and swaps the new cursor into mExAdapter.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galnovio.anews.provider.FeedData;

public class RecCategoryAdapter extends ResourceCursorAdapter {
	@SuppressWarnings("unused")
	private int mChannelIdIndex;
	private int mChannelIndex;
	private int mPreClickPos;
	private Activity mActivity;
	
	public RecCategoryAdapter(Activity activity) {
		super(activity,
				R.layout.recommend_category,
				activity.managedQuery(FeedData.RecommendColumns.CONTENT_URI,
						FeedData.RecommendColumns.REC_COLUMNS, null, null, null));
		mActivity = activity;
		Cursor cursor = getCursor();
		mChannelIdIndex = cursor.getColumnIndex("_id");
		mChannelIndex = cursor.getColumnIndex("channel");
		

	}

	/**
	 * This constructor leaves mChannelIndex at 0, so bindView here reads the cursor's first
	 * column.
	 */
	public RecCategoryAdapter(Context context, int layout, Cursor c) {
		super(context, layout, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView channel = (TextView) view.findViewById(R.id.rec_category);
		channel.setText(cursor.getString(mChannelIndex));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		// A recycled row is given a new listener on each rebind, so a tap always uses the position
		// from this call rather than an earlier one.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View tv) {
				MyNewsActivity activity = (MyNewsActivity)mActivity;
				Cursor groupCursor = activity.managedQuery(
						FeedData.RecommendColumns.CONTENT_URI,
						FeedData.RecommendColumns.GROUP_COLUMNS, "channel_id="
								+ position, null, null);
				Log.v("RecCategoryAdapter ViewClick", position + "");
				Cursor ctmp = activity.mRecAdapter.getCursor();
				ctmp.moveToPosition(position);
				activity.setTitle(ctmp.getString(mChannelIndex));
				activity.mExAdapter.setChannelId(position);
				activity.mExAdapter.changeCursor(groupCursor);
				activity.mExAdapter.notifyDataSetInvalidated();
			}
		});
		return view;
	}

}
