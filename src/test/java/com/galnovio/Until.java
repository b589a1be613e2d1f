package com.galnovio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnovio.anews.provider.FeedData;
import com.galnovio.anews.provider.FeedDataContentProvider;
import com.galnovio.stubs.StandInServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs the main looper until a condition holds, while background threads and AsyncTasks work. */
public final class Until {

    private Until() {
    }

    /**
     * Starts what the platform starts with the app's process and Robolectric leaves to the first
     * query: the news provider, which makes rss.db; and the stand-ins for the outside servers.
     */
    public static void startApp() throws IOException {
        StandInServer.start();
        Robolectric.setupContentProvider(FeedDataContentProvider.class, FeedData.AUTHORITY);
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
