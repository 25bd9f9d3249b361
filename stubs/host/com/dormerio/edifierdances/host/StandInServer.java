/*
 * Answers the app's HTTPS calls in tests. get() returns the one shared instance, and start() must
 * run before any request: it either binds the listener and keeps it in the JVM's system
 * properties, or finds the kept one and swaps its root context to this instance's dispatch.
 * dispatch drops any port from the Host header and looks the host up in the map the constructor
 * fills. It answers 404 for an unknown host or a part that returns false, and 500 with the
 * exception text on any exception, and it always closes the exchange. The static send, sendJson,
 * file, query and form helpers build the parts' responses and parse their input, and stop()
 * removes and halts the kept listener.
 */
package com.dormerio.edifierdances.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's servers: one HTTPS server on 127.0.0.1:443 for every host the app names.
 * Surefire's argLine maps those hosts to 127.0.0.1 (stubs/host-data/tls/hosts) and trusts the
 * server's self-signed certificate (tls/trust.p12), so the app's own URLs reach it unchanged.
 * Requests are handed on by their Host header; what no host part knows answers 404. Each request is
 * logged in one line.
 */
public final class StandInServer {

    /** One host's part: answers a request it knows and returns true, or returns false (404). */
    interface Host {
        boolean serve(HttpExchange ex) throws IOException;
    }

    static final Path DATA = Paths.get("stubs", "host-data");
    /**
     * Robolectric loads these classes once per sandbox, so the bound server is kept where every
     * sandbox of the JVM finds it; a later start() hands its requests to the caller's instance.
     */
    private static final String BOUND = "stand-in.server";
    private static final StandInServer INSTANCE = new StandInServer();

    public final Catalogue catalogue = new Catalogue(DATA);
    public final Accounts accounts = new Accounts();
    private final Map<String, Host> hosts = new HashMap<>();

    private StandInServer() {
        hosts.put("admin-app.vendor.example", catalogue);
        hosts.put("media.example", ex -> file(ex, DATA.resolve("media"), ex.getRequestURI().getPath()));
        hosts.put("avatar.example", ex -> file(ex, DATA.resolve("files"), "avatar.png"));
        hosts.put("m.vendor.example", accounts);
        hosts.put("api.weixin.qq.com", accounts);
    }

    public static StandInServer get() {
        return INSTANCE;
    }

    /** Binds 127.0.0.1:443 unless this JVM already has; from now on this instance answers. */
    public synchronized StandInServer start() {
        try {
            HttpsServer server = (HttpsServer) System.getProperties().get(BOUND);
            if (server == null) {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls()));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                System.getProperties().put(BOUND, server);
            } else {
                server.removeContext("/");
            }
            server.createContext("/", this::dispatch);
            return this;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    public synchronized void stop() {
        HttpsServer server = (HttpsServer) System.getProperties().remove(BOUND);
        if (server != null) server.stop(0);
    }

    private static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DATA.resolve("tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void dispatch(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        System.out.println("stand-in: " + ex.getRequestMethod() + " " + host + " " + ex.getRequestURI().getPath());
        try {
            Host part = hosts.get(host);
            if (part == null || !part.serve(ex)) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves dir/name if it is a file there; false (404) otherwise. */
    static boolean file(HttpExchange ex, Path dir, String name) throws IOException {
        Path f = dir.resolve(name.replaceFirst("^/+", "")).normalize();
        if (!f.startsWith(dir) || !Files.isRegularFile(f)) return false;
        String n = f.getFileName().toString();
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif"
                : n.endsWith(".wav") ? "audio/wav" : n.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f));
        return true;
    }

    /** The query parameters, URL-decoded (UTF-8). */
    static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    /** The fields of a POSTed form: application/x-www-form-urlencoded or multipart/form-data. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        String body = buf.toString(StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) return decode(body);
        Map<String, String> fields = new LinkedHashMap<>();
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : body.split(Pattern.quote(boundary))) {
            int blank = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (blank < 0 || !name.find() || name.start() > blank) continue;
            fields.put(name.group(1), part.substring(blank + 4).replaceFirst("\r\n$", ""));
        }
        return fields;
    }

    private static Map<String, String> decode(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
