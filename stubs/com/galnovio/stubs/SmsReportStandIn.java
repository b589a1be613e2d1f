/*
 * Stand-in, not the real thing: the SMS report server (SmsSend's smsReportURL,
 * http://api.example/pay/dxzf/servlet/PayForwardTellLogDB). It takes NetClient's POSTed form
 * fields (report, companyId, type), records each report in memory and answers 200.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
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
            Map<String, String> fields = StandInServer.readForm(exchange);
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
