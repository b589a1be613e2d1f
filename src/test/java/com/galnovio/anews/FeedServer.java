package com.galnovio.anews;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the feed and article pages that a test writes, on a loopback port. */
final class FeedServer {

    private static final Map<String, byte[]> PAGES = new ConcurrentHashMap<>();
    private static HttpServer sServer;

    private FeedServer() {
    }

    static synchronized int port() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", exchange -> {
                byte[] page = PAGES.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (page != null) {
                        out.write(page);
                    }
                }
            });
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
