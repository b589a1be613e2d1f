/*
 * Tests the feed list screen and supplies the helpers that the other screen tests import.
 * openFeedList starts the app through LoginActivity and follows the intent it starts, addFeed
 * inserts a feed and returns its URI, and count queries the provider. row, shownRow, touch, tap
 * and fling reach list rows and send real touch sequences through the window. The tests cover the
 * favicon cache, the long press manage dialog, swipe delete, recommendation subscription and
 * preview, and the about and exit items. Views from row are fresh adapter views, while gestures
 * need shownRow's laid-out children.
 */
package com.galnovio.anews;

import static com.galnovio.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.Until;
import com.galnovio.anews.provider.FeedData;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed list, its manage dialog, swipe delete, recommendations and menu. */
@RunWith(RobolectricTestRunner.class)
public class MyNewsActivityTest {

    private MyNewsActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = openFeedList();
    }

    /** Starts the app from its launcher as a user does, and returns the feed list it opens. */
    static MyNewsActivity openFeedList() throws Exception {
        Until.startApp();
        LoginActivity splash = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The splash finishes itself, and its next started intent is the one used to build the
        // feed list.
        until("the splash", splash::isFinishing);
        return Robolectric.buildActivity(MyNewsActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    static Uri addFeed(String name, String url) {
        ContentValues values = new ContentValues();
        values.put("rss_name", name);
        values.put("rss_url", url);
        android.content.ContentResolver resolver =
                org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(FeedData.RssColumns.CONTENT_URI, values);
        // The inserted row is found again by taking the highest _id, which holds only while ids
        // grow with each insert.
        Cursor c = resolver.query(FeedData.RssColumns.CONTENT_URI, null, null, null, "_id desc");
        c.moveToFirst();
        Uri feed = FeedData.RssColumns.CONTENT_URI(c.getLong(0));
        c.close();
        return feed;
    }

    /**
     * A null where counts every row under the URI; the cursor is closed before the count is
     * returned.
     */
    static int count(Uri uri, String where) {
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    static View row(android.widget.AdapterView<?> list, int position) {
        // Passes no convertView, so the row is bound afresh from current data but is not attached
        // to the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row that the list shows on screen at a position, once the window has laid it out. */
    static View shownRow(android.widget.AdapterView<?> list, int position) {
        // Waits for a child with nonzero height, because gestures need the row laid out in the
        // window.
        until("the row on screen", () -> list.getChildAt(position) != null
                && list.getChildAt(position).getHeight() > 0);
        return list.getChildAt(position);
    }

    /**
     * A finger on the screen's window: down on a view at fromX (from its left edge, halfway down),
     * held for holdMillis, then moved to toX and lifted, with the main looper's clock running until
     * the clicks that the platform posts after the lift have run.
     */
    static void touch(android.app.Activity screen, View view, float fromX, float toX, long holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // y is the vertical middle of the view in window coordinates.
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Four events, down, move, move, up, with x stepping a third of the distance each time;
        // for fling that is 20, 100, 180 and 260 past the view's left edge.
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down,
                    SystemClock.uptimeMillis(), action, at[0] + fromX + (toX - fromX) * i / 3, y, 0));
            // After the down the looper runs holdMillis, at least 10 ms, so a hold past the long
            // press timeout fires a long press; later events are 10 ms apart.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? Math.max(holdMillis, 10) : 10));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a list posts its item click late
    }

    static void tap(android.app.Activity screen, View view) {
        // Down and up at the same point, 10 px in, with no hold, which the platform reads as a
        // click.
        touch(screen, view, 10, 10, 0);
    }

    /** A horizontal fling from left to right over a view. */
    static void fling(android.app.Activity screen, View view) {
        // A 240 px move spread over about 30 ms of looper time.
        touch(screen, view, 20, 260, 0);
    }

    private ListView feeds() {
        return activity.findViewById(R.id.rss_list);
    }

    @Test
    public void feedListShowsNameCountsAndCachedFavicon() throws Exception {
        // A 4x4 PNG is served as favicon.ico, and the feed's URL is the same address ending in
        // a.xml, so the feed and its icon share a host and directory.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = FeedServer.put("/favicon.ico", png.toByteArray()).replace("favicon.ico", "a.xml");
        // Called before the feed is added; once the cache fills, the map holds the thread that
        // fetched the icon.
        FeedServer.fetchers();
        Uri feed = addFeed("本地", url);
        ContentValues counts = new ContentValues();
        counts.put("unread_count", 2);
        counts.put("total_count", 5);
        activity.getContentResolver().update(feed, counts, null, null);
        // Port 1 gives a second feed with no reachable icon.
        addFeed("无图标", "http://localhost:1/b.xml");
        until("two feeds", () -> feeds().getCount() == 2);
        // Polls the icon table of rss.db directly until exactly one row with iconame '0' exists.
        until("the favicon cached", () -> {
            android.database.sqlite.SQLiteDatabase db = activity.openOrCreateDatabase("rss.db", 0, null);
            long n = android.database.DatabaseUtils.queryNumEntries(db, "icon", "iconame='0'");
            db.close();
            return n == 1;
        });
        assertNotSame("the icon is fetched off the main thread", Thread.currentThread(),
                FeedServer.fetchers().get("/favicon.ico"));

        View first = row(feeds(), 0); // this bind reads the cache
        assertEquals("本地", ((TextView) first.findViewById(R.id.ChannelTitle)).getText().toString());
        assertEquals("2/5", ((TextView) first.findViewById(R.id.UnreadCount)).getText().toString());
        // Width 4 shows the cached bitmap was decoded for the row, not the default icon.
        assertEquals(4, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.Icon)).getDrawable())
                .getBitmap().getWidth());

        ImageView none = row(feeds(), 1).findViewById(R.id.Icon);
        // The feed without an icon gets the default_ico drawable resource.
        assertEquals(R.drawable.default_ico, shadowOf(none.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void manageDialogAddsRenamesAndDeletesFeeds() {
        Uri feed = addFeed("旧名", "http://127.0.0.1:1/c.xml");
        until("the feed", () -> feeds().getCount() == 1);
        // A long press on the only row opens the manage dialog.
        AlertDialog dialog = longPress(0);
        dialog.findViewById(R.id.btn_new).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.middle).getVisibility());
        // Confirming with empty fields is refused with the to_iputnull toast.
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(activity.getString(R.string.to_iputnull), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.rss_name)).setText("新的");
        ((EditText) dialog.findViewById(R.id.rss_url)).setText("http://127.0.0.1:1/d.xml");
        dialog.findViewById(R.id.btn_yes).performClick();
        // A feed added by hand through the dialog gets recommend_id -1.
        assertEquals(1, count(FeedData.RssColumns.CONTENT_URI, "rss_name='新的' and recommend_id=-1"));

        dialog = longPress(0);
        dialog.findViewById(R.id.btn_modify).performClick();
        // Modify hides the URL field, so only the name changes.
        assertEquals(View.GONE, dialog.findViewById(R.id.rss_url).getVisibility());
        ((EditText) dialog.findViewById(R.id.rss_name)).setText("改名");
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(1, count(feed, "rss_name='改名'"));

        dialog = longPress(0);
        // The back button closes the dialog without changes.
        dialog.findViewById(R.id.btn_back).performClick();
        assertTrue(!dialog.isShowing());
        dialog = longPress(0);
        // Delete removes the feed long-pressed, which is row 0 again.
        dialog.findViewById(R.id.btn_del).performClick();
        assertEquals(activity.getString(R.string.to_delyes), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(feed, null));
    }

    private AlertDialog longPress(int position) {
        // Holds for the long press timeout plus 100 ms, then asserts a new alert dialog appeared,
        // so an earlier dialog is never returned by mistake.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        touch(activity, shownRow(feeds(), position), 10, 10, ViewConfiguration.getLongPressTimeout() + 100);
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void flingShowsDeleteButtonWhichDeletesTheFeed() {
        Uri feed = addFeed("滑动", "http://127.0.0.1:1/e.xml");
        until("the feed", () -> feeds().getCount() == 1);
        View row = shownRow(feeds(), 0);
        fling(activity, row);
        // The fling makes the row's DelBtn visible, and a tap on it deletes the feed's row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.DelBtn).getVisibility());
        tap(activity, row.findViewById(R.id.DelBtn));
        assertEquals(0, count(feed, null));
    }

    @Test
    public void recommendationsSubscribeCheckedFeedsAndPreviewOne() throws Exception {
        // The recommend button turns the screen to its back side.
        activity.findViewById(R.id.recommend).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_backward).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.container_forward).getVisibility());

        row(activity.findViewById(R.id.category_exlist), 1).performClick(); // channel 科技
        assertEquals("科技", activity.getTitle().toString());
        android.widget.ExpandableListView groups = activity.findViewById(R.id.exlist);
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        groups.expandGroup(0);
        // mExAdapter is read directly to bind the first child of group 0.
        View child = activity.mExAdapter.getChildView(0, 0, false, null, groups);
        String title = ((TextView) child.findViewById(R.id.app_info)).getText().toString();
        CheckBox check = child.findViewById(R.id.app_checkbox);
        // Checking the box sets flag=1 on that recommendation row.
        check.performClick();
        assertEquals(1, count(FeedData.RecommendColumns.CONTENT_URI, "flag=1 and title='" + title + "'"));

        // insert subscribes the checked recommendations with a positive recommend_id and turns
        // back to the feed list side.
        activity.findViewById(R.id.insert).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_forward).getVisibility());
        assertEquals(1, count(FeedData.RssColumns.CONTENT_URI, "recommend_id>0 and rss_name='" + title + "'"));
        activity.findViewById(R.id.insert).performClick(); // subscribed feeds are not added twice
        assertEquals(1, count(FeedData.RssColumns.CONTENT_URI, null));
        activity.findViewById(R.id.recommend).performClick();
        // back leaves the recommendation side again.
        activity.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.container_backward).getVisibility());

        // The child row previews its feed, and an item opens its detail
        String feed = FeedServer.put("/preview.xml", FeedServer.rss(
                new String[] {"预览一", "Mon, 06 Sep 2010 10:00:00 +0800", "http://a.example/1"},
                new String[] {"预览二", "Mon, 06 Sep 2010 09:00:00 +0800", "http://a.example/2"})
                .replace("</channel>", "<item><title>只有标题</title></item></channel>"), "UTF-8");
        // The recommendation's link is pointed at the served preview feed, and the group is
        // collapsed and expanded so the child rebinds; flat position 1 is that first child.
        ContentValues link = new ContentValues();
        link.put("link", feed);
        activity.getContentResolver().update(FeedData.RecommendColumns.CONTENT_URI(
                groups.getExpandableListAdapter().getChildId(0, 0)), link, null, null);
        groups.collapseGroup(0);
        groups.expandGroup(0);
        groups.performItemClick(null, 1, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        // The preview intent carries the feed URL under rss_url in the rssItem bundle.
        assertEquals(feed, preview.getBundleExtra("android.intent.extra.rssItem").getString("rss_url"));
        // The response is held until the screen is built, then released; the loop waits while the
        // main looper stays idle, up to 15 seconds, so the empty adapter check runs only once the
        // worker has posted its result.
        java.util.concurrent.CountDownLatch answer = FeedServer.hold("/preview.xml");
        RecommendFeedActivity items = Robolectric.buildActivity(RecommendFeedActivity.class, preview).setup().get();
        ListView list = items.findViewById(R.id.Itemlist);
        answer.countDown();
        long end = System.currentTimeMillis() + 15000; // until the worker hands its items to the main thread
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("the worker leaves the adapter's list alone", 0, list.getAdapter().getCount());
        // Three items: both dated ones and the item with only a title.
        until("the previewed items", () -> list.getAdapter().getCount() == 3);
        // Tapping row 1 opens the detail screen for the second preview item.
        tap(items, shownRow(list, 1));
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
                shadowOf(items).getNextStartedActivity()).setup().get();
        assertEquals("预览二", ((TextView) detail.findViewById(R.id.Title)).getText().toString());
        // The description is compared trimmed, because its text may carry surrounding whitespace.
        assertEquals("预览二 正文", ((TextView) detail.findViewById(R.id.Descrp)).getText().toString().trim());
        assertEquals("http://a.example/2", ((TextView) detail.findViewById(R.id.link)).getText().toString());
    }

    @Test
    public void menuShowsAboutAndExits() {
        shadowOf(activity).clickMenuItem(R.id.m_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(about);
        // m_about shows an alert whose message is the aboutInfo string.
        assertEquals(activity.getString(R.string.aboutInfo),
                shadowOf(about).getMessage().toString());
        // m_exit finishes the feed list screen.
        shadowOf(activity).clickMenuItem(R.id.m_exit);
        assertTrue(activity.isFinishing());
    }
}
