// Stand-in for the app's backend (the API under R.string.base_url + "/_ah/api/...", the static
// user_base_url.json and the image files), which can't be had here. A small in-memory server on
// the JDK's com.sun.net.httpserver with the endpoints DataManager, UserProvider and
// SetWallpaperHelper call and their rules. It also plays the push service's sending side (it keeps
// the data messages it would send) and answers the two addresses of the image search picker
// (/search results page and /complete/search suggestions) with its own generated PNG images.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {

    /** Wallpapers per page of /wallpapers/{userId}/page/{cursor}. */
    public static final int PAGE_SIZE = 10;
    /** Image names (served as /images/<name>.png and /images/<name>-thumb.png) and colours. */
    public static final String[] IMAGE_NAMES = {"red-sunset", "orange-desert", "green-forest", "blue-ocean"};
    private static final int[] IMAGE_COLOURS = {0xE53935, 0xFB8C00, 0x43A047, 0x1E88E5};
    private static final int W = 400, H = 300, TW = 160, TH = 120;
    private static final String API = "/_ah/api";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final List<String[]> requests = new ArrayList<>(); // {senderId, receiverId}
    private final List<Wall> walls = new ArrayList<>();
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private HttpServer server;
    private String launchMessage;
    private String token;
    private long nextWallId = 1;

    private static class Account {
        String id, email, userName, imageUrl;
        final Set<String> friends = new LinkedHashSet<>();
    }

    private static class Wall {
        long id, date;
        String senderId, receiverId, message, imageUrl;
        boolean ack;
    }

    /** A rule broken: answered as an envelope with success false and this status. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status) {
            this.status = status;
        }
    }

    public static BackendServer start(int port) throws IOException {
        return start(port, "");
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with the given launch message. */
    public static BackendServer start(int port, String launchMessage) throws IOException {
        BackendServer backend = new BackendServer();
        backend.launchMessage = launchMessage == null ? "" : launchMessage;
        for (int i = 0; i < IMAGE_NAMES.length; i++) {
            backend.files.put("/images/" + IMAGE_NAMES[i] + ".png", png(IMAGE_COLOURS[i], W, H));
            backend.files.put("/images/" + IMAGE_NAMES[i] + "-thumb.png", png(IMAGE_COLOURS[i], TW, TH));
        }
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.server.createContext("/", backend);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized void setLaunchMessage(String message) {
        launchMessage = message == null ? "" : message;
    }

    /** The push data messages kept for this receiver, oldest first. */
    public synchronized List<Map<String, String>> pushesFor(String userId) {
        List<Map<String, String>> list = pushes.get(userId);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    /** The push registration tokens of this user. */
    public synchronized Set<String> tokensOf(String userId) {
        Set<String> set = tokens.get(userId);
        return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(set);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Object answer;
            if (files.containsKey(path)) {
                answer = files.get(path);
                type = "image/png";
            } else if (path.equals("/search")) {
                answer = searchPage(param(ex, "q"), host(ex)).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.equals("/complete/search")) {
                String q = param(ex, "q");
                answer = Arrays.asList(q, matching(q, false));
            } else {
                JsonNode body = readBody(ex.getRequestBody());
                synchronized (this) {
                    token = ex.getRequestHeaders().getFirst("pimp-token");
                    try {
                        answer = route(ex.getRequestMethod(), path, body, host(ex));
                    } catch (Fail fail) {
                        answer = envelope(false, fail.status, null);
                    }
                }
            }
            if (answer == null) {
                code = 404;
                answer = Collections.emptyMap();
            }
            out = answer instanceof byte[] ? (byte[]) answer : mapper.writeValueAsBytes(answer);
        } catch (Exception e) {
            code = 400;
            out = mapper.writeValueAsBytes(Collections.singletonMap("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The answer to one request, or null when no endpoint has this method and path. */
    private Object route(String method, String path, JsonNode body, String host) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && path.equals("/user_base_url.json")) {
            List<String> urls = new ArrayList<>();
            for (String name : IMAGE_NAMES) {
                urls.add(host + "/images/" + name + ".png");
            }
            return Collections.singletonMap("images", urls);
        }
        if (get && path.equals(API + "/launchMessage/v1/message")) {
            return Collections.singletonMap("message", launchMessage);
        }
        String p = path.startsWith(API + "/") ? path.substring(API.length()) : "";
        String rest;
        if (get && p.equals("/users/v1/user")) {
            return ok(userJson(me(true)));
        }
        if (post && p.equals("/users/v1/edit-user")) {
            Account me = me(false);
            String name = text(body, "userName");
            if (name != null) {
                for (Account other : users.values()) {
                    if (other != me && name.equalsIgnoreCase(other.userName)) {
                        throw new Fail(1);
                    }
                }
                me.userName = name;
            }
            String imageUrl = text(body, "imageUrl");
            if (imageUrl != null) {
                me.imageUrl = imageUrl;
            }
            return ok(null);
        }
        if (post && p.equals("/users/v1/delete-account")) {
            String id = me(false).id;
            users.remove(id);
            for (Account other : users.values()) {
                other.friends.remove(id);
            }
            for (Iterator<String[]> it = requests.iterator(); it.hasNext(); ) {
                String[] r = it.next();
                if (r[0].equals(id) || r[1].equals(id)) it.remove();
            }
            for (Iterator<Wall> it = walls.iterator(); it.hasNext(); ) {
                Wall w = it.next();
                if (w.senderId.equals(id) || w.receiverId.equals(id)) it.remove();
            }
            tokens.remove(id);
            pushes.remove(id);
            return ok(null);
        }
        if (get && (rest = tail(p, "/users/v1/user-list")) != null) {
            me(false);
            List<Object> list = new ArrayList<>();
            for (Account a : users.values()) {
                if (a.userName != null && a.userName.toLowerCase().startsWith(rest.toLowerCase())) {
                    Map<String, Object> simple = new LinkedHashMap<>();
                    simple.put("userId", a.id);
                    simple.put("userName", a.userName);
                    list.add(simple);
                }
            }
            return ok(list);
        }
        if (post && (rest = tail(p, "/users/v1/delete-friend")) != null) {
            Account me = me(false);
            me.friends.remove(rest);
            if (users.containsKey(rest)) users.get(rest).friends.remove(me.id);
            return ok(null);
        }
        if (get && p.equals("/friendRequest/v1/get")) {
            Account me = me(false);
            List<Object> list = new ArrayList<>();
            for (String[] r : requests) {
                if (r[1].equals(me.id)) {
                    Map<String, Object> request = new LinkedHashMap<>();
                    request.put("senderId", r[0]);
                    request.put("receiverId", r[1]);
                    request.put("senderUserName", users.get(r[0]).userName);
                    list.add(request);
                }
            }
            return ok(list);
        }
        if (post && p.equals("/friendRequest/v1/send")) {
            Account me = me(false);
            Account receiver = users.get(text(body, "receiverId"));
            if (receiver == null) throw new Fail(4);
            if (receiver == me || me.friends.contains(receiver.id) || findRequest(me.id, receiver.id) != null
                    || findRequest(receiver.id, me.id) != null) {
                throw new Fail(6);
            }
            requests.add(new String[]{me.id, receiver.id});
            push(receiver.id, "friendRequest", me.id, "", me.imageUrl, me);
            return ok(null);
        }
        if (post && p.equals("/friendRequest/v1/update")) {
            Account me = me(false);
            int status = body.path("status").asInt();
            String[] request = findRequest(text(body, "senderId"), me.id);
            if (request == null || (status != 1 && status != 2)) throw new Fail(7);
            requests.remove(request);
            Account sender = users.get(request[0]);
            if (status == 1) {
                me.friends.add(sender.id);
                sender.friends.add(me.id);
                push(sender.id, "friendAccepted", me.id, "", me.imageUrl, me);
            }
            return ok(null);
        }
        if (post && (p.equals("/wallpapers/v1/send") || p.equals("/wallpapers/v1/sendlist"))) {
            Account me = me(false);
            List<JsonNode> items = new ArrayList<>();
            if (p.endsWith("sendlist")) {
                for (JsonNode item : body.path("wallpapers")) items.add(item);
            } else {
                items.add(body);
            }
            for (JsonNode item : items) {
                if (!me.friends.contains(text(item, "receiverId"))) throw new Fail(8);
            }
            for (JsonNode item : items) {
                Wall w = new Wall();
                w.id = nextWallId++;
                w.date = System.currentTimeMillis();
                w.senderId = me.id;
                w.receiverId = text(item, "receiverId");
                w.message = text(item, "message") == null ? "" : text(item, "message");
                w.imageUrl = text(item, "imageUrl") == null ? "" : text(item, "imageUrl");
                walls.add(w);
                push(w.receiverId, "wallpaper", String.valueOf(w.id), w.message, w.imageUrl, me);
            }
            return ok(null);
        }
        if (get && (rest = tail(p, "/wallpapers/v1/wallpapers")) != null) {
            Account me = me(false);
            String[] parts = rest.split("/");
            List<Object> between = new ArrayList<>();
            for (int i = walls.size() - 1; i >= 0; i--) {
                Wall w = walls.get(i);
                if ((w.senderId.equals(me.id) && w.receiverId.equals(parts[0]))
                        || (w.senderId.equals(parts[0]) && w.receiverId.equals(me.id))) {
                    between.add(wallJson(w));
                }
            }
            if (parts.length == 1) {
                return ok(between);
            }
            if (parts.length != 3 || !parts[1].equals("page")) {
                return null;
            }
            // The cursor is the id of the last wallpaper of the previous page.
            int start = 0;
            if (!parts[2].equals("null")) {
                long after = Long.parseLong(parts[2]);
                while (start < between.size() && idOf(between.get(start)) >= after) start++;
            }
            int end = Math.min(start + PAGE_SIZE, between.size());
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("wallpaperList", new ArrayList<>(between.subList(start, end)));
            page.put("cursor", end < between.size() ? String.valueOf(idOf(between.get(end - 1))) : null);
            return ok(page);
        }
        if (post && (rest = tail(p, "/wallpapers/v1/ack")) != null) {
            Account me = me(false);
            for (Wall w : walls) {
                if (String.valueOf(w.id).equals(rest) && w.receiverId.equals(me.id)) {
                    w.ack = true;
                    return ok(null);
                }
            }
            throw new Fail(0);
        }
        if (post && p.equals("/registration/v1/register-user")) {
            Account me = me(false);
            String regId = text(body, "regId");
            if (regId == null) throw new Fail(0);
            for (Set<String> set : tokens.values()) set.remove(regId);
            if (!tokens.containsKey(me.id)) tokens.put(me.id, new LinkedHashSet<String>());
            tokens.get(me.id).add(regId);
            return ok(null);
        }
        if (post && p.equals("/registration/v1/unregister")) {
            me(false);
            for (Set<String> set : tokens.values()) set.remove(text(body, "regId"));
            return ok(null);
        }
        return null;
    }

    /**
     * The caller from the pimp-token header: base64url(uid + ":" + email), where uid is "uid-" and
     * the first 12 hex characters of the SHA-256 of the lower-cased e-mail. A token that does not
     * decode to that, or (unless create) an account not known, gives status 3.
     */
    private Account me(boolean create) {
        String uid, email;
        try {
            // Firebase ID tokens are signed JWTs that a backend verifies, but this stub accepts
            // any base64url text whose uid part matches the hash of its e-mail, with no signature
            // or expiry check.
            String decoded = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            uid = decoded.substring(0, colon);
            email = decoded.substring(colon + 1);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("uid-");
            for (int i = 0; i < 6; i++) hex.append(String.format("%02x", hash[i]));
            if (!hex.toString().equals(uid)) throw new Fail(3);
        } catch (Exception e) {
            throw new Fail(3);
        }
        Account account = users.get(uid);
        if (account == null) {
            if (!create) throw new Fail(3);
            account = new Account();
            account.id = uid;
            account.email = email;
            users.put(uid, account);
        }
        return account;
    }

    private Map<String, Object> userJson(Account a) {
        List<Object> friends = new ArrayList<>();
        for (String id : a.friends) {
            Account f = users.get(id);
            Map<String, Object> friend = new LinkedHashMap<>();
            friend.put("userId", f.id);
            friend.put("userName", f.userName);
            friend.put("imageUrl", f.imageUrl);
            friends.add(friend);
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userId", a.id);
        user.put("email", a.email);
        user.put("userName", a.userName);
        user.put("imageUrl", a.imageUrl);
        user.put("friends", friends);
        return user;
    }

    private static Map<String, Object> wallJson(Wall w) {
        Map<String, Object> wall = new LinkedHashMap<>();
        wall.put("id", String.valueOf(w.id));
        wall.put("senderId", w.senderId);
        wall.put("receiverId", w.receiverId);
        wall.put("message", w.message);
        wall.put("imageUrl", w.imageUrl);
        wall.put("date", w.date);
        wall.put("ack", w.ack);
        return wall;
    }

    private static long idOf(Object wallJson) {
        return Long.parseLong((String) ((Map<?, ?>) wallJson).get("id"));
    }

    /** Keeps the data message the push service would deliver to the receiver's tokens. */
    private void push(String receiverId, String type, String id, String message, String imageUrl, Account sender) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("id", id);
        data.put("message", message);
        data.put("sender", sender.userName == null ? "" : sender.userName);
        data.put("imageUrl", imageUrl == null ? "" : imageUrl);
        data.put("senderId", sender.id);
        data.put("receiverId", receiverId);
        if (!pushes.containsKey(receiverId)) pushes.put(receiverId, new ArrayList<Map<String, String>>());
        // FCM delivers a data message only to registered tokens. This stub keeps it even when the
        // receiver has registered none (tokensOf is empty), and it sends nothing to any device.
        pushes.get(receiverId).add(data);
    }

    private String[] findRequest(String senderId, String receiverId) {
        for (String[] r : requests) {
            if (r[0].equals(senderId) && r[1].equals(receiverId)) return r;
        }
        return null;
    }

    private static Map<String, Object> ok(Object data) {
        return envelope(true, 200, data);
    }

    private static Map<String, Object> envelope(boolean success, int status, Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("success", success);
        envelope.put("status", status);
        envelope.put("data", data);
        return envelope;
    }

    /** The rest of path after prefix ("" for prefix itself), or null when path is elsewhere. */
    private static String tail(String path, String prefix) {
        if (path.equals(prefix)) return "";
        return path.startsWith(prefix + "/") ? path.substring(prefix.length() + 1) : null;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? null : value.asText();
    }

    private JsonNode readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.size() == 0 ? mapper.createObjectNode() : mapper.readTree(bytes.toByteArray());
    }

    /** The server's address as the caller reached it (its Host header), for image URLs. */
    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null ? baseUrl() : "http://" + host;
    }

    private static String param(HttpExchange ex, String name) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    /**
     * Image names matching a query: for suggestions, names containing the whole query; for a
     * search, names containing any word of it. An empty query matches every name.
     */
    private static List<String> matching(String query, boolean anyWord) {
        String q = query.trim().toLowerCase();
        List<String> names = new ArrayList<>();
        for (String name : IMAGE_NAMES) {
            boolean match = q.isEmpty() || name.contains(q);
            if (anyWord) {
                for (String word : q.split("[^a-z0-9]+")) match |= !word.isEmpty() && name.contains(word);
            }
            if (match) names.add(name);
        }
        return names;
    }

    /** A results page of div.rg_meta entries, each holding its image's JSON (ou, tu, ow, oh, tw, th). */
    private String searchPage(String query, String host) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>");
        html.append(escape(query)).append("</title></head><body>\n");
        for (String name : matching(query, true)) {
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("ou", host + "/images/" + name + ".png");
            meta.put("tu", host + "/images/" + name + "-thumb.png");
            meta.put("ow", W);
            meta.put("oh", H);
            meta.put("tw", TW);
            meta.put("th", TH);
            html.append("<div class=\"rg_meta notranslate\">").append(escape(mapper.writeValueAsString(meta))).append("</div>\n");
        }
        return html.append("</body></html>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Manual run: java backend.BackendServer [port [launch message]] */
    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "");
        System.out.println("Backend stand-in running at " + backend.baseUrl());
    }
}
