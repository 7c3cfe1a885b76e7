// Stand-in for the VK API server (api.vk.com), which these machines cannot reach: a small HTTPS
// server that answers /method/<name> from the request and the data set below, in VK's
// {"response": ...} / {"error": {...}} shape, and logs each request it gets.
// Run: java Server.java <PKCS12 key store> <password> <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    // id -> first name, last name, whether the user installed the game through VK
    static final Map<String, String[]> USERS = Map.of(
            "1", new String[] { "Ivan", "Petrov", "1" },
            "2", new String[] { "Anna", "Smirnova", "0" },
            "3", new String[] { "Oleg", "Sidorov", "0" },
            "4", new String[] { "Maria", "Orlova", "1" });
    static final Map<String, List<String>> FRIENDS = Map.of(
            "1", List.of("3", "4"), "2", List.of("1"), "3", List.of("1"), "4", List.of("1"));
    /**
     * Only these two tokens authorize, so users 3 and 4 can be looked up or listed but never act;
     * any other token gets error 5 on every method.
     */
    static final Map<String, String> TOKENS = Map.of("token1", "1", "token2", "2");
    static final List<String> GROUPS = List.of("100", "200");
    static final AtomicInteger requestIds = new AtomicInteger(1000);

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[0]), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/method/", Server::handle);
        server.start();
        System.out.println("VK API stand-in listening on port " + args[2]);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String method = exchange.getRequestURI().getPath().substring("/method/".length());
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String answer = answer(method, params);
        System.out.println(method + " " + params + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static String answer(String method, Map<String, String> params) {
        String me = TOKENS.get(params.getOrDefault("access_token", ""));
        if (me == null && method.equals("apps.checkUserInstall")
                && !params.containsKey("access_token")) {
            // without a user, only a device id (not given here) tells
            return error(100, "One of the parameters specified was missing or invalid: "
                    + "device_id", method, params);
        }
        if (me == null) {
            return error(5, "User authorization failed: invalid access_token", method, params);
        }
        // Of the many profile fields VK offers, only photo_50 is honoured here; other names in
        // fields are ignored.
        String fields = params.getOrDefault("fields", "");
        switch (method) {
            case "stats.trackVisitor":
                return response("1");
            case "users.get": {
                String ids = params.getOrDefault("user_ids", me);
                List<String> users = new ArrayList<>();
                for (String id : ids.split(",")) {
                    if (!USERS.containsKey(id.trim())) {
                        return error(113, "Invalid user id", method, params);
                    }
                    users.add(user(id.trim(), fields));
                }
                return response("[" + String.join(",", users) + "]");
            }
            // Always returns full user objects and ignores offset, whereas VK returns only ids
            // unless extended=1 is given.
            case "apps.getFriendsList": {
                List<String> friends = FRIENDS.get(me);
                int count = Math.min(friends.size(),
                        Integer.parseInt(params.getOrDefault("count", "100")));
                List<String> items = new ArrayList<>();
                for (String id : friends.subList(0, count)) {
                    items.add(user(id, fields));
                }
                return response("{\"count\":" + friends.size() + ",\"items\":["
                        + String.join(",", items) + "]}");
            }
            case "apps.sendRequest":
                if (!USERS.containsKey(params.getOrDefault("user_id", ""))) {
                    return error(100, "One of the parameters specified was missing or invalid: "
                            + "user_id", method, params);
                }
                // Request ids come from a counter in this process, so the first answer is 1001 and
                // numbering restarts with the server.
                return response(String.valueOf(requestIds.incrementAndGet()));
            case "groups.join":
                if (!GROUPS.contains(params.getOrDefault("group_id", ""))) {
                    return error(125, "Invalid group id", method, params);
                }
                return response("1");
            case "apps.checkUserInstall":
                // The answer is the install flag kept with the caller in USERS, "1" or "0".
                return response(USERS.get(me)[2]);
            default:
                return error(3, "Unknown method passed", method, params);
        }
    }

    static String user(String id, String fields) {
        String[] user = USERS.get(id);
        return "{\"id\":" + id + ",\"first_name\":\"" + user[0] + "\",\"last_name\":\"" + user[1]
                + "\"" + (fields.contains("photo_50")
                        ? ",\"photo_50\":\"https://vk.com/images/" + id + "_50.jpg\"" : "") + "}";
    }

    static String response(String json) {
        return "{\"response\":" + json + "}";
    }

    static String error(int code, String message, String method, Map<String, String> params) {
        StringBuilder request = new StringBuilder("{\"key\":\"method\",\"value\":\"" + method + "\"}");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("access_token")) {
                request.append(",{\"key\":\"").append(param.getKey()).append("\",\"value\":\"")
                        .append(param.getValue().replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\"}");
            }
        }
        return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":\"" + message
                + "\",\"request_params\":[" + request + "]}}";
    }
}
