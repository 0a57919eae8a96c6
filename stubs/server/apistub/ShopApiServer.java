// Stand-in for the group-purchase shop's JSON API (api.php?route=...), which the app calls through
// app/api/ApiService.java. The real server can't be had, so this one serves every route the app
// uses from a data file (stubs/server/shop-data.json) and computes each answer from its state:
// sign-in against stored users, session tokens, paging by id, new codes and keys, accepting an
// offer moves money, settings are stored per user, and an unknown token gets 401.
package apistub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ShopApiServer {
    private static final DateTimeFormatter ACCEPT_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final Pattern IMAGE = Pattern.compile("/images/product-(\\d{1,6})\\.png");

    private final ShopData data;
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final Map<String, ShopData.User> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private int port;
    /** The session token of the request being handled. */
    private String token;

    /** Loads the users, purchases and warehouses from the data file. */
    public ShopApiServer(Path dataFile) throws IOException {
        ShopData loaded = new Moshi.Builder().build().adapter(ShopData.class).fromJson(Files.readString(dataFile));
        if (loaded == null) throw new IOException("empty data file " + dataFile);
        data = loaded;
        route("GET", "/v2/messages/(\\d{0,18})", (u, m, p) -> page(u.messages, false, m.group(1), p));
        route("GET", "/v2/purchases/(\\d{0,18})", (u, m, p) -> page(u.purchases, true, m.group(1), p));
        route("POST", "/logout/", this::logout);
        route("POST", "/device_token/", this::deviceToken);
        route("GET", "/code/", this::code);
        route("GET", "/auth_key/", (u, m, p) -> ok(map("key", hex(16))));
        route("GET", "/finance/", this::finance);
        route("GET", "/offers/(\\d{1,18})", this::offer);
        route("POST", "/offers/(\\d{1,18})/accept/", this::accept);
        route("GET", "/purchases/(\\d{1,18})", this::purchase);
        route("GET", "/orders_in_stock/", this::ordersInStock);
        route("GET", "/warehouse/(\\d{1,18})", this::warehouse);
        route("GET", "/question/(\\d{1,18})", this::question);
        route("GET", "/support/(\\d{1,18})", this::support);
        route("GET", "/settings/notifications/", (u, m, p) ->
                ok(map("start_sending", u.settings.start_sending, "end_sending", u.settings.end_sending)));
        route("POST", "/settings/notifications/", this::saveNotifications);
        route("GET", "/settings/subscriptions/", this::subscriptions);
        route("POST", "/settings/subscriptions/", this::saveSubscriptions);
        route("GET", "/settings/vibration/", (u, m, p) -> ok(map("status", u.settings.vibration)));
        route("POST", "/settings/vibration/", this::saveVibration);
        route("GET", "/settings/push_sound/", (u, m, p) -> ok(map("sound", u.settings.sound)));
        route("POST", "/settings/push_sound/", this::savePushSound);
    }

    /** Binds 127.0.0.1 on port (0 picks a free one) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    /** Stops without holding the lock, which a request still being handled waits for. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    /** The push token last registered through /device_token/ by this user, or null. */
    public synchronized String deviceTokenOf(String userId) {
        ShopData.User u = user(userId);
        return u == null ? null : u.deviceToken;
    }

    /** The HTTP_X_IMPERSONATING header of this user's last signed-in request, or null. */
    public synchronized String impersonationHeaderOf(String userId) {
        ShopData.User u = user(userId);
        return u == null ? null : u.impersonationHeader;
    }

    /** Arguments: [dataFile] [port], by default stubs/server/shop-data.json and 8080. */
    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/server/shop-data.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        int bound = new ShopApiServer(file).start(port);
        System.out.println("Shop API stand-in listening on http://127.0.0.1:" + bound + "/");
    }

    // ---- HTTP plumbing

    private interface Handler {
        Reply handle(ShopData.User user, Matcher match, Map<String, String> params);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = dispatch(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8),
                        exchange.getRequestHeaders());
            }
        } catch (BadRequest e) {
            reply = status(400);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = status(500);
        }
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(String method, String path, String rawQuery, String body, Headers headers) {
        Matcher image = IMAGE.matcher(path);
        if (image.matches()) return method.equals("GET") ? png(Integer.parseInt(image.group(1))) : status(405);
        if (!path.equals("/api.php")) return status(404);

        Map<String, String> params = parseForm(rawQuery);
        String route = params.remove("route");
        if (route == null) return status(404);
        params.putAll(parseForm(body));

        if (route.equals("/login/")) return method.equals("POST") ? login(params) : status(405);

        boolean known = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(route);
            if (!m.matches()) continue;
            known = true;
            if (!r.method.equals(method)) continue;
            token = headers.getFirst("X-AuthToken");
            ShopData.User user = token == null ? null : sessions.get(token);
            if (user == null) return status(401);
            user.impersonationHeader = headers.getFirst("HTTP_X_IMPERSONATING");
            return r.handler.handle(user, m, params);
        }
        return status(known ? 405 : 404);
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static final class BadRequest extends RuntimeException {
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) throw new BadRequest();
        return value;
    }

    private static int requiredInt(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(required(params, name).trim());
        } catch (NumberFormatException e) {
            throw new BadRequest();
        }
    }

    private Reply ok(Object body) {
        return new Reply(200, "application/json; charset=utf-8", json.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int code) {
        return new Reply(code, null, new byte[0]);
    }

    /** Builds a JSON object from name, value pairs; null values are left out. */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) out.put((String) pairs[i], pairs[i + 1]);
        }
        return out;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private ShopData.User user(String id) {
        for (ShopData.User u : data.users) {
            if (u.id.equals(id)) return u;
        }
        return null;
    }

    private ShopData.Purchase purchaseById(long id) {
        for (ShopData.Purchase p : data.purchases) {
            if (p.id == id) return p;
        }
        return null;
    }

    // ---- routes

    private Reply login(Map<String, String> params) {
        ShopData.User u = user(params.get("user_id"));
        if (u == null || !u.password.equals(params.get("password"))) return status(401);
        String token = hex(16);
        sessions.put(token, u);
        return ok(map("auth_token", token, "account_number", u.account_number,
                "is_impersonating", u.impersonated ? Boolean.TRUE : null));
    }

    private Reply logout(ShopData.User u, Matcher m, Map<String, String> params) {
        sessions.remove(token);
        String device = params.get("device_token");
        if (device != null && device.equals(u.deviceToken)) u.deviceToken = null;
        return status(200);
    }

    private Reply deviceToken(ShopData.User u, Matcher m, Map<String, String> params) {
        requiredInt(params, "push_service_id");
        String token = required(params, "device_token");
        if (token.isEmpty()) throw new BadRequest();
        u.deviceToken = token;
        return ok(map());
    }

    /** Newest first, at most limit items, only ids below the one in the route when it has one. */
    private Reply page(List<ShopData.Message> items, boolean purchases, String below, Map<String, String> params) {
        int limit = params.containsKey("limit") ? requiredInt(params, "limit") : 25;
        long max = below.isEmpty() ? Long.MAX_VALUE : Long.parseLong(below);
        List<ShopData.Message> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingLong((ShopData.Message x) -> x.id).reversed());
        List<Object> out = new ArrayList<>();
        for (ShopData.Message msg : sorted) {
            if (out.size() >= limit) break;
            if (msg.id >= max) continue;
            out.add(map("id", msg.id, "type", purchases ? 101 : msg.type, "received", msg.received,
                    "payload", map("num", msg.num == null ? null : String.valueOf(msg.num), "text", msg.text)));
        }
        return ok(out);
    }

    private Reply code(ShopData.User u, Matcher m, Map<String, String> params) {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (code.equals(u.lastCode));
        u.lastCode = code;
        return ok(map("code", code));
    }

    private static boolean isOpen(ShopData.Offer o) {
        return !o.withdrawn && o.accept_date == null;
    }

    /** Sum over the lines with the purchase's comission: [price, comission, total]. */
    private double[] totals(List<ShopData.Item> items, long purchaseId) {
        double[] t = new double[3];
        for (ShopData.Item it : items) {
            double[] line = line(it, purchaseId);
            for (int i = 0; i < 3; i++) t[i] += line[i];
        }
        for (int i = 0; i < 3; i++) t[i] = cents(t[i]);
        return t;
    }

    private double[] line(ShopData.Item it, long purchaseId) {
        ShopData.Purchase p = purchaseById(purchaseId);
        double sum = cents(it.price * it.quant);
        double comission = cents(sum * (p == null ? 0 : p.comission) / 100.0);
        return new double[] {sum, comission, cents(sum + comission)};
    }

    private List<Object> lines(List<ShopData.Item> items, long purchaseId) {
        List<Object> out = new ArrayList<>();
        for (ShopData.Item it : items) {
            double[] l = line(it, purchaseId);
            List<Object> parameters = new ArrayList<>();
            for (ShopData.Parameter p : it.parameters) parameters.add(map("name", p.name, "code", p.code));
            out.add(map("title", it.title, "quant", it.quant, "price", cents(it.price), "comission", l[1],
                    "total_price", l[2], "date", it.date, "parameters", parameters));
        }
        return out;
    }

    private Reply finance(ShopData.User u, Matcher m, Map<String, String> params) {
        double open = 0;
        for (ShopData.Offer o : u.offers) {
            if (isOpen(o)) open += totals(o.items, o.purchase_id)[2];
        }
        return ok(map("account_balance", cents(u.balance), "offers_amount", cents(open)));
    }

    private ShopData.Offer offerById(ShopData.User u, String id) {
        for (ShopData.Offer o : u.offers) {
            if (String.valueOf(o.id).equals(id)) return o;
        }
        return null;
    }

    private Reply offer(ShopData.User u, Matcher m, Map<String, String> params) {
        ShopData.Offer o = offerById(u, m.group(1));
        if (o == null || o.withdrawn) return ok(map("result", 1));
        ShopData.Purchase p = purchaseById(o.purchase_id);
        double[] t = totals(o.items, o.purchase_id);
        return ok(map("result", 0, "purchase_title", p == null ? null : p.title, "offer_date", o.date,
                "accept_date", o.accept_date, "org", p == null ? null : p.org,
                "price", t[0], "comission", t[1], "total_price", t[2], "account_balance", cents(u.balance),
                "order", lines(o.items, o.purchase_id)));
    }

    /** result_code 0 accepted, 1 not enough money, 2 unknown, withdrawn or already accepted. */
    private Reply accept(ShopData.User u, Matcher m, Map<String, String> params) {
        ShopData.Offer o = offerById(u, m.group(1));
        if (o == null || !isOpen(o)) return ok(map("result_code", 2));
        double total = totals(o.items, o.purchase_id)[2];
        if (total > cents(u.balance)) return ok(map("result_code", 1));
        u.balance = cents(u.balance - total);
        o.accept_date = LocalDateTime.now().format(ACCEPT_DATE);
        return ok(map("result_code", 0));
    }

    private Reply purchase(ShopData.User u, Matcher m, Map<String, String> params) {
        ShopData.Purchase p = purchaseById(Long.parseLong(m.group(1)));
        if (p == null) return status(404);
        return ok(map("title", p.title, "category", p.category, "opened", p.opened, "stop", p.stop,
                "org", p.org, "comission", p.comission, "description", p.description,
                "discussion_link", p.discussion_link));
    }

    private Reply ordersInStock(ShopData.User u, Matcher m, Map<String, String> params) {
        List<Object> purchases = new ArrayList<>();
        for (ShopData.Stock s : u.stock) {
            ShopData.Purchase p = purchaseById(s.purchase_id);
            purchases.add(map("purchase_title", p == null ? null : p.title, "order", lines(s.items, s.purchase_id)));
        }
        return ok(map("warehouse_id", u.warehouse_id, "purchases", purchases));
    }

    private static int minutes(String time) {
        String[] hm = time.trim().split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    private Reply warehouse(ShopData.User u, Matcher m, Map<String, String> params) {
        for (ShopData.Warehouse w : data.warehouses) {
            if (!String.valueOf(w.id).equals(m.group(1))) continue;
            Map<String, Object> out = map("address", w.address, "addressComment", w.addressComment);
            for (int day = 1; day <= 7; day++) {
                String hours = day <= w.hours.size() ? w.hours.get(day - 1) : "";
                String[] range = hours.split("-");
                boolean open = range.length == 2;
                out.put("day" + day + "Start", open ? minutes(range[0]) : 0);
                out.put("day" + day + "End", open ? minutes(range[1]) : 0);
            }
            out.put("scheduleComment", w.scheduleComment);
            return ok(out);
        }
        return status(404);
    }

    private Reply question(ShopData.User u, Matcher m, Map<String, String> params) {
        for (ShopData.Question q : u.questions) {
            if (!String.valueOf(q.id).equals(m.group(1))) continue;
            ShopData.Purchase p = purchaseById(q.purchase_id);
            List<Object> answers = new ArrayList<>();
            for (String a : q.answers) answers.add(map("text", a));
            Object product = q.product == null ? null : map("name", q.product.name,
                    "image", "http://127.0.0.1:" + port + "/images/" + q.product.image);
            return ok(map("purchase_name", p == null ? null : p.title, "question", q.question,
                    "product", product, "answers", answers));
        }
        return status(404);
    }

    private Reply support(ShopData.User u, Matcher m, Map<String, String> params) {
        for (ShopData.Support s : u.support) {
            if (!String.valueOf(s.id).equals(m.group(1))) continue;
            List<Object> out = new ArrayList<>();
            for (ShopData.Post p : s.posts) out.add(map("username", p.username, "title", p.title, "text", p.text));
            return ok(out);
        }
        return status(404);
    }

    private Reply saveNotifications(ShopData.User u, Matcher m, Map<String, String> params) {
        int start = requiredInt(params, "start_sending");
        int end = requiredInt(params, "end_sending");
        if (start < 0 || start >= 86400 || end < 0 || end >= 86400) throw new BadRequest();
        u.settings.start_sending = start;
        u.settings.end_sending = end;
        return ok(map());
    }

    private Reply subscriptions(ShopData.User u, Matcher m, Map<String, String> params) {
        List<Object> out = new ArrayList<>();
        for (ShopData.Subscription s : u.subscriptions) out.add(map("id", s.id, "name", s.name, "status", s.status));
        return ok(out);
    }

    private Reply saveSubscriptions(ShopData.User u, Matcher m, Map<String, String> params) {
        Set<Integer> chosen = new HashSet<>();
        for (String id : required(params, "subscribe_to").split(",")) {
            if (id.isBlank()) continue;
            try {
                chosen.add(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                throw new BadRequest();
            }
        }
        for (ShopData.Subscription s : u.subscriptions) s.status = chosen.contains(s.id) ? 1 : 0;
        return ok(map());
    }

    private Reply saveVibration(ShopData.User u, Matcher m, Map<String, String> params) {
        int status = requiredInt(params, "status");
        if (status != 0 && status != 1) throw new BadRequest();
        u.settings.vibration = status;
        return ok(map());
    }

    private Reply savePushSound(ShopData.User u, Matcher m, Map<String, String> params) {
        u.settings.sound = required(params, "sound");
        return ok(map());
    }

    /** A 96x96 PNG: a filled circle whose colour follows the number, on a light background. */
    private Reply png(int number) {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.getHSBColor((number * 0.17f) % 1f, 0.6f, 0.85f));
        g.fillOval(12, 12, 72, 72);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
