// Stand-in for the app's chat backend, the server behind com.misatra.network.ApiService: it serves
// every call of ApiService under /api/ on 127.0.0.1 and keeps everything in memory. Sign-in is a
// plain stand-in: an access token is looked up in stubs/accounts.json. Usage: ChatBackend PORT
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatBackend implements HttpHandler {

    static class Account {
        String token, id, name, avatar_url;
        List<String> friends;
    }

    static class User {
        String id, name, avatar_url;
        User(Account a) { id = a.id; name = a.name; avatar_url = a.avatar_url; }
    }

    static class Message {
        String id, room_id, sender_id, content, timestamp;
    }

    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> statuses = new HashMap<>();
    private final Map<String, Integer> pings = new HashMap<>();
    private final Set<String> chatAsks = new HashSet<>();
    private final Map<String, List<Message>> rooms = new HashMap<>();
    private long lastMillis;

    ChatBackend() throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/accounts.json"))) {
            for (Account a : gson.fromJson(in, Account[].class)) accounts.put(a.id, a);
        }
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free one) and returns it running. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", new ChatBackend());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("chat backend stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        Map<String, String> body = ex.getRequestMethod().equals("POST")
                ? gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), Map.class)
                : Map.of();
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/api/".length());
        int code = 200;
        Object answer = null;
        switch (route) {
            case "POST auth/login": {
                Account a = accounts.values().stream()
                        .filter(x -> x.token.equals(body.get("accessToken"))).findFirst().orElse(null);
                if (a == null) code = 401; else answer = new User(a);
                break;
            }
            case "GET home": {
                Account a = accounts.get(q.get("userId"));
                if (a == null) { code = 404; break; }
                List<Map<String, Object>> friends = new ArrayList<>();
                int energy = 0;
                for (String id : a.friends) {
                    Map<String, Object> friend = new HashMap<>();
                    friend.put("user", new User(accounts.get(id)));
                    friend.put("status", statuses.get(id));
                    friends.add(friend);
                    energy += pings.getOrDefault(id, 0);
                }
                answer = Map.of("friends", friends, "energy_circle", energy);
                break;
            }
            case "POST chat/request": {
                String sender = body.get("senderId"), receiver = body.get("receiverId");
                if (!accounts.containsKey(sender) || !accounts.containsKey(receiver)) { code = 404; break; }
                String roomId = sender.compareTo(receiver) < 0 ? sender + "_" + receiver : receiver + "_" + sender;
                rooms.putIfAbsent(roomId, new ArrayList<>());
                chatAsks.add(sender + ">" + receiver);
                answer = Map.of("roomId", roomId,
                        "status", chatAsks.contains(receiver + ">" + sender) ? "accepted" : "pending");
                break;
            }
            case "POST ping":
                if (!accounts.containsKey(body.get("senderId"))) code = 404;
                else { pings.merge(body.get("senderId"), 1, Integer::sum); code = 204; }
                break;
            case "POST status":
                if (!accounts.containsKey(body.get("userId"))) code = 404;
                else { statuses.put(body.get("userId"), body.get("content")); code = 204; }
                break;
            case "POST chat/messages": {
                String roomId = body.get("roomId"), sender = body.get("senderId"), content = body.get("content");
                List<Message> room = rooms.get(roomId);
                if (room == null) code = 404;
                else if (sender == null || !List.of(roomId.split("_")).contains(sender)) code = 403;
                else if (content == null || content.isBlank()) code = 400;
                else {
                    Message m = new Message();
                    m.id = String.valueOf(rooms.values().stream().mapToInt(List::size).sum() + 1);
                    m.room_id = roomId;
                    m.sender_id = sender;
                    m.content = content;
                    // Strictly increasing, so that a poll with after= never skips a message.
                    lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
                    m.timestamp = TIMESTAMP.format(Instant.ofEpochMilli(lastMillis));
                    room.add(m);
                    answer = m;
                }
                break;
            }
            case "GET chat/messages": {
                List<Message> room = rooms.get(q.get("roomId"));
                if (room == null) { code = 404; break; }
                String after = q.get("after");
                answer = room.stream().filter(m -> after == null || m.timestamp.compareTo(after) > 0).toArray();
                break;
            }
            default:
                code = 404;
        }
        if (answer == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] json = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, json.length);
            ex.getResponseBody().write(json);
        }
        ex.close();
    }
}
