/*
 * Drives the feed reading screens end to end under Robolectric. setUp opens the feed list through
 * the launcher and registers one feed whose three RSS items FeedServer serves. Each test taps that
 * feed through openFeed and waits with fetched until the fetch fills the list. It then acts on
 * rows, the reader's buttons, touch events and menu items, and checks both the views and the
 * provider rows counted through MyNewsActivityTest.count. Options must be written before openFeed,
 * because the screen reads them when it starts. opened is only set once openFeed has run.
 */
package com.galnovio.anews;

import static com.galnovio.Until.until;
import static com.galnovio.anews.MyNewsActivityTest.count;
import static com.galnovio.anews.MyNewsActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galnovio.anews.provider.FeedData;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening a feed, reading it in the list or the gallery, its menu and the options. */
@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

    /**
     * Three RSS items given as title, pubDate and link, one hour apart, with A the newest; setUp
     * serves them in the order A, B, C.
     */
    private static final String[] A = {"第三条", "Tue, 07 Sep 2010 12:00:00 +0800", "http://a.example/3"};
    private static final String[] B = {"第二条", "Tue, 07 Sep 2010 11:00:00 +0800", "http://a.example/2"};
    /**
     * setUp swaps C's link element for a span holding the same address, yet the first test still
     * expects one stored entry with that link.
     */
    private static final String[] C = {"第一条", "Tue, 07 Sep 2010 10:00:00 +0800", "http://s.example/1"};

    /**
     * Feed list opened in setUp; it also serves as the Context for preferences and Prefs reads.
     */
    private MyNewsActivity news;
    /**
     * Provider row of the registered feed, queried for its counts and last_updated.
     */
    private Uri feed;
    /**
     * Controller of the screen that openFeed last built, kept so a test can pause, stop and
     * destroy it.
     */
    private ActivityController<?> opened;

    @Before
    public void setUp() throws Exception {
        news = MyNewsActivityTest.openFeedList();
        // The address that put returns becomes the feed's URL through addFeed.
        String url = FeedServer.put("/list.xml", FeedServer.rss(A, B, C)
                .replace("<link>http://s.example/1</link>", "<span>http://s.example/1</span>"), "UTF-8");
        feed = MyNewsActivityTest.addFeed("测试", url);
    }

    /**
     * Writes to the default shared preferences with commit, so the value is stored before openFeed
     * starts the screen that reads it.
     */
    private void option(String key, boolean on) {
        PreferenceManager.getDefaultSharedPreferences(news).edit().putBoolean(key, on).commit();
    }

    /** Taps the feed in the list and starts the screen that the tap asks for. */
    private <T extends android.app.Activity> T openFeed(Class<T> screen) {
        android.widget.ListView feeds = news.findViewById(R.id.rss_list);
        // Rows load asynchronously, so this waits until the adapter holds the single feed added in
        // setUp.
        until("the feed row", () -> feeds.getCount() == 1);
        // A real touch on the laid-out row rather than performClick, so the list's own item click
        // path runs.
        MyNewsActivityTest.tap(news, MyNewsActivityTest.shownRow(feeds, 0));
        // The tap only requests a start; Robolectric records the intent, and which class it names
        // depends on the open.gallery option.
        Intent intent = shadowOf(news).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume on the started intent, which is where the screen
        // begins fetching the feed.
        ActivityController<T> screenController = Robolectric.buildActivity(screen, intent).setup();
        opened = screenController;
        return screenController.get();
    }

    /** The screen's entry list once the fetch has filled it. */
    private static AdapterView<?> fetched(android.app.Activity screen, int id) {
        AdapterView<?> entries = screen.findViewById(id);
        // Three is the item count setUp serves; a test that serves a different feed waits on its
        // own count instead.
        until("the fetched entries", () -> entries.getCount() == 3);
        return entries;
    }

    private static String title(AdapterView<?> list, int position) {
        // Binds a fresh row through the adapter, so the title follows the adapter's current order
        // rather than what is on screen.
        return ((TextView) row(list, position).findViewById(R.id.Title)).getText().toString();
    }

    private static String shown(android.app.Activity screen) {
        WebView reader = screen.findViewById(R.id.webview);
        // Only HTML passed to loadDataWithBaseURL is seen here, not URLs passed to loadUrl.
        return shadowOf(reader).getLastLoadDataWithBaseURL().data;
    }

    private static void back(android.app.Activity screen) {
        // Delivers a back key down straight to onKeyDown, skipping view dispatch; the tests use it
        // to leave the reader for the list.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static int visibility(android.app.Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void openingFeedFetchesItNewestFirstAndUpdateAddsOnlyNewerEntries() throws Exception {
        ItemListActivity list = openFeed(ItemListActivity.class);
        AdapterView<?> entries = fetched(list, R.id.Itemlist);
        // Entries are ordered newest pubDate first, so A heads the list.
        assertEquals("第三条", title(entries, 0));
        assertEquals(1, count(FeedData.EntryColumns.CONTENT_URI, "link='http://s.example/1'"));

        // d is one hour newer than A; serving it together with the old items lets the update add
        // exactly one entry.
        String[] d = {"第四条", "Tue, 07 Sep 2010 13:00:00 +0800", "http://a.example/4"};
        FeedServer.put("/list.xml", FeedServer.rss(d, A, B, C), "UTF-8");
        shadowOf(list).clickMenuItem(R.id.m_update);
        until("the newer entry", () -> entries.getCount() == 4);
        // The pause and idle let any late work from the update post and run, so a duplicate insert
        // arriving after the first wait would still show in the count below.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, entries.getCount());
        // last_updated holds the pubDate of the newest item, d, written as year-month-day and
        // time, not the time of the update.
        assertEquals(1, count(feed, "last_updated='2010-09-07 13:00:00'"));
    }

    @Test
    public void itemsMissingElementsReadAsEmptyAndUndatedOnesAreSkipped() throws Exception {
        // Serves A plus two more items: one with a title but no date, and one with a date but no
        // other element.
        FeedServer.put("/list.xml", FeedServer.rss(A).replace("</channel>", "<item><title>无日期</title></item>"
                + "<item><pubDate>Tue, 07 Sep 2010 09:00:00 +0800</pubDate></item></channel>"), "UTF-8");
        AdapterView<?> entries = openFeed(ItemListActivity.class).findViewById(R.id.Itemlist);
        // Two entries, A and the dated empty item; the undated item does not reach the list.
        until("the fetched entries", () -> entries.getCount() == 2);
        // The date-only item is stored with empty strings, not nulls, for title, description and
        // link.
        assertEquals(1, count(FeedData.EntryColumns.CONTENT_URI, "title='' and description='' and link=''"));
    }

    @Test
    public void leavingDuringTheFetchTakesItsDialogAlong() throws Exception {
        // The served feed is held back until the latch counts down, keeping the fetch and its
        // progress dialog running.
        CountDownLatch answer = FeedServer.hold("/list.xml");
        openFeed(ItemListActivity.class);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Tearing the screen down in the middle of the fetch must dismiss the dialog it showed.
        opened.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Releasing the response lets the fetch finish after the screen is gone; all three entries
        // are still stored, and the sleep and idle run whatever the fetch posts back to the
        // destroyed screen.
        answer.countDown();
        until("the fetch ends", () -> count(FeedData.EntryColumns.CONTENT_URI, null) == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readerStepsThroughEntriesAndStoresCountsOnLeaving() {
        // With unread first on, read entries sort after unread ones, which the order checked after
        // back shows.
        option("read.unreadfirst", true);
        ItemListActivity list = openFeed(ItemListActivity.class);
        AdapterView<?> entries = fetched(list, R.id.Itemlist);
        // EnterBtn opens the reader on A inside the same screen, turning to the container_backward
        // side.
        row(entries, 0).findViewById(R.id.EnterBtn).performClick();
        assertEquals(View.VISIBLE, visibility(list, R.id.container_backward));
        assertTrue(shown(list).contains("第三条"));
        // The reader page names a webviewbg image taken from the read background option.
        assertTrue(shown(list).contains("webviewbg1.jpg"));
        // A is the first entry, so previous stays on it and only shows the top toast.
        list.findViewById(R.id.previous).performClick();
        assertEquals(list.getString(R.string.to_uptotop), ShadowToast.getTextOfLatestToast());
        back(list);
        // After back, the two unread entries come first and the now read A moves to the end.
        assertEquals(View.VISIBLE, visibility(list, R.id.container_forward));
        assertEquals("第一条", title(entries, 1)); // the read entry went last
        assertEquals("第三条", title(entries, 2));

        // Row 1 is C; next follows the list order to A, the last row, so a second next shows the
        // bottom toast.
        row(entries, 1).findViewById(R.id.EnterBtn).performClick();
        list.findViewById(R.id.next).performClick();
        assertTrue(shown(list).contains("第三条"));
        list.findViewById(R.id.next).performClick();
        assertEquals(list.getString(R.string.to_uptobottom), ShadowToast.getTextOfLatestToast());
        // The zoom buttons have no assertion; they only must not throw.
        list.findViewById(R.id.zoom_in).performClick();
        list.findViewById(R.id.zoom_out).performClick();

        WebView reader = list.findViewById(R.id.webview);
        long t = SystemClock.uptimeMillis();
        // A touch down on the reader shows the zoom and step controls; after the lift, two seconds
        // of main looper time hide the zoom controls again.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, visibility(list, R.id.zoom_controlls));
        assertEquals(View.VISIBLE, visibility(list, R.id.previous));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, visibility(list, R.id.zoom_controlls));

        // finish stores the feed's counts: A and C were read, so one of the three entries stays
        // unread.
        list.finish();
        assertEquals(1, count(feed, "unread_count=1 and total_count=3"));
    }

    @Test
    public void threeDimensionalFlipOpensTheReader() {
        // The 3D option animates the turn, so the looper runs two seconds before the views settle;
        // the list side then ends GONE, not just hidden.
        option("read.3d", true);
        ItemListActivity list = openFeed(ItemListActivity.class);
        AdapterView<?> entries = fetched(list, R.id.Itemlist);
        row(entries, 0).findViewById(R.id.EnterBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, visibility(list, R.id.container_backward));
        assertEquals(View.GONE, visibility(list, R.id.container_forward));
    }

    @Test
    public void flingSwapsEnterForDeleteAndMenuDeletesReadEntries() {
        ItemListActivity list = openFeed(ItemListActivity.class);
        AdapterView<?> entries = fetched(list, R.id.Itemlist);
        // Row 2 is C, the oldest, taken from the laid-out children because the fling needs real
        // on-screen coordinates.
        View row = MyNewsActivityTest.shownRow(entries, 2);
        // After the fling EnterBtn is invisible, and a tap on DelBtn in the same row removes C
        // from both the adapter and the provider.
        MyNewsActivityTest.fling(list, row);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.EnterBtn).getVisibility());
        MyNewsActivityTest.tap(list, row.findViewById(R.id.DelBtn));
        assertEquals(2, entries.getCount());
        assertEquals(0, count(FeedData.EntryColumns.CONTENT_URI, "title='第一条'"));

        // Opening and leaving row 0 marks it read, so m_delread deletes it and leaves one of the
        // two remaining entries.
        row(entries, 0).findViewById(R.id.EnterBtn).performClick();
        back(list);
        shadowOf(list).clickMenuItem(R.id.m_delread);
        assertEquals(list.getString(R.string.to_delyes), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(FeedData.EntryColumns.CONTENT_URI, null));
        // m_option starts the preferences screen.
        shadowOf(list).clickMenuItem(R.id.m_option);
        assertEquals(MyPreferenceActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void galleryReadsEntriesAndHasTheSameMenu() {
        // open.gallery makes the feed tap start ItemGalleryActivity instead of ItemListActivity.
        option("open.gallery", true);
        ItemGalleryActivity gallery = openFeed(ItemGalleryActivity.class);
        AdapterView<?> entries = fetched(gallery, R.id.gallery);
        // Row 1 is B, so next reaches C and two previous steps reach A, where a third shows the
        // top toast.
        row(entries, 1).findViewById(R.id.EnterBtn).performClick();
        assertEquals(View.VISIBLE, visibility(gallery, R.id.container_backward));
        assertTrue(shown(gallery).contains("第二条"));
        gallery.findViewById(R.id.next).performClick();
        assertTrue(shown(gallery).contains("第一条"));
        gallery.findViewById(R.id.previous).performClick();
        gallery.findViewById(R.id.previous).performClick();
        assertTrue(shown(gallery).contains("第三条"));
        gallery.findViewById(R.id.previous).performClick();
        assertEquals(gallery.getString(R.string.to_uptotop), ShadowToast.getTextOfLatestToast());
        back(gallery);
        assertEquals(View.VISIBLE, visibility(gallery, R.id.container_forward));

        // All three entries were shown in the reader, so deleting read entries leaves no
        // readflag=1 rows and here no rows at all.
        shadowOf(gallery).clickMenuItem(R.id.m_delread);
        assertEquals(0, count(FeedData.EntryColumns.CONTENT_URI, "readflag=1"));
        assertEquals(0, count(FeedData.EntryColumns.CONTENT_URI, null));
        shadowOf(gallery).clickMenuItem(R.id.m_option);
        assertEquals(MyPreferenceActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsScreenStoresWhatPrefsRead() throws Exception {
        // Built on its own rather than started from a screen; it writes the same default
        // preferences that Prefs reads through news.
        MyPreferenceActivity options = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        android.widget.ListView rows = options.getListView();
        // Clicks the first four rows, after which each of the four boolean Prefs getters below
        // reads true.
        for (int i = 0; i < 4; i++) {
            rows.performItemClick(null, i, i);
        }
        assertTrue(com.galnovio.anews.util.Prefs.getOpenGallery(news));
        assertTrue(com.galnovio.anews.util.Prefs.getUnreadPreference(news));
        assertTrue(com.galnovio.anews.util.Prefs.get3DRead(news));
        assertTrue(com.galnovio.anews.util.Prefs.getAlwaysShow(news));
        // The read background still holds "1" before its choice dialog is used.
        assertEquals("1", com.galnovio.anews.util.Prefs.getReadBackground(news));
        // Row 4 opens the choice dialog, and item 2, the third choice, stores "3".
        rows.performItemClick(null, 4, 4);
        android.app.AlertDialog choose = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choose).clickOnItem(2);
        choose.dismiss(); // the choice closes the dialog through a post to its window
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", com.galnovio.anews.util.Prefs.getReadBackground(news));
        // Each value in settings_readbgvalues must have a matching webviewbg asset, or open throws
        // and the test fails.
        for (String value : news.getResources().getStringArray(R.array.settings_readbgvalues)) {
            news.getAssets().open("webviewbg" + value + ".jpg").close();
        }
    }
}
