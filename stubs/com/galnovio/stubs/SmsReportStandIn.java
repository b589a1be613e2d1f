/*
 * Stand-in, not the real thing: the SMS report server (SmsSend's smsReportURL,
 * http://api.example/pay/dxzf/servlet/PayForwardTellLogDB). It takes NetClient's POSTed form
 * fields (report, companyId, type), records each report in memory and answers 200.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmsReportStandIn {

    /** One SMS billing report as the server received it. */
    public static final class Report {
        public final String report;
        public final String companyId;

        Report(String report, String companyId) {
            this.report = report;
            this.companyId = companyId;
        }
    }

    private static final List<Report> sReports = new ArrayList<>();

    private SmsReportStandIn() {
    }

    static void register(HttpServer s) {
        s.createContext("/pay/dxzf/", exchange -> {
            String body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
            Map<String, String> fields = new HashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            if (!"POST".equals(exchange.getRequestMethod()) || !fields.containsKey("report")) {
                StandInServer.respond(exchange, 400, "text/plain", "no report");
                return;
            }
            synchronized (sReports) {
                sReports.add(new Report(fields.get("report"), fields.get("companyId")));
            }
            StandInServer.respond(exchange, 200, "text/plain", "");
        });
    }

    /** The reports received so far, oldest first. */
    public static List<Report> reports() {
        synchronized (sReports) {
            return new ArrayList<>(sReports);
        }
    }
}
