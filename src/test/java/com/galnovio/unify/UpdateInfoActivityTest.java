package com.galnovio.unify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.galnovio.anews.R;
import com.galnovio.stubs.StandInServer;
import com.galnovio.stubs.StatisticsStandIn;
import com.galnovio.unify.bean.SDKInfomationStatictics;
import com.galnovio.unify.database.ConnectDBUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoActivityTest {

    @Before
    public void setUp() throws IOException {
        StandInServer.start();
    }

    @Test
    public void buttonsAndCloseSendEachInfoToServerAndStore() {
        // Only posts after this point are checked, since earlier activity may already have posted.
        int before = StatisticsStandIn.posts().size();
        ActivityController<UpdateInfoActivity> controller =
                Robolectric.buildActivity(UpdateInfoActivity.class).setup();
        Activity activity = controller.get();
        activity.findViewById(R.id.up_button1).performClick();
        activity.findViewById(R.id.up_button2).performClick();
        // Driving the lifecycle to destroy triggers the close, which the "app" post with its start
        // and end times comes from.
        controller.pause().stop().destroy();

        List<Map<String, String>> posts = StatisticsStandIn.posts();
        posts = posts.subList(before, posts.size());
        // Five posts in this fixed order come from two clicks and the close; building the screen
        // alone stores nothing, as the second test's lone "pl" record shows.
        assertEquals(List.of("mobile", "apk", "cp", "pl", "app"), types(posts));
        assertEquals(Build.MODEL, posts.get(0).get("model"));
        assertEquals(activity.getPackageName(), posts.get(1).get("package"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), posts.get(3).get("sdk"));
        Map<String, String> app = posts.get(4);
        assertEquals("test", app.get("appid"));
        assertEquals("sample_user", app.get("uid"));
        assertEquals("ok", app.get("clickcount"));
        assertEquals("good", app.get("comment"));
        assertNotEquals("0", app.get("starttime"));
        // The end time must be at or after the start time, so the two together span the session.
        assertTrue(Long.parseLong(app.get("endtime")) >= Long.parseLong(app.get("starttime")));

        // The database rows, read in _id order, must match the posts type for type and in order.
        assertEquals(types(posts), storedTypes(activity));
    }

    @Test
    public void sendWithNoServerThrowsButKeepsTheRecord() throws IOException {
        Activity activity = Robolectric.buildActivity(UpdateInfoActivity.class).setup().get();
        int before = StatisticsStandIn.posts().size();
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port; closing the socket right away leaves a port with no
        // listener, so connections through it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // With the proxy on the closed port, sendPlInfo must raise IOException.
            assertThrows(IOException.class, SDKInfomationStatictics::sendPlInfo);
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(before, StatisticsStandIn.posts().size());
        // Closes the app's own connection before the read-only open below.
        ConnectDBUtil.getInstance(activity).close();
        assertEquals(List.of("pl"), storedTypes(activity));
    }

    /**
     * Collects the "type" value of each post in list order, with null where a post has none.
     */
    private static List<String> types(List<Map<String, String>> posts) {
        List<String> types = new ArrayList<>();
        for (Map<String, String> post : posts) {
            types.add(post.get("type"));
        }
        return types;
    }

    private static List<String> storedTypes(Activity activity) {
        // Opens the database file by path, read-only, and reads the type column ordered by _id,
        // which is insertion order; try-with-resources closes the cursor before the database.
        String path = activity.getDatabasePath(ConnectDBUtil.DATABASE_NAME).getPath();
        List<String> types = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT type FROM records ORDER BY _id", null)) {
            while (c.moveToNext()) {
                types.add(c.getString(0));
            }
        }
        return types;
    }
}
