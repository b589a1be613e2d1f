/*
 * Stand-in, not the real thing: one loopback HTTP server for the outside servers the SDK calls
 * (card host, pay host, SMS report server, statistics server) and one loopback HTTPS server for
 * the SOAP passport. The code's fixed .example URLs stay as they are; start() sets the platform's
 * proxy setting (http.proxyHost/http.proxyPort) to the HTTP server, which answers each request by
 * its path, and https.proxyHost/https.proxyPort to a CONNECT tunnel to the HTTPS server. The TLS
 * key is a self-signed certificate for passport.example made at start by the JDK's keytool, and
 * https connections are made to trust it.
 */
package com.galnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {

    private static final char[] PASS = "standin".toCharArray();

    private static HttpServer sServer;

    private static SSLContext sTls;

    private static int sTunnelPort;

    private StandInServer() {
    }

    /** Starts the stand-ins once on free loopback ports and points the proxy settings at them. */
    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sTls = newTls();
            HttpsURLConnection.setDefaultSSLSocketFactory(sTls.getSocketFactory());
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sTls));
            PassportStandIn.register(https);
            https.start();
            sTunnelPort = tunnelTo(https.getAddress().getPort());
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            ChargeStandIn.register(sServer);
            SmsReportStandIn.register(sServer);
            StatisticsStandIn.register(sServer);
            sServer.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(sTunnelPort));
    }

    /** The HTTPS stand-in's TLS context (its key, and trust in its certificate), once started. */
    public static synchronized SSLContext tls() {
        return sTls;
    }

    private static SSLContext newTls() throws IOException {
        File store = new File(Files.createTempDirectory("standin").toFile(), "key.p12");
        store.getParentFile().deleteOnExit();
        store.deleteOnExit();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "passport", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=passport.example", "-ext", "SAN=dns:passport.example", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASS))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASS);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Robolectric puts Conscrypt first among the security providers. The JDK's TLS reads
            // its curve parameters once, on first use, and fails for good if Conscrypt answers;
            // so its first use here runs without Conscrypt.
            Provider conscrypt = Security.getProvider("Conscrypt");
            if (conscrypt != null) {
                Security.removeProvider(conscrypt.getName());
            }
            try {
                tls.createSSLEngine();
            } finally {
                if (conscrypt != null) {
                    Security.insertProviderAt(conscrypt, 1);
                }
            }
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Starts a loopback proxy that answers each CONNECT and tunnels its bytes to the given
     * loopback port; gives the proxy's port.
     */
    public static int tunnelTo(int port) throws IOException {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> {
                    try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
                        InputStream in = c.getInputStream();
                        for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b) {
                            if ((b = in.read()) < 0) {
                                return;
                            }
                        }
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                        daemon(() -> pipe(server, c));
                        pipe(c, server);
                    }
                });
            }
        });
        return proxy.getLocalPort();
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the connection closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Copies from one socket to the other until either closes, then closes both. */
    private static void pipe(Socket from, Socket to) throws IOException {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        }
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The request's form body (key=value&...), decoded. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(readBody(exchange), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void respond(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
