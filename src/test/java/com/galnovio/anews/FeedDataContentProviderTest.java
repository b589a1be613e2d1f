/*
 * Checks the news content provider against a shared fixture: two added feeds with eight entries
 * (five under the first, three under the second), plus the seeded recommendations. The tests cover
 * how URIs narrow queries, updates and deletes; that deleting a feed removes only its own entries;
 * that the widget lists the newest titles; and how publish dates are normalized.
 */
package com.galnovio.anews;

import static com.galnovio.Until.until;
import static com.galnovio.anews.MyNewsActivityTest.addFeed;
import static com.galnovio.anews.MyNewsActivityTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galnovio.anews.provider.FeedData;
import com.galnovio.anews.util.PubDateParser;
import com.galnovio.anews.widget.Rsswidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's URI rules, the home-screen widget, and the date formats that entries are stored under. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataContentProviderTest {

    private ContentResolver resolver;
    private long feed;
    private long other;

    @Before
    public void setUp() throws Exception {
        MyNewsActivityTest.openFeedList(); // seeds the recommendations
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // addFeed returns the new feed row's URI, whose last segment is the feed id.
        feed = Long.parseLong(addFeed("一", "http://a.example/1.xml").getLastPathSegment());
        other = Long.parseLong(addFeed("二", "http://a.example/2.xml").getLastPathSegment());
        // Dates run from 2010-09-01 to 2010-09-08, so 新闻8 is the newest. Entries 1 to 5 go under
        // feed and 6 to 8 under other.
        for (int i = 1; i <= 8; i++) {
            ContentValues entry = new ContentValues();
            entry.put("title", "新闻" + i);
            entry.put("pubDate", "2010-09-0" + i + " 08:00:00");
            entry.put("rss_id", other); // the feed of the path wins
            resolver.insert(FeedData.EntryColumns.CONTENT_URI(i <= 5 ? feed : other), entry);
        }
    }

    /**
     * Finds an entry id by title across all feeds; the fixture's titles are unique, so the first
     * row is the only match.
     */
    private long entryId(String title) {
        Cursor c = resolver.query(FeedData.EntryColumns.CONTENT_URI, null, "title=?", new String[] {title}, null);
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return id;
    }

    @Test
    public void urisSelectByTheirIdsAndAndTheCallersSelection() {
        assertEquals(1, count(FeedData.RssColumns.CONTENT_URI(feed), null));
        assertEquals(5, count(FeedData.EntryColumns.CONTENT_URI(feed), null));
        assertEquals(8, count(FeedData.EntryColumns.CONTENT_URI, null));
        long second = entryId("新闻2");
        assertEquals(1, count(FeedData.EntryColumns.ENTRY_CONTENT_URI(second), null));
        // The entry is found by its id even through a path naming the other feed, so the feed part
        // does not narrow an entry URI.
        assertEquals(1, count(Uri.parse("content://com.galnovio.anews/rss/" + other + "/entries/" + second), null));
        // The caller's selection is combined with the id, so an entry URI with a title that does
        // not match finds nothing.
        assertEquals(0, count(FeedData.EntryColumns.ENTRY_CONTENT_URI(second), "title='新闻3'"));
        ContentValues ninth = new ContentValues();
        ninth.put("title", "新闻9");
        // insert returns the new entry's URI, which is queried straight back.
        assertEquals(1, count(resolver.insert(FeedData.EntryColumns.CONTENT_URI(feed), ninth), "title='新闻9'"));

        ContentValues read = new ContentValues();
        read.put("readflag", 1);
        assertEquals(1, resolver.update(FeedData.EntryColumns.ENTRY_CONTENT_URI(second), read, null, null));
        // The selection alone would match two rows, but the entry URI also requires the id, so
        // only one row changes.
        assertEquals(1, resolver.update(FeedData.EntryColumns.ENTRY_CONTENT_URI(second), read,
                "title='新闻2' OR title='新闻3'", null));
        // feed now holds six entries, 新闻1 to 新闻5 and 新闻9; leaving out 新闻9 updates five.
        assertEquals(5, resolver.update(FeedData.EntryColumns.CONTENT_URI(feed), read, "title<>'新闻9'", null));
        // All five are read now, so leaving out 新闻1 deletes four, which leaves 新闻1 and 新闻9.
        assertEquals(4, resolver.delete(FeedData.EntryColumns.CONTENT_URI(feed), "readflag=1 and title<>'新闻1'", null));
        assertEquals(1, resolver.delete(Uri.parse("content://com.galnovio.anews/rss/" + feed + "/entries/"
                + entryId("新闻1")), null, null));

        assertEquals(1, count(FeedData.RecommendColumns.CONTENT_URI(1), null));
        ContentValues flag = new ContentValues();
        flag.put("flag", 1);
        // Only one row can have flag 1 after this update, so every other recommendation must start
        // unflagged.
        assertEquals(1, resolver.update(FeedData.RecommendColumns.CONTENT_URI(1), flag, null, null));
        assertEquals(1, count(FeedData.RecommendColumns.CONTENT_URI, "flag=1"));

        assertEquals("vnd.android.cursor.item/vnd.feeddata.entries",
                resolver.getType(FeedData.EntryColumns.ENTRY_CONTENT_URI(1)));
        assertEquals("vnd.android.cursor.dir/vnd.feeddata.recommend",
                resolver.getType(FeedData.RecommendColumns.CONTENT_URI));
        // Recommendations can only be read and updated; the provider rejects inserts there with
        // IllegalArgumentException.
        try {
            resolver.insert(FeedData.RecommendColumns.CONTENT_URI, flag);
            fail("the recommend table takes no inserts");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deletingAFeedDeletesItsEntriesOnly() {
        // This call returns only the number of feed rows deleted. The entries disappear later, so
        // the next line polls with until instead of asserting at once.
        assertEquals(1, resolver.delete(FeedData.RssColumns.CONTENT_URI(feed), null, null));
        until("the feed's entries are gone", () -> count(FeedData.EntryColumns.CONTENT_URI(feed), null) == 0);
        // other keeps its three entries, 新闻6 to 新闻8.
        assertEquals(3, count(FeedData.EntryColumns.CONTENT_URI(other), null));
        assertEquals(1, count(FeedData.RssColumns.CONTENT_URI, null));
        // Deleting through the feed directory URI removes the last feed, and here the entry count
        // is checked at once.
        assertEquals(1, resolver.delete(FeedData.RssColumns.CONTENT_URI, null, null));
        assertEquals(0, count(FeedData.EntryColumns.CONTENT_URI, null));
    }

    @Test
    public void widgetShowsTheNewestTitles() {
        // Robolectric's widget shadow creates the widget and runs its update, and getViewFor then
        // returns the inflated view.
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(Rsswidget.class, R.layout.homescreenwidget);
        View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
        // Titles are ordered newest first by pubDate, so 新闻8 fills the first slot and the seventh
        // slot holds 新闻2.
        assertEquals("新闻8", ((TextView) widget.findViewById(R.id.news_1)).getText().toString());
        assertEquals("新闻2", ((TextView) widget.findViewById(R.id.news_7)).getText().toString());
    }

    @Test
    public void pubDatesAreStoredInBeijingTime() {
        // RFC 822 dates are converted to +0800 wall time: a +0800 time stays as it is, 04:00 GMT
        // becomes 12:00, and a single-digit day is accepted.
        assertEquals("2010-09-07 12:00:00", PubDateParser.parse("Tue, 07 Sep 2010 12:00:00 +0800"));
        assertEquals("2010-09-07 12:00:00", PubDateParser.parse("Tue, 7 Sep 2010 04:00:00 GMT"));
        // Text already in the stored form is kept, and text that cannot be parsed, such as 昨天, is
        // returned as given.
        assertEquals("2010-09-07 12:34:56", PubDateParser.parse("2010-09-07 12:34:56"));
        assertEquals("昨天", PubDateParser.parse("昨天"));
    }
}
