// Stand-in for the merchant's order server (/paystudio), which can't be had here: a small working
// replacement on JDK's com.sun.net.httpserver, orders kept in memory, each answer one line of JSON.
// Order states: 1 unpaid, 2 paid (not yet delivered), 3 delivered.
// Start it alone with the port as its argument; the plug-in finds it through the system property ipay.server.
package paystudio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderServer {

    public static class Order {
        public final long orderID;
        public final String productID;
        public final String userID;
        public final String money;
        public final int channelID;
        public final int appID;
        public volatile int state = 1;

        Order(long orderID, JSONObject request) {
            this.orderID = orderID;
            this.productID = request.optString("productID");
            this.userID = request.optString("userID");
            this.money = request.optString("money");
            this.channelID = request.optInt("channelD");
            this.appID = request.optInt("appID");
        }
    }

    /** The orders by ID, in the order they were made. */
    public final Map<Long, Order> orders = Collections.synchronizedMap(new LinkedHashMap<Long, Order>());
    /** The path of each request, as it came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private long lastOrderID;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("order server stand-in on http://127.0.0.1:" + port);
    }

    public static OrderServer start(int port) throws IOException {
        return new OrderServer(port);
    }

    private OrderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        requests.add(path);
        String body = read(exchange.getRequestBody());
        JSONObject answer;
        try {
            switch (path) {
                case "/paystudio/pay/getOrderIDByTime":
                    answer = newOrder(new JSONObject(body));
                    break;
                case "/paystudio/pay/xianzai/payCallback/2":
                    answer = paid(form(body).get("mhtOrderNo"));
                    break;
                case "//paystudio/order/orderVerify2":
                    answer = verify(new JSONObject(body));
                    break;
                case "/paystudio/order/getAllOrderID":
                    answer = allOrders(new JSONObject(body));
                    break;
                case "/paystudio/order/completeVerify":
                    answer = delivered(new JSONObject(body).getJSONArray("orders"));
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (JSONException | NumberFormatException e) {
            answer = null;
        }
        String line = answer != null ? answer.toString() : "{\"resultCode\":400,\"massege\":\"请求格式错误\"}";
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject newOrder(JSONObject request) throws JSONException {
        double money;
        try {
            money = Double.parseDouble(request.optString("money"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (request.optString("productID").isEmpty() || !(money > 0)) {
            return new JSONObject().put("state", 0);
        }
        long orderID;
        synchronized (this) {
            orderID = lastOrderID = Math.max(System.currentTimeMillis(), lastOrderID + 1);
        }
        orders.put(orderID, new Order(orderID, request));
        return new JSONObject().put("state", 1).put("data", new JSONObject().put("orderID", orderID));
    }

    private JSONObject paid(String orderNo) throws JSONException {
        Order order = orderNo == null ? null : orders.get(Long.parseLong(orderNo));
        if (order == null) {
            return result(404, "订单不存在");
        }
        if (order.state == 1) {
            order.state = 2;
        }
        return result(200, "已支付");
    }

    private JSONObject verify(JSONObject request) throws JSONException {
        Order order = orders.get(request.optLong("orderID"));
        if (order == null || !order.userID.equals(request.optString("userID"))) {
            return result(404, "订单不存在");
        }
        if (order.state == 1) {
            return result(402, "订单未支付");
        }
        if (order.state == 3) {
            return result(409, "订单已发货");
        }
        return result(200, "支付成功").put("orderID", order.orderID).put("productID", order.productID);
    }

    private JSONObject allOrders(JSONObject request) throws JSONException {
        String userID = request.optString("userID");
        JSONArray data = new JSONArray();
        synchronized (orders) {
            for (Order order : orders.values()) {
                if (order.userID.equals(userID)) {
                    data.put(new JSONObject().put("orderID", order.orderID)
                            .put("productID", order.productID).put("state", order.state));
                }
            }
        }
        return result(200, "ok").put("size", data.length()).put("data", data);
    }

    private JSONObject delivered(JSONArray list) throws JSONException {
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            Order order = orders.get(list.getJSONObject(i).getLong("orderID"));
            if (order != null && order.state == 2) {
                order.state = 3;
                count++;
            }
        }
        return result(200, "已发货 " + count);
    }

    private static JSONObject result(int resultCode, String massege) throws JSONException {
        return new JSONObject().put("resultCode", resultCode).put("massege", massege);
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
