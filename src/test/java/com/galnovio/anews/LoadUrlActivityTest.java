/*
 * Checks that LoadUrlActivity, given a title and link in a bundle under the ItemListActivity
 * extra, shows the cut-out article body of a recognised site through loadDataWithBaseURL and loads
 * other links whole through loadUrl. setUp points the HTTP proxy properties at FeedServer, so
 * requests to the article hosts are answered with the pages the test puts there. It also calls
 * FeedServer.fetchers once before the test, and tearDown starts StandInServer after each test.
 * identifyUrl is tested separately on an instance made with new, without a running screen.
 */
package com.galnovio.anews;

import static com.galnovio.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.galnovio.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The full article of a known site is cut out of its page; other pages load whole. */
@RunWith(RobolectricTestRunner.class)
public class LoadUrlActivityTest {

    @Before
    public void setUp() throws Exception {
        // The article hosts are reached through the proxy setting, here the test's page server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(FeedServer.port()));
        FeedServer.fetchers();
    }

    @After
    public void tearDown() throws Exception {
        StandInServer.start();
    }

    /**
     * Opens the page screen on a link and waits until its WebView has received either a URL or
     * inline data, whichever path the screen took.
     */
    private static ShadowWebView open(String link) {
        Bundle b = new Bundle();
        b.putString("title", "标题");
        b.putString("link", link);
        Intent intent = new Intent().putExtra("ItemListActivity", b);
        LoadUrlActivity page = Robolectric.buildActivity(LoadUrlActivity.class, intent).setup().get();
        ShadowWebView shown = shadowOf((WebView) page.findViewById(R.id.webview));
        until("the page", () -> shown.getLastLoadedUrl() != null || shown.getLastLoadDataWithBaseURL() != null);
        return shown;
    }

    @Test
    public void knownSitesShowTheirArticleBodyAndOtherPagesLoadWhole() throws Exception {
        // Pages are served in GBK; the nav div must be dropped and only the artibody div shown.
        FeedServer.put("/n/1.shtml", "<html><body><div id=\"nav\">导航</div>"
                + "<div id=\"artibody\"><p>新浪正文</p></div></body></html>", "GBK");
        ShadowWebView sina = open("http://news.sina.com.cn/n/1.shtml");
        assertTrue(sina.getLastLoadDataWithBaseURL().data.contains("新浪正文"));
        // FeedServer records the thread that fetched each path, and this one must differ from the
        // test thread.
        assertNotNull(FeedServer.fetchers().get("/n/1.shtml"));
        assertNotSame("the page is fetched off the main thread", Thread.currentThread(),
                FeedServer.fetchers().get("/n/1.shtml"));
        assertTrue(!sina.getLastLoadDataWithBaseURL().data.contains("导航"));
        // The base URL stays the article's own link, so relative links inside the cut-out body
        // resolve against it.
        assertEquals("http://news.sina.com.cn/n/1.shtml", sina.getLastLoadDataWithBaseURL().baseUrl);

        FeedServer.put("/cnr/2.html", "<html><body><table><tr>"
                + "<td class=\"link01 f14 l18\">央广正文</td></tr></table></body></html>", "GBK");
        assertTrue(open("http://www.cnr.cn/cnr/2.html").getLastLoadDataWithBaseURL().data.contains("央广正文"));

        // A page from a recognised site that lacks the expected body block falls back to loading
        // its link whole.
        FeedServer.put("/163/3.html", "<html><body><p>没有正文块</p></body></html>", "GBK");
        assertEquals("http://news.163.com/163/3.html", open("http://news.163.com/163/3.html").getLastLoadedUrl());
        // A host that is not recognised loads whole, with no extraction.
        assertEquals("http://blog.example/a", open("http://blog.example/a").getLastLoadedUrl());
    }

    @Test
    public void identifyUrlNamesTheSiteOfComCnAndNetHosts() {
        LoadUrlActivity page = new LoadUrlActivity();
        assertEquals("sina", page.identifyUrl("http://news.sina.com.cn/c/2010-09-07/1.shtml"));
        assertEquals("163", page.identifyUrl("http://news.163.com/10/0907/a.html"));
        assertEquals("cnr", page.identifyUrl("http://www.cnr.cn/allnews/201009/t1.html"));
        assertEquals("xinhuanet", page.identifyUrl("http://news.xinhuanet.com/world/a.htm"));
        assertEquals("yesky", page.identifyUrl("http://www.yesky.net/a.html"));
        // A host outside the known ones gives an empty string rather than null.
        assertEquals("", page.identifyUrl("http://blog.example/a"));
    }
}
