// Stand-in for the magazine publisher's server and the DTC subscription API, written for this
// project's tests and its start command. It serves the catalog in stubs/server/data, grants
// entitlements only through the setters a test calls, and records what the app reports.
package com.lanrevel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {

    private static final String MAG = "/api/magazines/1042";
    private static final String MAG_V2 = "/api/v2/magazines/1042";
    private static final String DTC = "/dtc/purchase-history/";
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2026, 1, 1, 0, 0);
    private static final List<String> TEXT_TYPES = Arrays.asList("html", "xml", "css", "txt", "json", "js");

    private final HttpServer server;
    private final ServerSocket front;
    private final ExecutorService executor;
    private final Path dataDir;
    private final String baseUrl;

    private Map<String, Object> details;
    private List<Object> issues;
    private List<Object> resources;
    private final Map<String, byte[]> zips = new HashMap<>();

    // entitlements, set by tests only; owners are "device:<device_id>" or "user:<userId>"
    private final Set<String> verifiedTokens = new HashSet<>();
    private final Set<String> bonusCodes = new HashSet<>();
    private final Map<String, String> validationCodes = new HashMap<>();
    private final Map<String, List<Object>> dtcHistory = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Set<String>> purchases = new HashMap<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private int nextUserId = 1001;
    private String failing; // path prefix answered 503, set by tests only

    // what the app reported
    private final List<Map<String, String>> registrations = new ArrayList<>();
    private final List<Map<String, String>> pushStatuses = new ArrayList<>();
    private final List<Map<String, String>> errorReports = new ArrayList<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private static final class Account {
        int id;
        String email, password, name, token;
        boolean subscriber;
    }

    private static final class Response {
        int status = 200;
        String type = "application/json";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private StubServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        baseUrl = "http://localhost:" + front.getLocalPort();
        try {
            loadData();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException | RuntimeException e) {
            front.close();
            throw e;
        }
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts on loopback; port 0 picks a free port. Reads the data folder and builds the zips. */
    public static StubServer start(int port, Path dataDir) {
        try {
            StubServer s = new StubServer(port, dataDir);
            s.server.start();
            Thread accept = new Thread(s::acceptLoop, "stub-server-front");
            accept.setDaemon(true);
            accept.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return baseUrl; }

    public int port() { return front.getLocalPort(); }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stub publisher server for magazine 1042 on " + s.baseUrl()
                + " (data " + data.toAbsolutePath().normalize() + ")");
        System.out.println("Recording registrations, push statuses, error reports and events here. Ctrl-C stops it.");
        new CountDownLatch(1).await();
    }

    // ---- entitlement setters (tests only) ----

    public synchronized void addVerifiedPurchaseToken(String purchaseToken) { verifiedTokens.add(purchaseToken); }
    public synchronized void addBonusCode(String code) { bonusCodes.add(code); }
    public synchronized void addValidationCode(String code, String productId) { validationCodes.put(code, productId); }

    /** subscriptionsJsonArray is the inner array answered for this code, e.g. [{"created_at":..}]. */
    public synchronized void addDtcHistory(String code, String subscriptionsJsonArray) {
        Object parsed = Json.parse(subscriptionsJsonArray);
        if (!(parsed instanceof List)) throw new IllegalArgumentException("addDtcHistory needs a JSON array");
        dtcHistory.put(code, asList(parsed));
    }

    public synchronized void addAccount(String email, String password, String name, boolean subscriber) {
        Account a = new Account();
        a.id = nextUserId++;
        a.email = email;
        a.password = password;
        a.name = name;
        a.subscriber = subscriber;
        a.token = "tok" + md5(a.id + ":" + email + ":" + password).substring(0, 16);
        accounts.put(email.toLowerCase(), a);
    }

    /** Answers 503 to every path starting with the prefix ("/": the server is down); null or reset() ends it. */
    public synchronized void setFailing(String pathPrefix) { failing = pathPrefix; }

    // ---- what was recorded ----

    /** Forgets every entitlement and record, as a new start would. */
    public synchronized void reset() {
        for (Collection<?> c : Arrays.asList(verifiedTokens, bonusCodes, registrations, pushStatuses, errorReports, events, requests)) {
            c.clear();
        }
        for (Map<?, ?> m : Arrays.asList(validationCodes, dtcHistory, accounts, purchases, subscriptions)) {
            m.clear();
        }
        failing = null;
    }

    public synchronized List<Map<String, String>> registrations() { return new ArrayList<>(registrations); }
    public synchronized List<Map<String, String>> pushStatuses() { return new ArrayList<>(pushStatuses); }
    public synchronized List<Map<String, String>> errorReports() { return new ArrayList<>(errorReports); }
    public synchronized List<Map<String, String>> events() { return new ArrayList<>(events); }
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    // ---- data ----

    private void loadData() throws IOException {
        String text = new String(Files.readAllBytes(dataDir.resolve("magazine.json")), StandardCharsets.UTF_8);
        Map<String, Object> all = asMap(Json.parse(text.replace("${SERVER}", baseUrl)));
        details = asMap(all.get("details"));
        issues = asList(all.get("issues"));
        resources = asList(all.get("resources"));
        Path issuesDir = dataDir.resolve("issues");
        if (Files.isDirectory(issuesDir)) {
            for (Path folder : sortedChildren(issuesDir)) {
                if (Files.isDirectory(folder)) {
                    zips.put(folder.getFileName() + ".zip", buildZip(folder));
                }
            }
        }
    }

    // One top folder per zip, directory entries before their files, fixed times: stable bytes.
    private byte[] buildZip(Path folder) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            addToZip(zos, folder, folder.getFileName() + "/");
        }
        return bos.toByteArray();
    }

    private void addToZip(ZipOutputStream zos, Path dir, String prefix) throws IOException {
        ZipEntry dirEntry = new ZipEntry(prefix);
        dirEntry.setTimeLocal(ZIP_TIME);
        zos.putNextEntry(dirEntry);
        zos.closeEntry();
        for (Path child : sortedChildren(dir)) {
            String name = child.getFileName().toString();
            if (Files.isDirectory(child)) {
                addToZip(zos, child, prefix + name + "/");
                continue;
            }
            byte[] bytes = Files.readAllBytes(child);
            if (TEXT_TYPES.contains(extension(name))) {
                bytes = new String(bytes, StandardCharsets.UTF_8).replace("${SERVER}", baseUrl)
                        .getBytes(StandardCharsets.UTF_8);
            }
            ZipEntry e = new ZipEntry(prefix + name);
            e.setTimeLocal(ZIP_TIME);
            zos.putNextEntry(e);
            zos.write(bytes);
            zos.closeEntry();
        }
    }

    private static List<Path> sortedChildren(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> !p.getFileName().toString().startsWith("."))
                    .sorted().collect(Collectors.toList());
        }
    }

    // ---- front relay ----
    // com.sun.net.httpserver answers 400 to request lines java.net.URI cannot parse, such as the
    // raw "||" OkHttp leaves in the events' custom_vars. The public port is this loopback relay:
    // it percent-encodes such characters in the request line, asks for "Connection: close" (one
    // request per connection) and copies all other bytes unchanged to and from the HttpServer.

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                executor.execute(() -> relay(client));
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or the executor is shut down
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client;
             Socket inner = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            BufferedInputStream in = new BufferedInputStream(c.getInputStream());
            String head = readHead(in);
            int eol = head.indexOf("\r\n");
            if (eol < 0) return;
            String headers = head.substring(eol).replaceAll("(?i)\r\nconnection:[^\r\n]*", "");
            OutputStream up = inner.getOutputStream();
            up.write((repairRequestLine(head.substring(0, eol)) + "\r\nConnection: close" + headers)
                    .getBytes(StandardCharsets.ISO_8859_1));
            up.flush();
            executor.execute(() -> copy(in, up));
            copy(inner.getInputStream(), c.getOutputStream());
        } catch (IOException | RuntimeException e) {
            // client went away
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while (sb.length() < 65536 && (b = in.read()) >= 0) {
            sb.append((char) b);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) break;
        }
        return sb.toString();
    }

    static String repairRequestLine(String line) {
        int first = line.indexOf(' ');
        int last = line.lastIndexOf(' ');
        if (first < 0 || last <= first) return line;
        String target = line.substring(first + 1, last);
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < target.length(); k++) {
            char ch = target.charAt(k);
            boolean badEscape = ch == '%' && !(k + 2 < target.length()
                    && Character.digit(target.charAt(k + 1), 16) >= 0 && Character.digit(target.charAt(k + 2), 16) >= 0);
            if (ch <= 0x20 || ch >= 0x7f || "\"<>\\^`{|}".indexOf(ch) >= 0 || badEscape) {
                sb.append(String.format("%%%02X", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return line.substring(0, first + 1) + sb + line.substring(last);
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(readBody(ex), bodyCharset(ex));
            synchronized (this) {
                requests.add(method + " " + path);
                System.out.println("[stub] request " + method + " " + path);
                r = failing != null && path.startsWith(failing) ? json(503, error("Service unavailable"))
                        : route(path, query, form, ex.getRequestHeaders().getFirst("Range"));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            r = json(500, error("Stub server failure: " + e));
        }
        try {
            send(ex, r, "HEAD".equals(ex.getRequestMethod()));
        } finally {
            ex.close();
        }
    }

    private Response route(String path, Map<String, String> query, Map<String, String> form, String range)
            throws IOException {
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);

        if (path.startsWith("/files/")) return file(path.substring("/files/".length()), range);
        if (path.startsWith("/zips/")) {
            byte[] zip = zips.get(path.substring("/zips/".length()));
            return zip == null ? notFound(path) : bytes(zip, "application/zip", range);
        }
        for (String base : new String[] {MAG + "/products", MAG_V2 + "/products"}) {
            if (path.equals(base)) return ok(catalog(form));
            if (path.startsWith(base + "/")) {
                String[] parts = path.substring(base.length() + 1).split("/");
                if (parts.length == 1 && parts[0].equals("android_purchase")) return ok(playPurchase(form, false));
                if (parts.length == 1) return ok(product(parts[0], form));
                if (parts.length == 2) return ok(productWithHash(parts[0], parts[1], form));
            }
        }
        switch (path) {
            case MAG + "/subscriptions": return ok(bonusCode(form));
            case MAG + "/subscriptions/android_purchase": return ok(playPurchase(form, true));
            case MAG + "/subscriptions/free_subscription": return ok(freeSubscription(form));
            case MAG + "/users":
                record(registrations, "registration", form);
                return ok(success("Device registered"));
            case MAG + "/users/signIn": return ok(signIn(form));
            case MAG + "/users/signUp": return ok(signUp(form));
            case MAG + "/users/resetPassword": return ok(resetPassword(form));
            case "/api/push":
                record(pushStatuses, "push status", form);
                return ok(success("Push status saved"));
            case "/api/errors":
                record(errorReports, "error report", form);
                return ok(success("Error logged"));
            case "/api/v2/index.php":
                return ok("validate".equals(query.get("a")) ? validate(form) : error("Unknown action"));
            case "/events/log":
                record(events, "event", query);
                return ok(Json.obj("status", "success"));
            default:
        }
        if (path.startsWith(DTC) && path.length() > DTC.length()) return ok(dtc(path.substring(DTC.length()), form));
        return notFound(path);
    }

    // ---- endpoints ----

    private Object catalog(Map<String, String> form) {
        Map<String, Object> d = new LinkedHashMap<>(details);
        d.put("status", isSubscribed(form) ? 1 : 0);
        List<Object> list = new ArrayList<>();
        for (Object o : issues) {
            Map<String, Object> issue = new LinkedHashMap<>(asMap(o));
            issue.put("purchased", hasPurchased(form, str(issue, "androidProductId")));
            list.add(issue);
        }
        return success(Json.obj("details", d, "issues", list, "resources", resources));
    }

    private Object product(String productId, Map<String, String> form) {
        Map<String, Object> issue = findIssue(productId);
        if (issue == null) return error("Unknown product: " + productId);
        boolean subscribersOnly = bool(issue, "isSubscribersOnly");
        boolean allowed = bool(issue, "isFree") || hasPurchased(form, str(issue, "androidProductId"))
                || (subscribersOnly && isSubscribed(form));
        if (!allowed) {
            return error(subscribersOnly ? "This issue is available to active subscribers only."
                    : "This issue has not been purchased on this device.");
        }
        return withZip(issue, form);
    }

    private Object productWithHash(String productId, String hash, Map<String, String> form) {
        Map<String, Object> issue = findIssue(productId);
        if (issue == null) return error("Unknown product: " + productId);
        String expected = md5("mca" + str(issue, "issueNo") + "------" + str(issue, "androidProductId") + "product");
        return expected.equals(hash) ? withZip(issue, form) : error("Invalid download link.");
    }

    private Object withZip(Map<String, Object> issue, Map<String, String> form) {
        String zipName = "issue" + str(issue, "issueNo") + ".zip";
        if (!zips.containsKey(zipName)) return error("No content is available for this issue yet.");
        Map<String, Object> result = new LinkedHashMap<>(issue);
        result.put("purchased", hasPurchased(form, str(issue, "androidProductId")));
        result.put("zipPath", baseUrl + "/zips/" + zipName);
        return success(result);
    }

    private Object playPurchase(Map<String, String> form, boolean subscription) {
        String data = form.get("responseData");
        if (data == null || data.isEmpty()) return error("The purchase data is missing.");
        Map<String, Object> purchase;
        try {
            purchase = asMap(Json.parse(data));
        } catch (RuntimeException e) {
            return error("The purchase data is not a Play purchase.");
        }
        String token = str(purchase, "purchaseToken");
        if (token == null || !verifiedTokens.contains(token)) {
            return error("The purchase could not be verified with Google Play.");
        }
        List<String> ids = new ArrayList<>();
        if (purchase.get("productId") != null) ids.add(str(purchase, "productId"));
        if (purchase.get("productIds") instanceof List) {
            for (Object o : (List<?>) purchase.get("productIds")) ids.add(String.valueOf(o));
        }
        if (ids.isEmpty()) return error("The purchase names no product.");
        for (String id : ids) {
            if (subscription ? findSubscription(id) == null : findIssue(id) == null) {
                return error("Unknown " + (subscription ? "subscription" : "issue") + " product: " + id);
            }
        }
        for (String id : ids) {
            if (subscription) {
                grant(subscriptions, form, id, "subscription");
            } else {
                grant(purchases, form, str(findIssue(id), "androidProductId"), "issue purchase");
            }
        }
        return success(Json.obj("productId", ids.get(0)));
    }

    private Object freeSubscription(Map<String, String> form) {
        String id = form.getOrDefault("productId", "");
        if (findSubscription(id) == null || !id.endsWith("subscriptionfree")) {
            return error("Not a free subscription product: " + id);
        }
        grant(subscriptions, form, id, "free subscription");
        return success(Json.obj("productId", id));
    }

    private Object bonusCode(Map<String, String> form) {
        if (!"bonus_code".equals(form.get("type"))) return error("Unsupported subscription type.");
        String code = form.getOrDefault("receipt", "");
        if (!bonusCodes.contains(code)) return error("Invalid bonus code");
        grant(subscriptions, form, "bonus:" + code, "bonus code subscription");
        return success("Bonus code accepted, you are now subscribed.");
    }

    private Object validate(Map<String, String> form) {
        String code = form.getOrDefault("validationCode", "");
        String productId = validationCodes.get(code);
        Map<String, Object> issue = productId == null ? null : findIssue(productId);
        if (issue == null) return error("Invalid validation code.");
        grant(purchases, form, str(issue, "androidProductId"), "validation code unlock");
        return success(Json.obj("productId", str(issue, "androidProductId"), "issueNo", str(issue, "issueNo")));
    }

    private Object dtc(String code, Map<String, String> form) {
        if (form.getOrDefault("key", "").isEmpty()) return Json.obj("error", "Missing API key");
        List<Object> history = dtcHistory.getOrDefault(code, new ArrayList<>());
        return Json.obj("PurchaseHistory", Json.obj("Subscriptions", Collections.singletonList(history)));
    }

    private Object signIn(Map<String, String> form) {
        Account a = accounts.get(form.getOrDefault("email", "").toLowerCase());
        if (a == null || !a.password.equals(form.get("password"))) return error("Wrong email or password.");
        return success(Json.obj("userId", a.id, "password", a.token));
    }

    private Object signUp(Map<String, String> form) {
        String name = form.getOrDefault("name", "").trim();
        String email = form.getOrDefault("email", "").trim();
        String password = form.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return error("Name, email and password are required.");
        }
        if (accounts.containsKey(email.toLowerCase())) return error("An account with this email already exists.");
        addAccount(email, password, name, false);
        System.out.println("[stub] account created " + email);
        Account a = accounts.get(email.toLowerCase());
        return success(Json.obj("userId", a.id, "password", a.token));
    }

    private Object resetPassword(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        if (email.isEmpty()) return error("Email is required.");
        if (!accounts.containsKey(email.toLowerCase())) return error("No account is registered with " + email + ".");
        return success("Password reset instructions were sent to " + email + ".");
    }

    // ---- entitlements ----

    private Account signedIn(Map<String, String> form) {
        String userId = form.get("user_id");
        String password = form.get("password");
        if (userId == null || password == null) return null;
        for (Account a : accounts.values()) {
            if (String.valueOf(a.id).equals(userId) && (a.token.equals(password) || a.password.equals(password))) {
                return a;
            }
        }
        return null;
    }

    private List<String> owners(Map<String, String> form) {
        List<String> owners = new ArrayList<>();
        owners.add("device:" + form.getOrDefault("device_id", ""));
        Account a = signedIn(form);
        if (a != null) owners.add("user:" + a.id);
        return owners;
    }

    private void grant(Map<String, Set<String>> table, Map<String, String> form, String item, String what) {
        for (String owner : owners(form)) {
            table.computeIfAbsent(owner, k -> new HashSet<>()).add(item);
        }
        System.out.println("[stub] " + what + " recorded: " + item + " for " + owners(form));
    }

    private boolean isSubscribed(Map<String, String> form) {
        Account a = signedIn(form);
        if (a != null && a.subscriber) return true;
        for (String owner : owners(form)) {
            if (!subscriptions.getOrDefault(owner, Collections.emptySet()).isEmpty()) return true;
        }
        return false;
    }

    private boolean hasPurchased(Map<String, String> form, String productId) {
        for (String owner : owners(form)) {
            if (purchases.getOrDefault(owner, Collections.emptySet()).contains(productId)) return true;
        }
        return false;
    }

    private Map<String, Object> findIssue(String productId) {
        for (Object o : issues) {
            Map<String, Object> issue = asMap(o);
            if (productId.equals(str(issue, "androidProductId")) || productId.equals(str(issue, "productID"))) {
                return issue;
            }
        }
        return null;
    }

    private Map<String, Object> findSubscription(String productId) {
        for (Object o : asList(details.get("androidMagproducts"))) {
            if (productId.equals(str(asMap(o), "androidProductId"))) return asMap(o);
        }
        return null;
    }

    private void record(List<Map<String, String>> list, String kind, Map<String, String> fields) {
        list.add(Collections.unmodifiableMap(new LinkedHashMap<>(fields)));
        System.out.println("[stub] " + kind + " " + fields);
    }

    // ---- responses ----

    private static Map<String, Object> success(Object result) {
        return Json.obj("status", "success", "result", result);
    }

    private static Map<String, Object> error(String message) {
        return Json.obj("status", "error", "result", message);
    }

    private static Response ok(Object body) {
        return json(200, body);
    }

    private static Response json(int status, Object body) {
        Response r = new Response();
        r.status = status;
        r.body = Json.write(body).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Response notFound(String path) {
        return json(404, error("Not found: " + path));
    }

    private Response file(String relative, String range) throws IOException {
        Path root = dataDir.resolve("files").toAbsolutePath().normalize();
        Path p = root.resolve(relative).normalize();
        if (!p.startsWith(root) || !Files.isRegularFile(p)) return notFound("/files/" + relative);
        return bytes(Files.readAllBytes(p), TYPES.getOrDefault(extension(p.toString()), "application/octet-stream"), range);
    }

    // Whole body, or with "Range: bytes=N-" / "bytes=N-M" a 206 with the remaining bytes.
    private static Response bytes(byte[] data, String type, String range) {
        Response r = new Response();
        r.type = type;
        r.body = data;
        r.headers.put("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) return r;
        String spec = range.substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        long start, end;
        try {
            // A suffix range such as bytes=-500 does not get the last 500 bytes: the whole body
            // comes back with 200. An end past the last byte is clamped as HTTP specifies, so
            // bytes=10-99 on 50 bytes gives 206 with bytes 10-49/50.
            if (dash <= 0) return r;
            start = Long.parseLong(spec.substring(0, dash));
            end = dash == spec.length() - 1 ? data.length - 1
                    : Math.min(data.length - 1, Long.parseLong(spec.substring(dash + 1)));
        } catch (NumberFormatException e) {
            return r;
        }
        if (start >= data.length || start > end) {
            r.status = 416;
            r.body = new byte[0];
            r.headers.put("Content-Range", "bytes */" + data.length);
            return r;
        }
        r.status = 206;
        r.body = Arrays.copyOfRange(data, (int) start, (int) end + 1);
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return r;
    }

    private static void send(HttpExchange ex, Response r, boolean head) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Connection", "close"); // the relay carries one request per connection
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (head || r.body.length == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(r.body.length));
            ex.sendResponseHeaders(r.status, -1);
            return;
        }
        ex.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static final Map<String, String> TYPES = Map.of("png", "image/png", "pdf", "application/pdf",
            "html", "text/html; charset=utf-8", "xml", "application/xml", "json", "application/json", "zip", "application/zip");

    // ---- helpers ----

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    // Form values are decoded in the charset the client names (Apache names ISO-8859-1), else UTF-8.
    private static Charset bodyCharset(HttpExchange ex) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(type);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    private static Map<String, String> parseForm(String raw, Charset charset) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            m.put(decode(kv[0], charset), kv.length > 1 ? decode(kv[1], charset) : "");
        }
        return m;
    }

    private static String decode(String s, Charset charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("expected a JSON object");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean bool(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return Boolean.TRUE.equals(v) || "true".equals(v) || Long.valueOf(1).equals(v);
    }
}
