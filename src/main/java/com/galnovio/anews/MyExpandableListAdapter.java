/*
 * Binds recommended feeds from FeedData.RecommendColumns to a two-level list. Groups are the
 * category rows whose channel_id is 0. The children of a group are the rows that have both the
 * current channel and that group's _id as their category. Each child shows a title, a link and a
 * checkbox that mirrors its flag column, and tapping the box writes 1 or 0 back through the
 * content resolver. Column indices are cached in fields: the group ones in the constructor, the
 * child ones each time a children cursor is fetched.
 */
package com.galnovio.anews;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import com.galnovio.anews.provider.FeedData;

public final class MyExpandableListAdapter extends ResourceCursorTreeAdapter {
    private int mCategoryIndex;
    private int mChannelIndex;
    /**
     * These child indices are set in getChildrenCursor and read in bindChildView, so all child
     * cursors must share the CHILD_COLUMNS layout.
     */
    private int mTitleIndex;
    private int mLinkIndex;
    private int mFlagIndex;
    private int mSubIdIndex;
    private int mCategoryIdIndex;
    private int mChannelIdIndex;

    /**
     * Starts at 0, so children come from channel 0 until setChannelId changes it.
     */
    private int mChannelId = 0;

    Activity mActivity;

    public MyExpandableListAdapter(Activity activity) {
        // The group cursor is managed by the activity and keeps only the rows with channel_id 0.
        super(activity, activity.managedQuery(FeedData.RecommendColumns.CONTENT_URI,
                FeedData.RecommendColumns.GROUP_COLUMNS, "channel_id"+"="+0, null, null), R.layout.group_expandable_list_item, R.layout.child_expandable_list_item);

        mActivity = activity;
        Cursor groupCursor = getCursor();
        // The category text and the _id are the two group columns read later, by bindGroupView and
        // getChildrenCursor.
        mCategoryIndex = groupCursor.getColumnIndex("category");
        mCategoryIdIndex = groupCursor.getColumnIndex("_id");
        
        Log.v("MyExpandableListAdapter", "===="+mCategoryIndex + "/" + mCategoryIdIndex+"    "+groupCursor.getCount());
        
    	
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

	@Override
	protected void bindChildView(View v, Context context, Cursor c, boolean isLastChild) {
		// A new holder is built on every bind, and the views are looked up again each time; the
		// holder is only stored as the view's tag.
		ExpandableListChildHolder childHolder = new ExpandableListChildHolder();
    	
        childHolder.appCheckBox = (CheckBox) v.findViewById(R.id.app_checkbox);
        childHolder.appIcon = (ImageView) v.findViewById(R.id.app_icon);
        TextView appInfo = (TextView) v.findViewById(R.id.app_info);
        appInfo.setTextSize(15);

        childHolder.title = appInfo;
        // The inner views are made non-focusable so that the row, not its checkbox, text or icon,
        // takes focus and item clicks.
        childHolder.appCheckBox.setFocusable(false);
        childHolder.title.setFocusable(false);
        childHolder.appIcon.setFocusable(false);
        Drawable drawable = mActivity.getResources().getDrawable(R.drawable.exchild);
        childHolder.appIcon.setImageDrawable(drawable);

        TextView linkInfo = (TextView) v.findViewById(R.id.link);
        childHolder.link = linkInfo;
		
		v.setTag(childHolder);
    	
        childHolder.title.setText(c.getString(mTitleIndex));
        childHolder.link.setText(c.getString(mLinkIndex));
        int flag = c.getInt(mFlagIndex);
        // Any non-zero flag shows the box as checked.
        if (flag == 0) {
        	childHolder.appCheckBox.setChecked(false);
        } else {
        	childHolder.appCheckBox.setChecked(true);
        }
		
	}

	@Override
	protected void bindGroupView(View v, Context context, Cursor c, boolean isExpanded) {
		ExpandableListGroupHolder groupHolder = new ExpandableListGroupHolder();
		
    	groupHolder.appIcon = (ImageView) v.findViewById(R.id.app_icon);
        Drawable drawable = mActivity.getResources().getDrawable(R.drawable.rss_manage);
        groupHolder.appIcon.setImageDrawable(drawable);
        TextView category = (TextView) v.findViewById(R.id.app_info);
        category.setTextSize(24);
        groupHolder.category = category;
        
        groupHolder.category.setText(c.getString(mCategoryIndex));
		v.setTag(groupHolder);		
	}

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        int categoryId = groupCursor.getInt(mCategoryIdIndex);
        // Children come from the channel set by setChannelId at the time they are fetched.
        // Cursors already open keep their old filter.
        String strWhere = "channel_id"+"="+mChannelId+" and category_id"+"="+categoryId;
        Cursor childCursor = mActivity.managedQuery(FeedData.RecommendColumns.CONTENT_URI, FeedData.RecommendColumns.CHILD_COLUMNS, strWhere, null, null);
        mTitleIndex = childCursor.getColumnIndex("title");
        mLinkIndex  = childCursor.getColumnIndex("link");
        mFlagIndex  = childCursor.getColumnIndex("flag");
        
        Log.v("MyExpandableListAdapter", mTitleIndex+" /"+mLinkIndex+" /"+mFlagIndex);
        return childCursor;
    }
    
    public class ExpandableListGroupHolder{
		ImageView appIcon;
		TextView category;
	}
    
    public class ExpandableListChildHolder{
		CheckBox appCheckBox;
		ImageView appIcon;
		TextView link;
		TextView title;
	}

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, 
    		View convertView, ViewGroup parent) {
        // The parent binds the row, then a new click listener replaces any listener left on a
        // recycled view.
        View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        final CheckBox appCheckBox = (CheckBox) v.findViewById(R.id.app_checkbox);
        appCheckBox.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View view){
        		ContentValues values = new ContentValues();
        		// By the time onClick runs the checkbox has already toggled, so its new state
        		// decides the stored flag. The row is found by the child id for this position.
        		if(appCheckBox.isChecked()){
        			values.put("flag", 1);
        			mActivity.getContentResolver().update(FeedData.RecommendColumns.CONTENT_URI(getChildId(groupPosition, childPosition)), values, null, null);
        		}else{
        			values.put("flag", 0);
        			mActivity.getContentResolver().update(FeedData.RecommendColumns.CONTENT_URI(getChildId(groupPosition, childPosition)), values, null, null);
        		}
        	}
        });
        return v;
    }

    public final void setChannelId(int channelId) {
		mChannelId = channelId;
	}    
    
}
