/*
 * Working replacement of the union server (https://netuser.sdk.example/), which cannot be had here.
 * The adapters' URLs stay as written: the JVM's proxy settings (https.proxyHost=127.0.0.1,
 * https.proxyPort=<port>) tunnel them here with CONNECT, TLS ends with the key of the key store that
 * javax.net.ssl.keyStore names (the build makes one for netuser.sdk.example), and requests are
 * answered by path.
 * Start: java -Djavax.net.ssl.keyStore=... ... com.norvofen.union.server.UnionServer <port>
 */
package com.norvofen.union.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionServer implements HttpHandler {

    private final HttpsServer mServer;
    private final ServerSocket mProxy; // where the adapters' CONNECT requests come in
    private final Map<String, String> mUids = new HashMap<String, String>(); // platform user -> union uid
    private final Map<String, String> mOrders = new HashMap<String, String>(); // order id -> union uid
    private final Set<String> mPaidOrders = new HashSet<String>();
    private int mNextUid = 10001;
    private int mNextOrder = 1;

    private UnionServer(int port) throws IOException {
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        mServer.createContext("/", this);
        mProxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static UnionServer start(int port) throws IOException {
        final UnionServer server = new UnionServer(port);
        server.mServer.start();
        startDaemon(new Runnable() {
            @Override
            public void run() {
                server.acceptTunnels();
            }
        });
        return server;
    }

    public int getPort() {
        return mProxy.getLocalPort();
    }

    public void stop() {
        close(mProxy);
        mServer.stop(0);
    }

    private void acceptTunnels() {
        while (!mProxy.isClosed()) {
            try {
                final Socket client = mProxy.accept();
                startDaemon(new Runnable() {
                    @Override
                    public void run() {
                        tunnel(client);
                    }
                });
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    // "CONNECT host:443": from then on the bytes go both ways between the adapter and the TLS server
    private void tunnel(Socket client) {
        try {
            String head = readHead(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                close(client);
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            startDaemon(pipe(server, client));
            pipe(client, server).run();
        } catch (IOException e) {
            close(client);
        }
    }

    // Copies from one socket to the other until either closes, then closes both
    private static Runnable pipe(final Socket from, final Socket to) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (IOException e) {
                    // the other side closed
                } finally {
                    close(from);
                    close(to);
                }
            }
        };
    }

    // The request line and headers, up to the blank line
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) {
            head.append((char) c);
        }
        return head.toString();
    }

    private static void startDaemon(Runnable task) {
        Thread thread = new Thread(task, "union-server-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange);
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            if ("/user/platlogin".equals(path)) {
                answer = platLogin(form).toString();
            } else if ("/order/allplat".equals(path)) {
                answer = order(form).toString();
            } else if ("/charge_demo/notify".equals(path)) {
                answer = notifyDemo(form);
            } else {
                answer = null;
            }
        } catch (JSONException e) {
            answer = "{\"status\":0}"; // plat_data that is no JSON
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // Demo: plat_data user_name (admin0~admin9); Downjoy: plat_data token, umid, appid
    private JSONObject platLogin(Map<String, String> form) throws JSONException {
        JSONObject platData = new JSONObject(value(form, "plat_data", "{}"));
        String platformUid = null;
        if (platData.has("user_name")) {
            String userName = platData.optString("user_name");
            if (userName.matches("admin[0-9]")) {
                platformUid = userName;
            }
        } else if (!platData.optString("token").isEmpty() && !platData.optString("appid").isEmpty()) {
            platformUid = platData.optString("umid");
        }
        JSONObject answer = new JSONObject();
        if (platformUid == null || platformUid.isEmpty()) {
            return answer.put("status", 0).put("msg", "登录失败");
        }
        String uid = mUids.get(platformUid);
        if (uid == null) {
            uid = String.valueOf(mNextUid++);
            mUids.put(platformUid, uid);
        }
        return answer.put("status", 1)
                .put("content", new JSONObject().put("uid", uid))
                .put("platform_data", new JSONObject().put("platform_uid", platformUid));
    }

    private JSONObject order(Map<String, String> form) throws JSONException {
        String uid = value(form, "userid", "");
        String orderId = "";
        if (mUids.containsValue(uid)) {
            orderId = "LT" + System.currentTimeMillis() + (mNextOrder++);
            mOrders.put(orderId, uid);
        }
        return new JSONObject().put("orderId", orderId);
    }

    // success once for an order of lt_userid's with money above 0
    private String notifyDemo(Map<String, String> form) {
        String orderId = value(form, "lt_orderid", "");
        int money;
        try {
            money = Integer.parseInt(value(form, "money", ""));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (money > 0 && value(form, "lt_userid", "").equals(mOrders.get(orderId)) && mPaidOrders.add(orderId)) {
            return "success";
        }
        return "fail";
    }

    private static String value(Map<String, String> form, String key, String def) {
        String value = form.get(key);
        return value == null ? def : value;
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        UnionServer server = start(Integer.parseInt(args[0]));
        System.out.println("union server on 127.0.0.1:" + server.getPort());
    }
}
