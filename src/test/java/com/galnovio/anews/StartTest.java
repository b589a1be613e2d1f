/*
 * Robolectric tests of the app's first screens. One test builds the about screen and checks that
 * its app-info view is on screen. The other lets the splash finish and takes the intent it
 * started, which must name MyNewsActivity. It then opens rss.db directly to check the schema
 * version and the recommend and icon tables. Last, it builds the feed list from that same intent
 * and checks the first statistics post it makes.
 */
package com.galnovio.anews;

import static com.galnovio.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.Until;
import com.galnovio.stubs.StatisticsStandIn;
import com.galnovio.unify.about.AboutInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher's splash seeds rss.db once, then opens the feed list; the about screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so both tests start from the state Until.startApp sets up.
        Until.startApp();
    }

    @Test
    public void aboutScreenOpens() {
        AboutInfoActivity about = Robolectric.buildActivity(AboutInfoActivity.class).setup().get();
        // isShown is true only when the view and every ancestor are visible and attached to a
        // window, which setup() provides by driving the screen through create, start and resume.
        assertTrue(about.findViewById(R.id.app_info).isShown());
    }

    @Test
    public void splashSeedsDatabaseAndOpensFeedList() {
        ActivityController<LoginActivity> splash = Robolectric.buildActivity(LoginActivity.class).setup();
        // The splash finishes on its own, so the next-started-activity check below only has a
        // result after this wait.
        until("the feed list", () -> splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MyNewsActivity.class.getName(), next.getComponent().getClassName());

        // Mode 0 is MODE_PRIVATE; opening by name reaches the same file the splash wrote.
        SQLiteDatabase db = splash.get().openOrCreateDatabase("rss.db", 0, null);
        assertEquals(1, db.getVersion());
        // Grouping by channel_id gives one row per distinct channel, so a count of 3 means exactly
        // three channels got recommendations.
        Cursor c = db.rawQuery("select channel_id, count(*) from recommend group by channel_id", null);
        assertEquals(3, c.getCount());
        c.close();
        // count(*) always yields one row, so moveToFirst passing mainly shows that the icon table
        // exists; rawQuery would throw without it.
        c = db.rawQuery("select count(*) from icon", null);
        assertTrue(c.moveToFirst());
        c.close();
        db.close();

        // The count is taken before the feed list is built, so get(posts) is the first post that
        // screen makes.
        int posts = StatisticsStandIn.posts().size();
        MyNewsActivity news = Robolectric.buildActivity(MyNewsActivity.class, next).setup().get();
        assertEquals("mobile", StatisticsStandIn.posts().get(posts).get("type"));
        System.out.println("Started " + news.getTitle() + " with recommended channels:");
        for (int i = 0; i < news.mRecAdapter.getCount(); i++) {
            // Each adapter item is a Cursor positioned on row i, so the channel column is read
            // from that row.
            Cursor channel = (Cursor) news.mRecAdapter.getItem(i);
            System.out.println("  " + channel.getString(channel.getColumnIndex("channel")));
        }
    }
}
