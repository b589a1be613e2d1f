/*
 * Stand-in, not the real thing: the card host (".../getCardConfig") and the pay (billing) host
 * (".../pay/szf/...") the recharge SDK calls. The card host answers the card types listed in
 * stubs/com/galnovio/stubs/cards.txt. The pay host decrypts each charge request, keeps it as an
 * order in memory and answers its order id; an order stays unpaid (700) unless a test sets its
 * status through setStatus. Nothing is charged.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class ChargeStandIn {

    /** The card types file, relative to the project directory (the working directory of runs and tests). */
    static final String CARDS_FILE = "stubs/com/galnovio/stubs/cards.txt";
    /** The session key ChargeClient encrypts a charge request under (AES/ECB/PKCS5Padding). */
    private static final byte[] SESSION_KEY = "KEY-PLACEHOLDER-".getBytes(StandardCharsets.US_ASCII);
    /** The status of an order that has not been paid. */
    public static final int UNPAID = 700;

    /** One decrypted charge request and the order it became. */
    public static final class Charge {
        public String orderId;
        public String user;
        public String password;
        public String type;
        public String payType;
        public String cardAccount;
        public String cardPassword;
        public int credit;
        public int status = UNPAID;
        public long time;
    }

    private static final Map<String, Charge> sOrders = new LinkedHashMap<>();
    private static Charge sLastCharge;

    private ChargeStandIn() {
    }

    static void register(HttpServer s) {
        s.createContext("/getCardConfig", exchange -> {
            StandInServer.readBody(exchange);
            StandInServer.respond(exchange, 200, "text/xml; charset=UTF-8", cardConfig());
        });
        s.createContext("/pay/szf/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/rechargeRequest")) {
                recharge(exchange);
            } else if (path.endsWith("/queryServlet")) {
                query(exchange);
            } else if (path.endsWith("/queryListServlet")) {
                queryList(exchange);
            } else {
                StandInServer.respond(exchange, 404, "text/plain", "");
            }
        });
    }

    private static String cardConfig() throws IOException {
        StringBuilder xml = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(CARDS_FILE), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (xml.length() == 0) {
                xml.append("<result remote_version=\"").append(line.trim()).append("\">");
                continue;
            }
            String[] f = line.split("\\|");
            xml.append("<card name=\"").append(escape(f[0])).append("\" pay_type=\"").append(escape(f[1]))
                    .append("\" account_len=\"").append(f[2]).append("\" password_len=\"").append(f[3])
                    .append("\" credit=\"").append(f[4]).append("\"/>");
        }
        return xml.append("</result>").toString();
    }

    private static void recharge(HttpExchange exchange) throws IOException {
        Element request;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SESSION_KEY, "AES"));
            request = parse(cipher.doFinal(StandInServer.readBody(exchange)));
        } catch (Exception e) {
            StandInServer.respond(exchange, 400, "text/plain", "");
            return;
        }
        Charge charge = new Charge();
        charge.user = text(request, "user_id");
        charge.password = text(request, "password");
        charge.type = text(request, "type");
        charge.payType = text(request, "pay_type");
        charge.cardAccount = text(request, "card_account");
        charge.cardPassword = text(request, "card_password");
        charge.credit = Integer.parseInt(text(request, "card_credit"));
        charge.time = System.currentTimeMillis();
        synchronized (sOrders) {
            charge.orderId = String.format("SZF%08d", sOrders.size() + 1);
            sOrders.put(charge.orderId, charge);
            sLastCharge = charge;
        }
        StandInServer.respond(exchange, 200, "text/xml; charset=UTF-8",
                "<result><pay_result order_id=\"" + charge.orderId + "\"/></result>");
    }

    private static void query(HttpExchange exchange) throws IOException {
        Charge charge;
        try {
            String orderId = text(parse(StandInServer.readBody(exchange)), "order_id");
            synchronized (sOrders) {
                charge = sOrders.get(orderId);
            }
        } catch (Exception e) {
            charge = null;
        }
        if (charge == null) {
            StandInServer.respond(exchange, 404, "text/plain", "");
            return;
        }
        StandInServer.respond(exchange, 200, "text/xml; charset=UTF-8",
                "<result><pay_result status=\"" + charge.status + "\"/></result>");
    }

    private static void queryList(HttpExchange exchange) throws IOException {
        String user;
        try {
            user = text(parse(StandInServer.readBody(exchange)), "user_id");
        } catch (Exception e) {
            StandInServer.respond(exchange, 400, "text/plain", "");
            return;
        }
        StringBuilder xml = new StringBuilder("<result>");
        synchronized (sOrders) {
            for (Charge c : sOrders.values()) {
                if (c.user.equals(user)) {
                    xml.append("<pay_result order_id=\"").append(c.orderId)
                            .append("\" pay_type=\"").append(escape(c.payType))
                            .append("\" card_credit=\"").append(c.credit)
                            .append("\" status=\"").append(c.status)
                            .append("\" time=\"").append(c.time).append("\"/>");
                }
            }
        }
        StandInServer.respond(exchange, 200, "text/xml; charset=UTF-8", xml.append("</result>").toString());
    }

    private static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static String text(Element request, String tag) {
        return request.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** Sets the status the pay host answers for an order (200 paid, 203 card or password wrong, 107 no balance). */
    public static void setStatus(String orderId, int status) {
        synchronized (sOrders) {
            sOrders.get(orderId).status = status;
        }
    }

    /** The last charge request received, decrypted, or null. */
    public static Charge lastCharge() {
        synchronized (sOrders) {
            return sLastCharge;
        }
    }
}
