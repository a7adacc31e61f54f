package com.cyvivia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server at cyvivia.com, which can't be had here. It serves the routes of
 * the API the app calls on the JDK's HttpsServer, with users, the card catalog, formats, a starting
 * collection and the release info loaded from stubs/data and kept in memory. Every answer is
 * computed from the request and that data. The key comes from stubs/keys.sh (-Dstub.keystore);
 * stubs/hosts points cyvivia.com at this machine.
 */
public final class ApiServer {
  /** A failure answered with its status and a JSON body holding detail. */
  static final class Fail extends RuntimeException {
    final int status; final JSONObject body;
    Fail(int status, String detail) { this(status, detail(detail)); }
    Fail(int status, JSONObject body) { super(body.optString("detail")); this.status = status; this.body = body; }
  }

  static JSONObject detail(String detail) {
    try { return new JSONObject().put("detail", detail); } catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  static final class Account {
    long id; String email, password;
    final List<JSONObject> inventory = new ArrayList<>();
    final Map<Long, JSONObject> decks = new LinkedHashMap<>(), pools = new LinkedHashMap<>();
    final Set<String> operations = new HashSet<>();
  }

  static final class Session { final Account account; final String csrf; Session(Account account, String csrf) { this.account = account; this.csrf = csrf; } }

  private static final SecureRandom random = new SecureRandom();
  private static final Map<String, Account> accounts = new LinkedHashMap<>();
  private static final Map<String, Session> sessions = new HashMap<>();
  private static long nextId = 1;
  private static HttpsServer server;
  static Catalog catalog;
  static JSONArray formats, collection;
  /** The release the app is offered; its version info comes from stubs/data/release.json. */
  public static JSONObject release;

  /** Starts the server once per JVM on 127.0.0.1:443 (or -Dstub.port). */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    // Data loads once; a restart after stop() keeps what the accounts hold.
    if (catalog == null) {
      File data = new File(System.getProperty("stub.data", "stubs/data"));
      catalog = new Catalog(new JSONObject(read(new File(data, "catalog.json"))));
      formats = new JSONObject(read(new File(data, "formats.json"))).getJSONArray("formats");
      collection = new JSONObject(read(new File(data, "collection.json"))).getJSONArray("rows");
      release = new JSONObject(read(new File(data, "release.json"))).getJSONObject("release");
      JSONArray users = new JSONObject(read(new File(data, "users.json"))).getJSONArray("users");
      for (int i = 0; i < users.length(); i++) addUser(users.getJSONObject(i).getString("email"), users.getJSONObject(i).getString("password"));
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-key.p12"))) { keys.load(in, "changeit".toCharArray()); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.port", 443)), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.setExecutor(Executors.newFixedThreadPool(4, work -> { Thread thread = new Thread(work, "api-stand-in"); thread.setDaemon(true); return thread; }));
    https.createContext("/", ApiServer::exchange);
    https.start();
    server = https;
  }

  public static synchronized void stop() { if (server != null) server.stop(0); server = null; }

  /** Adds an account holding its own copy of the starting collection; returns its id. */
  public static synchronized long addUser(String email, String password) throws Exception {
    Account account = new Account();
    account.id = nextId++; account.email = email; account.password = password;
    for (int i = 0; i < collection.length(); i++) {
      JSONObject row = collection.getJSONObject(i);
      JSONObject card = catalog.printing(row.getString("set_code"), row.getString("collector_number"));
      account.inventory.add(new JSONObject(row.toString()).put("id", nextId++).put("scryfall_id", card.getString("scryfall_id")));
    }
    accounts.put(email.toLowerCase(Locale.ROOT), account);
    return account.id;
  }

  static String read(File file) throws Exception { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

  private static void exchange(HttpExchange exchange) {
    int status = 200; JSONObject reply; List<String> cookies = new ArrayList<>();
    try {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
      synchronized (ApiServer.class) { reply = route(exchange, body.toByteArray(), cookies); }
    } catch (Fail failure) { status = failure.status; reply = failure.body; }
    catch (Exception failure) { status = 400; reply = detail("Request could not be read: " + failure.getMessage()); }
    try {
      byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      for (String cookie : cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    } catch (Exception ignored) { }
    exchange.close();
  }

  private static String token() {
    byte[] bytes = new byte[32]; random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

  private static Session session(HttpExchange exchange) throws Exception {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    // Both plain cookies and RFC 2965 ones ($Version="1", quoted values, $Path) arrive here.
    if (header != null) for (String part : header.split("[;,]")) {
      part = part.trim();
      if (part.startsWith("mtgcc_session=")) { Session found = sessions.get(part.substring(14).replace("\"", "")); if (found != null) return found; }
    }
    return null;
  }

  private static final Pattern ITEM = Pattern.compile("/api/(decks|pools)/(\\d+)(/[a-z-]+)?");

  private static JSONObject route(HttpExchange exchange, byte[] raw, List<String> cookies) throws Exception {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    boolean mutating = !method.equals("GET");
    Session session = session(exchange);
    if (mutating && session != null && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) throw new Fail(403, "CSRF token missing or invalid.");
    boolean json = mutating && !path.equals("/api/scanner/visual-match");
    JSONObject body = json ? new JSONObject(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
    if (path.equals("/api/auth/login") && method.equals("POST")) {
      Account account = accounts.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
      if (account == null || !account.password.equals(body.optString("password"))) throw new Fail(400, "Email or password is incorrect.");
      String token = token(); Session created = new Session(account, token());
      sessions.put(token, created);
      // Expires rather than Max-Age, which java.net.HttpCookie would read as an RFC 2965 cookie.
      cookies.add("mtgcc_session=" + token + "; Path=/; Expires=" + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(7)) + "; Secure; HttpOnly");
      return new JSONObject().put("user", user(created));
    }
    if (path.equals("/api/app/android-release") && method.equals("GET")) return new JSONObject(release.toString());
    if (session == null) throw new Fail(401, "Authentication required.");
    Account account = session.account;
    if (path.equals("/api/auth/me") && method.equals("GET")) return user(session);
    if (path.equals("/api/auth/logout") && method.equals("POST")) {
      sessions.values().remove(session);
      cookies.add("mtgcc_session=; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly");
      return new JSONObject().put("ok", true);
    }
    if (path.equals("/api/inventory") && method.equals("GET")) return Inventory.page(account, query);
    if (path.equals("/api/inventory/bulk") && method.equals("POST")) return Inventory.bulk(account, body);
    if (path.equals("/api/inventory/offline-intake") && method.equals("POST")) return Inventory.intake(account, body);
    if (path.equals("/api/cards/smart-lookup") && method.equals("GET")) return new JSONObject().put("printings", catalog.lookup(query.getOrDefault("q", "")));
    if (path.equals("/api/formats") && method.equals("GET")) return new JSONObject().put("items", formats);
    if (path.equals("/api/scanner/visual-match") && method.equals("POST")) return new JSONObject().put("candidates", catalog.visualMatch(raw));
    if (path.equals("/api/decks") && method.equals("GET")) {
      JSONArray items = new JSONArray();
      for (JSONObject deck : account.decks.values()) items.put(new JSONObject().put("id", deck.getLong("id")).put("name", deck.getString("name")).put("format_key", deck.getString("format_key")).put("decklist_count", Decks.count(deck.getJSONArray("cards"))));
      return new JSONObject().put("items", items);
    }
    if (path.equals("/api/decks") && method.equals("POST")) return new JSONObject().put("id", Decks.create(account, body.optString("name"), body.optString("format_key"), body.optString("ownership_mode", "any"), new JSONArray()).getLong("id"));
    if (path.equals("/api/pools") && method.equals("GET")) {
      JSONArray items = new JSONArray();
      for (JSONObject pool : account.pools.values()) items.put(new JSONObject().put("id", pool.getLong("id")).put("name", pool.getString("name")).put("set_code", pool.getString("set_code")).put("card_count", Decks.count(pool.getJSONArray("cards"))));
      return new JSONObject().put("items", items);
    }
    if (path.equals("/api/pools") && method.equals("POST")) {
      String name = body.optString("name").trim(), set = body.optString("set_code").trim().toUpperCase(Locale.ROOT);
      if (name.isEmpty() || name.length() > 120) throw new Fail(422, "Use a pool name of 1–120 characters.");
      if (set.length() > 10) throw new Fail(422, "Set code must be at most 10 characters.");
      long id = nextId++;
      account.pools.put(id, new JSONObject().put("id", id).put("name", name).put("set_code", set).put("cards", new JSONArray()));
      return new JSONObject().put("id", id);
    }
    Matcher item = ITEM.matcher(path);
    if (!item.matches()) throw new Fail(404, "Not found.");
    long id = Long.parseLong(item.group(2)); String action = item.group(3) == null ? "" : item.group(3);
    if (item.group(1).equals("pools")) {
      JSONObject pool = account.pools.get(id);
      if (pool == null || !action.isEmpty()) throw new Fail(404, "Pool not found.");
      if (method.equals("PUT")) {
        JSONArray cards = new JSONArray(), sent = body.getJSONArray("cards");
        for (int i = 0; i < sent.length(); i++) {
          JSONObject card = sent.getJSONObject(i); int quantity = card.getInt("quantity");
          if (catalog.byId(card.getString("scryfall_id")) == null) throw new Fail(422, "Unknown printing " + card.getString("scryfall_id") + ".");
          if (quantity < 1 || quantity > 999) throw new Fail(422, "Use 1–999 copies per printing.");
          cards.put(new JSONObject().put("scryfall_id", card.getString("scryfall_id")).put("quantity", quantity).put("section", "pool").put("finish", "normal"));
        }
        pool.put("cards", cards);
      }
      return new JSONObject().put("id", id).put("name", pool.getString("name")).put("set_code", pool.getString("set_code")).put("cards", Decks.rows(pool.getJSONArray("cards"))).put("card_count", Decks.count(pool.getJSONArray("cards")));
    }
    JSONObject deck = account.decks.get(id);
    if (deck == null) throw new Fail(404, "Deck not found.");
    switch (method + " " + action) {
      case "GET ": return Decks.view(account, deck);
      case "POST /duplicate": return new JSONObject().put("id", Decks.create(account, body.optString("name"), deck.getString("format_key"), deck.getString("ownership_mode"), new JSONArray(deck.getJSONArray("cards").toString())).getLong("id"));
      case "POST /import-preview": return Decks.preview(deck, body.optString("text"));
      case "POST /import": {
        JSONObject preview = Decks.preview(deck, body.optString("text"));
        if (!preview.getBoolean("ok")) throw new Fail(400, new JSONObject().put("detail", "Some lines are unresolved or illegal.").put("errors", preview.getJSONArray("errors")));
        deck.put("cards", Decks.merge(deck.getJSONArray("cards"), Decks.parsed(preview)));
        return Decks.view(account, deck);
      }
      case "POST /save-list": {
        if (!Decks.version(deck).equals(body.optString("expected_version"))) throw new Fail(409, "The deck changed on the server since this draft was loaded. Reload before saving.");
        JSONObject preview = Decks.preview(deck, body.optString("text"));
        if (!preview.getBoolean("ok")) throw new Fail(400, new JSONObject().put("detail", "Some lines are unresolved or illegal.").put("errors", preview.getJSONArray("errors")));
        JSONArray cards = Decks.merge(new JSONArray(), Decks.parsed(preview));
        JSONObject saved = body.has("name") ? Decks.create(account, body.getString("name"), deck.getString("format_key"), deck.getString("ownership_mode"), cards) : deck.put("cards", cards);
        return new JSONObject().put("project", Decks.view(account, saved));
      }
      case "POST /optimize-preview": return Decks.optimize(deck, body.optString("text"));
      default: throw new Fail(404, "Not found.");
    }
  }

  private static JSONObject user(Session session) throws Exception {
    return new JSONObject().put("id", session.account.id).put("email", session.account.email).put("csrf", session.csrf);
  }

  static synchronized long id() { return nextId++; }

  /** The signed-in account's collection: pages, bulk changes and offline intake. */
  static final class Inventory {
    private static final List<String> ORDERS = List.of("newest", "price_desc", "price_asc", "mana", "name", "type");

    static JSONObject page(Account account, Map<String, String> query) throws Exception {
      String order = query.getOrDefault("order", "name"), needle = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
      if (!ORDERS.contains(order)) throw new Fail(422, "Unknown sort order.");
      int size = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("page_size", "30"))));
      List<JSONObject> rows = new ArrayList<>();
      for (JSONObject row : account.inventory) {
        JSONObject card = catalog.byId(row.getString("scryfall_id"));
        if (card.getString("name").toLowerCase(Locale.ROOT).contains(needle)) rows.add(item(row, card));
      }
      Comparator<JSONObject> byName = Comparator.comparing(row -> row.optString("name"));
      Comparator<JSONObject> sort;
      switch (order) {
        case "newest": sort = Comparator.comparingLong((JSONObject row) -> row.optLong("id")).reversed(); break;
        case "price_desc": sort = Comparator.comparingDouble((JSONObject row) -> row.optDouble("unit_value", -1)).reversed(); break;
        case "price_asc": sort = Comparator.comparingDouble((JSONObject row) -> row.optDouble("unit_value", Double.MAX_VALUE)); break;
        case "mana": sort = Comparator.comparingInt((JSONObject row) -> Catalog.manaValue(row.optString("mana_cost"))); break;
        case "type": sort = Comparator.comparing((JSONObject row) -> row.optString("type_line")); break;
        default: sort = byName;
      }
      rows.sort(sort.thenComparing(byName).thenComparingLong(row -> row.optLong("id")));
      int pages = Math.max(1, (rows.size() + size - 1) / size), page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
      JSONArray items = new JSONArray();
      for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) items.put(rows.get(i));
      return new JSONObject().put("items", items).put("pagination", new JSONObject().put("page", page).put("pages", pages).put("total", rows.size()));
    }

    static JSONObject item(JSONObject row, JSONObject card) throws Exception {
      return new JSONObject().put("id", row.getLong("id")).put("name", card.getString("name")).put("quantity", row.getInt("quantity"))
        .put("set_code", card.getString("set_code").toLowerCase(Locale.ROOT)).put("collector_number", card.getString("collector_number"))
        .put("finish", row.getString("finish")).put("print_style", row.getString("finish").equals("normal") ? "Nonfoil" : row.getString("finish").equals("foil") ? "Foil" : "Etched foil")
        .put("storage_location", row.getString("storage_location")).put("unit_value", card.isNull("price") ? JSONObject.NULL : card.get("price"))
        .put("mana_cost", card.getString("mana_cost")).put("type_line", card.getString("type_line"));
    }

    static JSONObject bulk(Account account, JSONObject body) throws Exception {
      String action = body.optString("action");
      if (!List.of("quantity", "relocate", "delete").contains(action)) throw new Fail(422, "Unknown bulk action.");
      JSONArray rows = body.getJSONArray("rows");
      List<JSONObject> targets = new ArrayList<>();
      for (int i = 0; i < rows.length(); i++) {
        JSONObject sent = rows.getJSONObject(i), found = null;
        for (JSONObject row : account.inventory) if (row.getLong("id") == sent.getLong("id")) found = row;
        if (found == null) throw new Fail(404, "A selected card is no longer in your collection. Refresh and try again.");
        if (found.getInt("quantity") != sent.getInt("expected_quantity")) throw new Fail(409, catalog.byId(found.getString("scryfall_id")).getString("name") + " now has " + found.getInt("quantity") + " copies, not " + sent.getInt("expected_quantity") + ". Refresh before changing it; nothing was applied.");
        targets.add(found);
      }
      String location = null;
      if (action.equals("quantity")) { int quantity = body.optInt("quantity"); if (quantity < 1 || quantity > 9999) throw new Fail(422, "Use a quantity from 1 to 9999."); for (JSONObject row : targets) row.put("quantity", quantity); }
      else if (action.equals("relocate")) {
        JSONObject deck = account.decks.get(body.optLong("deck_id"));
        if (deck == null) throw new Fail(404, "Deck not found.");
        location = Decks.location(deck);
        for (JSONObject row : targets) row.put("storage_location", location);
      } else account.inventory.removeAll(targets);
      return new JSONObject().put("updated", targets.size()).put("storage_location", location == null ? JSONObject.NULL : location);
    }

    static JSONObject intake(Account account, JSONObject body) throws Exception {
      String operation = body.optString("operation_id"), id = body.optString("scryfall_id");
      if (operation.isEmpty()) throw new Fail(400, "operation_id is required.");
      JSONObject card = catalog.byId(id);
      if (card == null) throw new Fail(422, "Unknown printing.");
      int quantity = body.optInt("quantity", 0), expected = body.optInt("expected_quantity", -1);
      if (quantity < 1 || quantity > 9999 || expected < 0) throw new Fail(400, "Use 1–9999 copies and an existing quantity of 0 or more.");
      String finish = body.optString("finish"), condition = body.optString("condition"), language = body.optString("language"), location = body.optString("storage_location").trim();
      if (!List.of("normal", "foil", "etched").contains(finish) || !List.of("NM", "LP", "MP", "HP", "DMG").contains(condition) || !language.matches("[a-z]{2,3}") || location.length() > 120)
        throw new Fail(422, "Check finish, condition, language and storage location.");
      JSONObject bucket = null;
      for (JSONObject row : account.inventory) if (row.getString("scryfall_id").equals(id) && row.getString("finish").equals(finish) && row.getString("condition").equals(condition)
          && row.getString("language").equals(language) && row.getString("storage_location").equals(location)) bucket = row;
      int current = bucket == null ? 0 : bucket.getInt("quantity");
      if (account.operations.contains(operation)) return new JSONObject().put("applied", false).put("quantity", current);
      if (current != expected) throw new Fail(409, new JSONObject().put("detail", "This bucket holds " + current + " copies, not " + expected + ". Review before adding.").put("current_quantity", current));
      if (bucket == null) { bucket = new JSONObject().put("id", id()).put("scryfall_id", id).put("quantity", 0).put("finish", finish).put("condition", condition).put("language", language).put("storage_location", location); account.inventory.add(bucket); }
      bucket.put("quantity", current + quantity);
      account.operations.add(operation);
      return new JSONObject().put("applied", true).put("quantity", current + quantity);
    }
  }
}
