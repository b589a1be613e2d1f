package com.galnovio.anews;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Serves the feed and article pages that a test writes, on a loopback port. */
final class FeedServer {

    private static final Map<String, byte[]> PAGES = new ConcurrentHashMap<>();
    private static final Map<String, CountDownLatch> HELD = new ConcurrentHashMap<>();
    private static Map<String, Thread> sFetchers;
    private static HttpServer sServer;

    private FeedServer() {
    }

    static synchronized int port() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", exchange -> {
                CountDownLatch held = HELD.remove(exchange.getRequestURI().getPath());
                try {
                    if (held != null) {
                        held.await(15, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] page = PAGES.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (page != null) {
                        out.write(page);
                    }
                }
            });
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
        }
        return sServer.getAddress().getPort();
    }

    /** Serves body at path and returns its loopback URL. */
    static String put(String path, String body, String charset) throws IOException {
        return put(path, body.getBytes(Charset.forName(charset)));
    }

    static String put(String path, byte[] body) throws IOException {
        PAGES.put(path, body);
        return "http://127.0.0.1:" + port() + path;
    }

    /** The next request for path is answered only once the returned latch is counted down. */
    static CountDownLatch hold(String path) {
        CountDownLatch latch = new CountDownLatch(1);
        HELD.put(path, latch);
        return latch;
    }

    /**
     * From the first call on, records for each URL path the thread that last opened a connection
     * to it (every java.net connection asks the platform's proxy selector first).
     */
    static synchronized Map<String, Thread> fetchers() {
        if (sFetchers == null) {
            sFetchers = new ConcurrentHashMap<>();
            ProxySelector platform = ProxySelector.getDefault();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    sFetchers.put(uri.getPath(), Thread.currentThread());
                    return platform.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                    platform.connectFailed(uri, address, e);
                }
            });
        }
        return sFetchers;
    }

    /** An RSS document; each item is {title, pubDate, link} and gets a description. */
    static String rss(String[]... items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel>");
        for (String[] item : items) {
            xml.append("<item><title>").append(item[0]).append("</title><description><![CDATA[<p>")
                    .append(item[0]).append(" 正文</p>]]></description><pubDate>").append(item[1])
                    .append("</pubDate><link>").append(item[2]).append("</link></item>");
        }
        return xml.append("</channel></rss>").toString();
    }
}
