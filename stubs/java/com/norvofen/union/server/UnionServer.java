/*
 * Working replacement of the union server (http://netuser.sdk.example/), which cannot be had here.
 * The adapters' URLs stay as written: the JVM's proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>) send them here, and requests are answered by path.
 * Start: java ... com.norvofen.union.server.UnionServer <port>
 */
package com.norvofen.union.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionServer implements HttpHandler {

    private final HttpServer mServer;
    private final Map<String, String> mUids = new HashMap<String, String>(); // platform user -> union uid
    private final Map<String, String> mOrders = new HashMap<String, String>(); // order id -> union uid
    private final Set<String> mPaidOrders = new HashSet<String>();
    private int mNextUid = 10001;
    private int mNextOrder = 1;

    private UnionServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
    }

    public static UnionServer start(int port) throws IOException {
        UnionServer server = new UnionServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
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
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            data.write(buf, 0, n);
        }
        String body = data.toString("UTF-8");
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
