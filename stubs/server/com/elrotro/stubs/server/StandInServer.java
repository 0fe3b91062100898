// Stand-in for the app's servers: one HTTP server on 127.0.0.1 that the app reaches through the
// JVM proxy properties, whatever placeholder host the code names.
package com.elrotro.stubs.server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Start from code with {@code StandInServer s = StandInServer.start(0); s.getPort(); s.stop();}
 * or from the command line with {@code java com.elrotro.stubs.server.StandInServer [port]}.
 * Point the app at it with {@code -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>} (or
 * {@link #applyProxySettings()}). Requests arrive in absolute form and are routed by the action
 * file name (the last path segment), so every host and path prefix reaches the same action.
 * Optional system properties: {@code standin.state} (file keeping the state between runs),
 * {@code standin.data} (another data file), {@code standin.verbose} (log every request),
 * {@code standin.sessionSeconds} (a session ends that many seconds after its login, as on a server
 * with timed sessions; default: it ends only with the next login or {@link #expireSession}).
 */
public final class StandInServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer http;
    private final ExecutorService pool;
    private final StandInEndpoints endpoints;
    private final StandInData data;
    private final StandInState state;
    private final File stateFile;
    private final boolean verbose;
    /** action -> form fields (and the User-Agent header) of its last request, for tests */
    private final Map<String, Map<String, String>> lastRequests = new LinkedHashMap<String, Map<String, String>>();

    private StandInServer(HttpServer http, ExecutorService pool, StandInData data, StandInState state, File stateFile) {
        this.http = http;
        this.pool = pool;
        this.data = data;
        this.state = state;
        this.stateFile = stateFile;
        this.endpoints = new StandInEndpoints(data, state);
        this.verbose = Boolean.getBoolean("standin.verbose");
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and starts serving. */
    public static StandInServer start(int port) throws IOException {
        String statePath = System.getProperty("standin.state");
        File stateFile = statePath == null || statePath.length() == 0 ? null : new File(statePath);
        StandInData data = StandInData.load();
        StandInState state = StandInState.load(stateFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }
        });
        final StandInServer server = new StandInServer(http, pool, data, state, stateFile);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.serve(exchange);
            }
        });
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        synchronized (state) {
            state.save(stateFile);
        }
    }

    /** Sets the JVM's http proxy properties to this server, as the start configuration does. */
    public void applyProxySettings() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    // ---- test hooks ----

    /** The last verification code sent to phone (the SMS stand-in), or null. */
    public String lastCode(String phone) {
        synchronized (state) {
            return state.codes.get(phone);
        }
    }

    /** Copies of the study-log and coin records uploaded for uid; kind is "cls", "ch", "errs" or "cls_coin". */
    public List<Map<String, String>> uploads(String uid, String kind) {
        synchronized (state) {
            return copy(state.uploads(uid, kind));
        }
    }

    /** Copies of the class ("cls") or chapter ("ch") progress records stored for uid. */
    public List<Map<String, String>> progress(String uid, String kind) {
        synchronized (state) {
            Map<String, Map<String, Map<String, String>>> all = "ch".equals(kind) ? state.progressCh : state.progressCls;
            Map<String, Map<String, String>> records = all.get(uid);
            return copy(records == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(records.values()));
        }
    }

    /** Copies of the reported user actions (uid, actionId, time). */
    public List<Map<String, String>> actions() {
        synchronized (state) {
            return copy(state.actions);
        }
    }

    /** Copies of the reported shares (uid, orderId and extra fields). */
    public List<Map<String, String>> shares() {
        synchronized (state) {
            return copy(state.shares);
        }
    }

    /**
     * The form fields of the last request to an action (e.g. "userAction_login.do"), with its
     * User-Agent header under the key "User-Agent"; null if none came.
     */
    public Map<String, String> lastRequest(String action) {
        synchronized (state) {
            Map<String, String> fields = lastRequests.get(action);
            return fields == null ? null : new LinkedHashMap<String, String>(fields);
        }
    }

    /** Number of devices activated. */
    public int activationCount() {
        synchronized (state) {
            return state.activations.size();
        }
    }

    /** Coupon ids claimed by uid. */
    public List<String> claimedCoupons(String uid) {
        synchronized (state) {
            return new ArrayList<String>(state.listOf(state.coupons, uid));
        }
    }

    /** The live token of uid, or null. */
    public String tokenOf(String uid) {
        synchronized (state) {
            return state.tokenOf(uid);
        }
    }

    /** Ends uid's session, as a login elsewhere does: its token then gets result -1. */
    public void expireSession(String uid) {
        synchronized (state) {
            state.tokens.values().remove(uid);
            state.save(stateFile);
        }
    }

    /**
     * The payment provider's notice that an order was paid. Only a test whose billing stand-in
     * answered paid calls this; the server never marks an order paid by itself.
     */
    public boolean confirmPayment(String orderId) {
        synchronized (state) {
            boolean done = endpoints.confirmPayment(orderId);
            state.save(stateFile);
            return done;
        }
    }

    // ---- serving ----

    /** One parsed request: method, host, path, action file name, form fields and uploaded files. */
    static final class Request {
        String method;
        String host;
        String path;
        String action;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        final Map<String, String> fileNames = new LinkedHashMap<String, String>();

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request req = new Request();
            req.method = exchange.getRequestMethod();
            req.host = exchange.getRequestURI().getHost() != null ? exchange.getRequestURI().getHost()
                    : exchange.getRequestHeaders().getFirst("Host");
            req.path = exchange.getRequestURI().getPath() == null ? "/" : exchange.getRequestURI().getPath();
            req.action = req.path.substring(req.path.lastIndexOf('/') + 1);
            parseForm(exchange.getRequestURI().getRawQuery(), req.params);
            byte[] body = StandInData.readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, req);
            } else if (body.length > 0) {
                parseForm(new String(body, UTF8), req.params);
            }

            if (req.action.endsWith(".do")) {
                JSONObject reply;
                synchronized (state) {
                    Map<String, String> seen = new LinkedHashMap<String, String>(req.params);
                    seen.put("User-Agent", exchange.getRequestHeaders().getFirst("User-Agent"));
                    lastRequests.put(req.action, seen);
                    reply = endpoints.handle(req);
                    if (reply != null) {
                        state.save(stateFile);
                    }
                }
                if (reply == null) {
                    System.out.println("[StandInServer] unknown action " + req.method + " " + req.host + req.path);
                    JSONObject unknown = new JSONObject(true);
                    unknown.put("result", 0);
                    unknown.put("description", "未知接口：" + req.action);
                    send(exchange, 404, "application/json;charset=UTF-8", unknown.toJSONString().getBytes(UTF8));
                    return;
                }
                if (verbose) {
                    System.out.println("[StandInServer] " + req.method + " " + req.host + req.path + " " + req.params.keySet() + " -> " + reply.toJSONString());
                }
                send(exchange, 200, "application/json;charset=UTF-8", reply.toJSONString().getBytes(UTF8));
            } else {
                serveFile(exchange, req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain;charset=UTF-8", ("stand-in error: " + e).getBytes(UTF8));
        }
    }

    private void serveFile(HttpExchange exchange, Request req) throws IOException {
        String name = req.action;
        String lower = name.toLowerCase();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        byte[] bytes = null;
        String type = "application/octet-stream";
        synchronized (state) {
            if (lower.endsWith(".zip")) {
                JSONObject info = "common".equalsIgnoreCase(base) ? data.common() : data.lesson(base);
                if (info != null) {
                    bytes = StandInFiles.zip(base, info);
                    type = "application/zip";
                }
            } else if (lower.endsWith(".dex")) {
                if ("common".equalsIgnoreCase(base) || data.lesson(base) != null) {
                    bytes = StandInFiles.dex();
                }
            } else if (lower.endsWith(".mp4")) {
                if (data.video(base) != null || "startup".equalsIgnoreCase(base)) {
                    bytes = StandInFiles.mp4();
                    type = "video/mp4";
                }
            } else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                if (req.path.contains("/portraits/")) {
                    bytes = state.portraits.get(name);
                    type = lower.endsWith(".png") ? "image/png" : "image/jpeg";
                } else {
                    int[] size = StandInFiles.imageSize(req.path);
                    bytes = StandInFiles.png(req.path, size[0], size[1]);
                    type = "image/png";
                }
            } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
                bytes = StandInFiles.html(req.path, data);
                type = "text/html;charset=UTF-8";
            }
        }
        if (verbose) {
            System.out.println("[StandInServer] " + req.method + " " + req.host + req.path + " -> " + (bytes == null ? "404" : bytes.length + " bytes"));
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain;charset=UTF-8", ("not found: " + req.path).getBytes(UTF8));
        } else {
            send(exchange, 200, type, "HEAD".equals(req.method) ? new byte[0] : bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
            exchange.close();
        }
    }

    /** Fills a=1&b=2 pairs; a name given twice keeps its last value (callers' fields come last). */
    static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static void parseMultipart(byte[] body, String contentType, Request req) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                boundary = part.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(UTF8);
        byte[] next = ("\r\n--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, UTF8);
            int contentStart = headersEnd + 4;
            int end = indexOf(body, next, contentStart);
            if (end < 0) break;
            byte[] content = new byte[end - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, content);
                    req.fileNames.put(name, fileName);
                } else {
                    req.params.put(name, new String(content, UTF8));
                }
            }
            pos = end + 2;
        }
    }

    private static String headerValue(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) {
                    String v = part.substring(key.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> records) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : records) {
            out.add(new LinkedHashMap<String, String>(r));
        }
        return out;
    }

    /** Command line: {@code java com.elrotro.stubs.server.StandInServer [port]}; runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final StandInServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("[StandInServer] listening on 127.0.0.1:" + server.getPort()
                + " (use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
        Thread.currentThread().join();
    }
}
