// Stand-in for the SDK's server (login check, order creation, second deduction) and Tencent's tlog
// collector: not their code; a small HTTP server on 127.0.0.1 that tests and the example start at
// the config's server_url, and that the tlog URL reaches through the JVM's http.proxyHost setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {

    /** Game coins for one unit of money. */
    public static final int RATE = 10;

    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, String> uids = new HashMap<>();
    private final Map<String, Integer> orderCosts = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private int balance;
    /** Each tlog body and its sign query, as received. */
    public final List<String> tlogBodies = Collections.synchronizedList(new ArrayList<>());
    public final List<String> tlogQueries = Collections.synchronizedList(new ArrayList<>());
    /** Each request's path and form params, as received. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    /** Starts on 127.0.0.1 at port (0: any free one). */
    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts where the config's server_url points. */
    public static SdkServer atConfiguredUrl(String serverUrl) throws IOException {
        return new SdkServer(URI.create(serverUrl).getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The player's game coin balance; 0 until a test sets it. */
    public synchronized void setBalance(int coins) {
        balance = coins;
    }

    public synchronized int getBalance() {
        return balance;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        paths.add(path);
        JSONObject answer;
        try {
            answer = answer(exchange, path, body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(HttpExchange exchange, String path, String body) throws JSONException {
        JSONObject answer;
        if (path.equals("/game/log")) {
            tlogBodies.add(body);
            tlogQueries.add(exchange.getRequestURI().getQuery());
            answer = new JSONObject().put("ret", 0);
        } else {
            Map<String, String> params = parseForm(body);
            requests.add(params);
            switch (path) {
                case "/login":
                    answer = login(params);
                    break;
                case "/order":
                    answer = order(params);
                    break;
                case "/deduct":
                    answer = deduct(params);
                    break;
                default:
                    answer = fail(404, "no such path");
            }
        }
        return answer;
    }

    private JSONObject login(Map<String, String> params) throws JSONException {
        String openid = params.get("openid");
        if (isEmpty(openid) || isEmpty(params.get("access_token"))) {
            return fail(400, "openid or access_token missing");
        }
        String uid = uids.computeIfAbsent(openid, k -> String.valueOf(100000 + nextId.getAndIncrement()));
        JSONObject data = new JSONObject()
                .put("uid", uid)
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("ltype", parseInt(params.get("mtype"), -1));
        return ok(data);
    }

    private JSONObject order(Map<String, String> params) throws JSONException {
        String money = params.get("money");
        int cost;
        try {
            cost = (int) (Double.parseDouble(money) * RATE);
        } catch (RuntimeException e) {
            return fail(400, "money missing or not a number");
        }
        String orderNo = "M" + System.currentTimeMillis() + nextId.getAndIncrement();
        orderCosts.put(orderNo, cost);
        JSONObject cchData = new JSONObject()
                .put("balance", balance)
                .put("rate", RATE)
                .put("ts", String.valueOf(System.currentTimeMillis() / 1000))
                .put("cost_game_coins", cost)
                .put("app_subject", params.getOrDefault("productName", ""))
                .put("zoneid", params.getOrDefault("serverId", "1"))
                .put("vpay_token", UUID.randomUUID().toString())
                .put("pay_url", baseUrl + "/deduct");
        return ok(new JSONObject().put("order_no_m", orderNo).put("money", money).put("order_cch_data", cchData.toString()));
    }

    private JSONObject deduct(Map<String, String> params) throws JSONException {
        Integer cost = orderCosts.get(params.get("r_order_no"));
        if (cost == null) {
            return fail(404, "no such order");
        }
        if (balance < cost) {
            return fail(402, "balance " + balance + " below cost " + cost);
        }
        balance -= cost;
        orderCosts.remove(params.get("r_order_no"));
        return ok(new JSONObject().put("balance", balance));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "ok").put("data", data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
