/*
 * Stand-in, not the real thing: the statistics server the SDK posts its records to
 * (".../statistics/..."). It decodes each form post, keeps its fields in memory and answers 200.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class StatisticsStandIn {

    private static final List<Map<String, String>> sPosts = new ArrayList<>();

    private StatisticsStandIn() {
    }

    static void register(HttpServer s) {
        s.createContext("/statistics/", exchange -> {
            Map<String, String> fields = StandInServer.readForm(exchange);
            synchronized (sPosts) {
                sPosts.add(fields);
            }
            StandInServer.respond(exchange, 200, "text/plain", "ok");
        });
    }

    /** The decoded fields of each post received so far, oldest first. */
    public static List<Map<String, String>> posts() {
        synchronized (sPosts) {
            return new ArrayList<>(sPosts);
        }
    }
}
