/*
 * Stand-in, not the real thing: the SOAP passport server that the account screens sign in and
 * register against (SoapAsyncTask.REQUEST_URL). It keeps registered users in memory:
 * gfan_user_register answers the new user's id ("-3" when the name is taken), gfan_user_login
 * the array [userid, username] ("-1" for an unknown user, "-2" for a wrong password); any other
 * method or an unreadable request gets a SOAP Fault.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class PassportStandIn {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** User name to {id, password}. */
    private static final Map<String, String[]> sUsers = new HashMap<String, String[]>();

    private static final List<Map<String, String>> sReceived = new ArrayList<Map<String, String>>();

    private static int sLastId;

    private PassportStandIn() {
    }

    static void register(HttpServer s) {
        s.createContext("/user_api/xml.php", PassportStandIn::handle);
    }

    /** The calls received so far, each as its method name under "method" and its parameters. */
    public static synchronized List<Map<String, String>> received() {
        return new ArrayList<Map<String, String>>(sReceived);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Element method;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(StandInServer.readBody(exchange)))
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            method = firstElement(body == null ? null : body.getFirstChild());
        } catch (ParserConfigurationException | SAXException e) {
            method = null;
        }
        if (method == null) {
            fault(exchange, "SOAP-ENV:Client", "Bad Request");
            return;
        }
        Map<String, String> call = new LinkedHashMap<String, String>();
        call.put("method", method.getLocalName());
        for (Element e = firstElement(method.getFirstChild()); e != null;
                e = firstElement(e.getNextSibling())) {
            call.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
        }

        String result;
        synchronized (PassportStandIn.class) {
            sReceived.add(call);
            if ("gfan_user_register".equals(call.get("method"))) {
                result = "<return xsi:type=\"xsd:string\">" + escape(register(call)) + "</return>";
            } else if ("gfan_user_login".equals(call.get("method"))) {
                String[] items = login(call);
                StringBuilder array = new StringBuilder("<return xsi:type=\"SOAP-ENC:Array\" "
                        + "SOAP-ENC:arrayType=\"xsd:string[" + items.length + "]\">");
                for (String item : items) {
                    array.append("<item xsi:type=\"xsd:string\">").append(escape(item)).append("</item>");
                }
                result = array.append("</return>").toString();
            } else {
                result = null;
            }
        }
        if (result == null) {
            fault(exchange, "SOAP-ENV:Client", "Procedure '" + call.get("method") + "' not present");
            return;
        }
        String name = call.get("method") + "Response";
        StandInServer.respond(exchange, 200, "text/xml; charset=utf-8", envelope(
                "<ns1:" + name + " xmlns:ns1=\"" + escape(method.getNamespaceURI()) + "\">"
                        + result + "</ns1:" + name + ">"));
    }

    private static String register(Map<String, String> call) {
        String username = call.get("username");
        if (sUsers.containsKey(username)) {
            return "-3";
        }
        String id = String.valueOf(++sLastId);
        sUsers.put(username, new String[] {id, call.get("password")});
        return id;
    }

    private static String[] login(Map<String, String> call) {
        String username = call.get("username");
        String[] user = sUsers.get(username);
        if (user == null) {
            return new String[] {"-1", username};
        }
        if (!user[1].equals(call.get("password"))) {
            return new String[] {"-2", username};
        }
        return new String[] {user[0], username};
    }

    private static void fault(HttpExchange exchange, String code, String text) throws IOException {
        StandInServer.respond(exchange, 500, "text/xml; charset=utf-8", envelope("<SOAP-ENV:Fault>"
                + "<faultcode>" + code + "</faultcode><faultstring>" + escape(text)
                + "</faultstring></SOAP-ENV:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV + "\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
