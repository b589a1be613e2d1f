/*
 * Backs the gallery with a managed cursor over the entries URI, ordered as the activity chooses,
 * and binds each card's title, description and read state. Its enter button writes webpos and the
 * newsItem fields into the activity, marks the entry read, renders it and swaps the list container
 * for the reader. refresh requeries the cursor through a handler.
 */
package com.galnovio.anews;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.galnovio.anews.provider.FeedData;

public class ItemGalleryAdapter extends ResourceCursorAdapter {
	private ItemGalleryActivity mActivity;// 记录当前activity

	private int mIdIndex, mTitleIndex, mLinkIndex, mDescrpIndex,
			mReadFlagIndex; // 数据库表字段索引
	private static final int REFRESH_MESSAGE = 0x01;
	/**
	 * Bound to the thread that builds the adapter, the activity's onCreate, so the requery runs on
	 * the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == REFRESH_MESSAGE) {
				// Activity with the refresh button calls managedQuery().  Call requery() to refresh the list.
				getCursor().requery();
			}
		}
	};

	public ItemGalleryAdapter(ItemGalleryActivity context, Uri uri,
			String orderby) {
		// A null projection returns all columns, so the indices below are looked up by name once
		// and stay valid across requery, since the query itself never changes.
		super(context, R.layout.item_of_gallery, context.managedQuery(uri, null,
				null, null, orderby));// 获得数据游标
		mActivity = context;
		Cursor c = getCursor();
		mTitleIndex = c.getColumnIndex("title");
		mLinkIndex = c.getColumnIndex("link");
		mDescrpIndex = c.getColumnIndex("description");
		mReadFlagIndex = c.getColumnIndex("readflag");
		mIdIndex = c.getColumnIndex("_id");
	}

	public class MyHolder {
		ImageView Readflag;
		TextView Title, Descrp;
		Button EnterBtn;
	}

	public class MyRss {
		String TITLE;
		String LINK;
		String DESCRIPTION;
		MyRss() {
			TITLE = null;
			LINK = null;
			DESCRIPTION = null;
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MyHolder holder = new MyHolder();
		holder.Readflag = (ImageView) view.findViewById(R.id.Readflag);
		holder.Title = (TextView) view.findViewById(R.id.Title);
		holder.Descrp = (TextView) view.findViewById(R.id.Descrp);
		view.setTag(holder);
		// Html.fromHtml turns markup in title and description into styled text instead of showing
		// raw tags.
		holder.Title.setText(Html.fromHtml(cursor.getString(mTitleIndex)));
		holder.Descrp.setText(Html.fromHtml(cursor.getString(mDescrpIndex)));

		// readflag 0 means unread: unread icon and white title; any other value gives the read
		// icon and a grey title.
		if (cursor.getInt(mReadFlagIndex) == 0) {
			holder.Readflag.setImageResource(R.drawable.item_unread);
			holder.Title.setTextColor(Color.WHITE);
		} else {
			holder.Readflag.setImageResource(R.drawable.item_read);
			holder.Title.setTextColor(Color.GRAY);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Button enterButton = (Button) view.findViewById(R.id.EnterBtn);
		enterButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Setting webpos first lets previous/next continue from the tapped entry.
				mActivity.webpos = position;
				ContentValues values = new ContentValues();
				values.put("readflag", 1);
				mActivity.getContentResolver().update(
						FeedData.EntryColumns.ENTRY_CONTENT_URI(getItemId(position)), values, null,
						null);
				Cursor cursor = (Cursor) getItem(position);
				mActivity.newsItemTitle = cursor.getString(mTitleIndex);
				mActivity.newsItemLink = cursor.getString(mLinkIndex);
				mActivity.newsItemDescription = cursor.getString(mDescrpIndex);
				mActivity.updateWebView();
				
				// The reader slides in while the list slides out; the activity's back key reverses
				// this swap.
				mActivity.mContainerBackward.setVisibility(View.VISIBLE);
				mActivity.mContainerBackward.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_down_in));
				mActivity.mContainerForward.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.push_up_out));
				mActivity.mContainerForward.setVisibility(View.INVISIBLE);
			}
		});
		return view;
	}

	public void refresh() {
		// Callable from any thread; the requery itself runs on the handler's thread.
		Message message = handler.obtainMessage();
		message.what = REFRESH_MESSAGE;
		handler.sendMessage(message);
	}
}
