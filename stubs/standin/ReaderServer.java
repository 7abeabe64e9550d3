// Stand-in for the reader service the app talks to, which can't be had: the paths listed in
// com.tordenex.main.config.ApiUrls (sign-in, sign-up, password recovery, logout, the bookshelf,
// plans, access codes, returning borrowed books, reading positions, book details, sync, invites,
// groups through GroupRoutes)
// plus the files its answers point to, on the JDK's HttpServer bound to 127.0.0.1. The app finds
// it through the system property "api.base.url" = baseUrl(). Everything is answered from the
// records in ReaderData (seeded from stubs/standin/data, or the folder named by the system
// property "standin.data") and what the request sent. Errors are {"error": code, "message": text}
// with the codes the app's ErrorCodeHandler routes.
//
// Files (not ApiUrls paths; the answers name them):
//   GET /files/users/{userId}.png          the user image (imageUrl)
//   GET /files/covers/{bookId}.png         a cover
//   GET /files/books/{isbn}.epub           the book in the app's encrypted format (download_url)
//   GET /files/books/{isbn}.db             its search database (download_url with ".db")
//   GET /files/content/{bookId}/{path}    the book's files, its table of contents among them (src_url;
//                                          opcr_url, the book's online base: widgets, online enrichments)
// and POST /books/{bookId}/annotations/media: an annotation's media file (multipart: filename,
// annotationId, fileId; AnnotationUploader's address), kept per user; the answer's "error" is "0".
// The group paths are GroupRoutes'. Paths of ApiUrls not served here (quiz, /ajax, /quiz, xAPI
// statements) answer 404.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tordenex.tracking.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public final class ReaderServer {

    /** The app's R.string.passwordEncryption. */
    private static final String PASSWORD_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final ReaderData data;
    private final GroupRoutes groups;
    private final PrivateKey loginKey;
    private final Path bookTree;
    private final String packageDocPath;
    private final byte[] searchDb;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    /** Annotation media uploaded: user id/book id/annotation id/file id ("" for a recording) -> the file. */
    private final Map<String, byte[]> media = new HashMap<>();

    /** An answer cut short: thrown by the handlers (and GroupRoutes'), sent as it is. */
    static final class Failure extends Exception {
        final Answer answer;

        Failure(Answer answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }

    static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private ReaderServer(int port) throws Exception {
        Path folder = Paths.get(System.getProperty("standin.data", "stubs/standin/data"));
        data = new ReaderData(folder);
        groups = new GroupRoutes(data);
        loginKey = readPrivateKey(folder.resolve("login_private_key.pem"));
        bookTree = folder.resolve("book").normalize();
        packageDocPath = BookFiles.packageDocPath(bookTree);
        byte[] zip = BookFiles.zipTree(bookTree);
        for (ReaderData.Book book : data.books.values()) {
            book.passPhrase = BookFiles.newPassPhrase();
            book.file = BookFiles.encrypt(zip, book.passPhrase);
        }
        searchDb = Files.readAllBytes(folder.resolve("search.db"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the server on the port (0: a free one). */
    public static ReaderServer start(int port) throws IOException {
        try {
            return new ReaderServer(port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("the stand-in server could not start: " + e, e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ReaderServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---- test hooks ----

    /** The recovery code last "mailed" to the user, or null. */
    public String lastRecoveryCode(String userName) {
        synchronized (data) {
            return data.mailbox.get(userName.trim().toLowerCase(Locale.ROOT));
        }
    }

    /** The reading position last saved for the user's book (the body of its lastread call), or null. */
    public String lastRead(String userName, String bookId) {
        synchronized (data) {
            ReaderData.User user = data.findByUserName(userName);
            return user == null ? null : data.lastRead.get(user.id + "/" + bookId);
        }
    }

    /** Adds an annotation to what the user's book syncs, as a sync from another device would. */
    public void addAnnotation(String userName, String bookId, JSONObject annotation) {
        synchronized (data) {
            ReaderData.SyncState state = data.syncState(data.findByUserName(userName).id, bookId);
            state.annotations.put(annotation.optString("id"), annotation);
            state.annotationTimes.put(annotation.optString("id"), System.currentTimeMillis());
        }
    }

    /** The media file uploaded for the user's annotation (fileId "" for a recording), or null. */
    public byte[] media(String userName, String bookId, String annotationId, String fileId) {
        synchronized (data) {
            return media.get(data.findByUserName(userName).id + "/" + bookId + "/" + annotationId + "/" + fileId);
        }
    }

    /** Ends every session of the user: the next call with its token answers "-1". */
    public void expireTokens(String userName) {
        synchronized (data) {
            ReaderData.User user = data.findByUserName(userName);
            if (user != null) {
                data.tokens.values().removeIf(user.id::equals);
            }
        }
    }

    /** Requests whose app-version header is below this answer "999". */
    public void setMinAppVersion(String version) {
        synchronized (data) {
            data.minAppVersion = version;
        }
    }

    /** Puts the shelves back as seeded: books borrowed, returned or added by a code since are undone. */
    public void restoreShelves() {
        synchronized (data) {
            data.subscriptions.clear();
            data.subscriptions.addAll(data.seededSubscriptions);
        }
    }

    /** Forgets reading positions, synced annotations and their media, and bookmarks (none are seeded). */
    public void restoreReading() {
        synchronized (data) {
            data.lastRead.clear();
            data.sync.clear();
            media.clear();
        }
    }

    /** Puts the groups back as seeded: groups made, joined, left, edited or deleted since are undone. */
    public void restoreGroups() throws Exception {
        synchronized (data) {
            groups.restore();
        }
    }

    /** Adds a user as sign-up does; returns the user id. */
    public String addUser(String userName, String password, String name) throws Exception {
        synchronized (data) {
            return register(userName, password, name, "").id;
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            synchronized (data) {
                try {
                    answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                            exchange.getRequestHeaders(), body, raw);
                } catch (Failure failure) {
                    answer = failure.answer;
                }
            }
        } catch (Exception e) {
            answer = error(500, "1002", "The stand-in server failed: " + e);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            if (answer.body.length > 0) {
                exchange.getResponseBody().write(answer.body);
            }
        } finally {
            exchange.close();
        }
    }

    private Answer route(String method, String path, String query, Headers headers, String body, byte[] raw) throws Exception {
        String appVersion = headers.getFirst("app-version");
        if (appVersion != null && ReaderData.compareVersions(appVersion, data.minAppVersion) < 0) {
            throw fail(426, "999", "This version of the app is no longer supported. Please install the latest version.");
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String[] p = path.substring(1).split("/");
        String route = p[0];
        if (route.equals("files") && p.length >= 3) {
            expect(method, "GET");
            return file(p);
        }
        if (route.equals("user") && p.length >= 2) {
            String what = String.join("/", java.util.Arrays.copyOfRange(p, 1, p.length));
            switch (what) {
                case "login":
                    expect(method, "POST");
                    return login(parse(body));
                case "register":
                    expect(method, "POST");
                    return signUp(parse(body));
                case "password/recover":
                    expect(method, "POST");
                    return recover(parse(body));
                case "password/reset":
                    expect(method, "POST");
                    return reset(parse(body));
                case "logout":
                    expect(method, "POST");
                    return logout(headers);
                default:
                    break;
            }
        }
        if (route.equals("users") && p.length >= 3) {
            ReaderData.User user = authorize(headers);
            if (!p[1].equals(user.id)) {
                throw fail(401, "-1", "This session belongs to another user. Please sign in again.");
            }
            String what = p[2];
            if (what.equals("bookshelf") && p.length == 3) {
                expect(method, "POST");
                return bookshelf(user, parse(body));
            }
            if (what.equals("plans") && p.length == 4) {
                expect(method, "GET");
                return plan(user, p[3]);
            }
            if (what.equals("redeem") && p.length == 3) {
                expect(method, "POST");
                return redeem(user, parse(body));
            }
            if (what.equals("library") && p.length == 4 && p[3].equals("return")) {
                expect(method, "POST");
                return returnBook(user, parse(body));
            }
            if (what.equals("books") && p.length == 5 && p[4].equals("lastread")) {
                expect(method, "POST");
                return lastRead(user, p[3], body);
            }
        }
        if (route.equals("books") && p.length == 3 && (p[2].equals("details") || p[2].equals("sync"))) {
            ReaderData.User user = authorize(headers);
            if (p[2].equals("details")) {
                expect(method, "GET");
                return details(user, p[1], "true".equalsIgnoreCase(headers.getFirst("ignoreSubscriptionCheck")));
            }
            expect(method, "POST");
            return sync(user, p[1], parse(body));
        }
        if (route.equals("books") && p.length == 4 && p[2].equals("annotations") && p[3].equals("media")) {
            ReaderData.User user = authorize(headers);
            expect(method, "POST");
            return media(user, p[1], headers.getFirst("Content-Type"), raw);
        }
        if (GroupRoutes.handles(p)) {
            return groups.route(method, p, query, authorize(headers), parse(body));
        }
        if (route.equals("invites") && p.length == 2) {
            expect(method, "GET");
            return invite(p[1], headers.getFirst("accessToken"));
        }
        throw fail(404, "404", "The stand-in server has no " + method + " " + path + ".");
    }

    // ---- users ----

    private Answer login(JSONObject in) throws Exception {
        ReaderData.User user;
        if ("3".equals(in.optString("authenticationMode"))) {
            user = data.users.get(in.optString("userId"));
            if (user == null) {
                throw fail(404, "23", "No account exists for this user.");
            }
            String token = in.optString("accessToken", "");
            String passCode = in.optString("oneTimePassCode", "");
            boolean verified = (!token.isEmpty() && (token.equals(user.ssoToken) || user.id.equals(data.tokens.get(token))))
                    || (!passCode.isEmpty() && user.oneTimePassCodes.remove(passCode));
            if (!verified) {
                throw fail(401, "32", "The sign-in link could not be verified.");
            }
        } else {
            String userName = in.has("userName") ? in.optString("userName") : in.optString("name");
            user = data.findByUserName(userName);
            String password = decryptPassword(in.optString("password"));
            if (user == null || password == null || !password.equals(user.password)) {
                throw fail(401, "1", "Wrong user name or password.");
            }
            String organizationCode = in.optString("organizationCode", "");
            if (!organizationCode.isEmpty() && !organizationCode.equalsIgnoreCase(user.organizationCode)) {
                throw fail(401, "36", "The organization code is not valid.");
            }
        }
        String deviceId = in.optString("deviceId", "");
        JSONObject deviceInfo = in.optJSONObject("deviceInfo");
        if (deviceId.isEmpty() && deviceInfo != null) {
            deviceId = deviceInfo.optString("id", "");
        }
        if (!deviceId.isEmpty() && !user.devices.contains(deviceId)) {
            if (user.devices.size() >= user.maxDevices) {
                throw fail(403, "2", "This account is already in use on " + user.maxDevices + " devices.");
            }
            user.devices.add(deviceId);
        }
        String token = data.newToken();
        data.tokens.put(token, user.id);
        JSONObject out = new JSONObject();
        out.put("userId", user.id);
        out.put("accessToken", token);
        out.put("name", user.name);
        out.put("userName", user.userName);
        out.put("role", user.role);
        out.put("email", user.userName);
        out.put("organizationCode", user.organizationCode);
        String orgId = data.organizations.get(user.organizationCode.toLowerCase(Locale.ROOT));
        out.put("orgId", orgId == null ? "" : orgId);
        out.put("imageUrl", baseUrl + "/files/users/" + user.id + ".png");
        out.put("deviceId", deviceId);
        out.put("loggedIn", true);
        return json(200, out);
    }

    private String decryptPassword(String sent) {
        try {
            Cipher cipher = Cipher.getInstance(PASSWORD_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, loginKey);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(sent)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private Answer signUp(JSONObject in) throws Exception {
        ReaderData.User user = register(in.optString("userName", ""), in.optString("password", ""),
                in.optString("name", ""), in.optString("orgCode", ""));
        JSONObject out = success("The account was created.");
        out.put("userId", user.id);
        return json(200, out);
    }

    private ReaderData.User register(String userName, String password, String name, String organizationCode) throws Exception {
        userName = userName.trim();
        if (userName.isEmpty() || password.isEmpty()) {
            throw fail(400, "29", "A user name and a password are needed.");
        }
        if (data.findByUserName(userName) != null) {
            throw fail(409, "35", "This user name is already taken.");
        }
        if (!organizationCode.isEmpty() && !data.organizations.containsKey(organizationCode.toLowerCase(Locale.ROOT))) {
            throw fail(400, "36", "The organization code is not valid.");
        }
        return data.newUser(data.newId("u"), userName, password, name.trim().isEmpty() ? userName : name.trim(),
                data.newUser.optString("role", "1"), organizationCode, data.newUser.optInt("maxDevices", 1),
                data.newUser.getJSONArray("memberships"), System.currentTimeMillis());
    }

    private Answer recover(JSONObject in) throws Exception {
        ReaderData.User user = data.findByUserName(in.optString("userName", ""));
        if (user == null) {
            throw fail(404, "23", "No account exists with this user name.");
        }
        String code;
        do {
            code = String.format("%06d", data.random.nextInt(1000000));
        } while (data.recoveryCodes.containsKey(code));
        data.recoveryCodes.values().removeIf(user.id::equals);
        data.recoveryCodes.put(code, user.id);
        // the "mail": kept for the tests, and shown on the console
        data.mailbox.put(user.userName.toLowerCase(Locale.ROOT), code);
        System.out.println("standin: recovery code for " + user.userName + ": " + code);
        return json(200, success("A recovery code was sent to " + user.userName + "."));
    }

    private Answer reset(JSONObject in) throws Exception {
        String code = in.optString("recoveryCode", "").trim();
        String userId = data.recoveryCodes.get(code);
        if (userId == null) {
            throw fail(400, "31", "The recovery code is not valid.");
        }
        String password = in.optString("newPassword", "");
        if (password.isEmpty()) {
            throw fail(400, "29", "A new password is needed.");
        }
        data.users.get(userId).password = password;
        data.recoveryCodes.remove(code);
        data.tokens.values().removeIf(userId::equals);
        return json(200, success("The password was changed."));
    }

    private Answer logout(Headers headers) throws Exception {
        String token = headers.getFirst("accessToken");
        if (token != null) {
            data.tokens.remove(token);
        }
        return json(200, success("Signed out."));
    }

    private ReaderData.User authorize(Headers headers) throws Failure {
        String token = headers.getFirst("accessToken");
        String userId = token == null ? null : data.tokens.get(token);
        if (userId == null) {
            throw fail(401, "-1", "Your session has ended. Please sign in again.");
        }
        return data.users.get(userId);
    }

    // ---- library ----

    private Answer bookshelf(ReaderData.User user, JSONObject in) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray sent = in.optJSONArray("books");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject book = sent.optJSONObject(i);
            JSONObject location = book == null ? null : book.optJSONObject("lastReadLocation");
            String bookId = book == null ? "" : book.optString("id");
            if (location != null && location.has("timestamp") && !data.subscriptionsOf(user.id, bookId).isEmpty()) {
                String key = user.id + "/" + bookId;
                if (isNewer(location, data.lastRead.get(key))) {
                    data.lastRead.put(key, location.toString());
                }
            }
        }
        JSONArray memberships = new JSONArray();
        for (ReaderData.Membership m : user.memberships.values()) {
            JSONObject membership = new JSONObject();
            membership.put("type", m.type);
            membership.put("name", m.name);
            membership.put("expiry", m.expiry == null ? "-1" : ReaderData.formatDate(m.expiry));
            membership.put("status", m.expiry == null || m.expiry > now ? "active" : "expired");
            membership.put(Constants.drmMobileKey, m.drmMobileEnabled);
            membership.put(Constants.maxBorrowsKey, m.maxBooksAllowed);
            memberships.put(membership);
        }
        JSONArray books = new JSONArray();
        for (ReaderData.Book book : data.booksOf(user.id)) {
            books.put(bookJson(user, book, now, false));
        }
        JSONObject out = new JSONObject();
        out.put("membership", memberships);
        out.put("books", books);
        return json(200, out);
    }

    private static boolean isNewer(JSONObject location, String stored) {
        if (stored == null) {
            return true;
        }
        try {
            String a = location.optString("timestamp");
            String b = new JSONObject(stored).optString("timestamp");
            try {
                return Double.parseDouble(a) > Double.parseDouble(b);
            } catch (NumberFormatException e) {
                return a.compareTo(b) > 0;
            }
        } catch (JSONException e) {
            return true;
        }
    }

    /** A book as the bookshelf (and, for details, the book details) answer it for this user. */
    private JSONObject bookJson(ReaderData.User user, ReaderData.Book book, long now, boolean details) throws JSONException {
        List<ReaderData.Subscription> subs = data.subscriptionsOf(user.id, book.id);
        boolean revoked = data.isRevoked(user.id, book.id);
        JSONArray subscriptions = new JSONArray();
        long latest = 0;
        for (ReaderData.Subscription sub : subs) {
            JSONObject s = new JSONObject();
            s.put("id", sub.id);
            s.put("type", sub.type);
            s.put("status", sub.expiry > now ? "active" : "expired");
            s.put("expiry", ReaderData.formatDate(sub.expiry));
            s.put("startDate", ReaderData.formatDate(sub.start));
            s.put("accessLevel", sub.accessLevel);
            s.put("isSample", sub.sample);
            subscriptions.put(s);
            latest = Math.max(latest, sub.expiry);
        }
        JSONObject b = new JSONObject();
        b.put("id", book.id);
        b.put("title", book.title);
        b.put("cover", baseUrl + "/files/covers/" + book.id + ".png");
        b.put("isbn", book.isbn);
        b.put("author", book.author);
        b.put("publisher", book.publisher);
        b.put("copyright", book.copyright);
        b.put("description", book.description);
        b.put("expiry", latest == 0 ? "" : ReaderData.formatDate(latest));
        b.put("src_url", baseUrl + "/files/content/" + book.id);
        b.put("package_doc_path", packageDocPath);
        b.put("download_url", baseUrl + "/files/books/" + book.isbn + ".epub");
        // the key goes only with access
        b.put("encryptionKey", data.hasAccess(user.id, book.id, now) ? BookFiles.encodeKey(book.passPhrase) : "");
        String location = data.lastRead.get(user.id + "/" + book.id);
        if (!details) {
            b.put("lastReadLocation", location == null ? "" : location);
        } else if (location != null && location.trim().startsWith("{")) {
            b.put("lastReadLocation", new JSONObject(location));
        }
        b.put("groups", new JSONArray());
        b.put("totalGroups", "0");
        b.put("pendingInvites", 0);
        b.put("opcr_url", baseUrl + "/files/content/" + book.id + "/");
        b.put("bookStatus", revoked ? 3 : 1);
        b.put("revokeMessage", revoked ? book.revokeMessage : "");
        b.put("version", book.version);
        b.put("subscriptions", subscriptions);
        b.put("isSearchDBEncrypted", false);
        b.put("glossaryDefined", true);
        groups.bookFields(b, user, book.id);
        return b;
    }

    private Answer plan(ReaderData.User user, String planId) throws Exception {
        ReaderData.Plan plan = data.plans.get(planId);
        if (plan == null) {
            throw fail(404, "34", "No such plan.");
        }
        JSONArray books = new JSONArray();
        for (String bookId : plan.bookIds) {
            if (!data.subscriptionsOf(user.id, bookId).isEmpty()) {
                books.put(bookId);
            }
        }
        JSONObject out = new JSONObject();
        out.put("planId", plan.planId);
        out.put("subjectName", plan.subjectName);
        out.put("listOfBooks", books);
        return json(200, out);
    }

    private Answer redeem(ReaderData.User user, JSONObject in) throws Exception {
        long now = System.currentTimeMillis();
        ReaderData.AccessCode code = data.accessCodes.get(in.optString("code", "").trim().toUpperCase(Locale.ROOT));
        if (code == null) {
            throw fail(404, "33", "This access code is not valid.");
        }
        if (code.validUntil <= now) {
            throw fail(410, "19", "This access code has expired.");
        }
        JSONObject out = success("The access code was redeemed.");
        if (code.membership != null) {
            ReaderData.Membership held = user.memberships.get(code.membership.getString("type"));
            if (held != null && (held.expiry == null || held.expiry > now)) {
                throw fail(409, "21", "You already have this membership.");
            }
            out.put("membership", data.addMembership(user, code.membership, now).type);
            return json(200, out);
        }
        String bookId = in.optString("bookId", "");
        if (!bookId.isEmpty() && !bookId.equals(code.bookId)) {
            throw fail(400, "34", "This access code is for another book.");
        }
        for (ReaderData.Subscription sub : data.subscriptionsOf(user.id, code.bookId)) {
            if (sub.type.equals(code.type) && ReaderData.isActive(sub, now)) {
                throw fail(409, "21", "This book is already on your shelf.");
            }
        }
        ReaderData.Membership membership = user.memberships.get(code.type);
        if (membership == null || (membership.expiry != null && membership.expiry <= now)) {
            throw fail(403, "20", "You have no active " + code.type + " membership for this code.");
        }
        if (code.type.equals("library")) {
            int limit = membership.maxBooksAllowed < 0 ? Constants.defaultLimit : membership.maxBooksAllowed;
            int borrowed = 0;
            for (ReaderData.Subscription sub : data.subscriptionsOf(user.id, null)) {
                if (sub.type.equals("library") && ReaderData.isActive(sub, now)) {
                    borrowed++;
                }
            }
            if (borrowed >= limit) {
                throw fail(403, "20", "You have borrowed as many books as your library allows (" + limit + ").");
            }
        }
        ReaderData.Subscription sub = new ReaderData.Subscription();
        sub.id = data.newId("s");
        sub.userId = user.id;
        sub.bookId = code.bookId;
        sub.type = code.type;
        sub.accessLevel = code.accessLevel;
        sub.start = now;
        sub.expiry = code.days == null ? ReaderData.NEVER : now + code.days * ReaderData.DAY;
        // one subscription per book and type: a held one (expired) is renewed in its place, under its id
        int held = -1;
        for (ReaderData.Subscription old : data.subscriptionsOf(user.id, code.bookId)) {
            if (old.type.equals(code.type)) {
                held = data.subscriptions.indexOf(old);
                sub.id = old.id;
            }
        }
        if (held < 0) {
            data.subscriptions.add(sub);
        } else {
            data.subscriptions.set(held, sub);
        }
        out.put("bookId", sub.bookId);
        out.put("subscriptionId", sub.id);
        return json(200, out);
    }

    private Answer returnBook(ReaderData.User user, JSONObject in) throws Exception {
        String id = in.optString("subscriptionId", "");
        for (ReaderData.Subscription sub : data.subscriptionsOf(user.id, null)) {
            if (sub.id.equals(id) && sub.type.equals("library")) {
                data.subscriptions.remove(sub);
                return json(200, success("The book was returned."));
            }
        }
        throw fail(404, "20", "This book is not borrowed from the library.");
    }

    private Answer lastRead(ReaderData.User user, String bookId, String body) throws Exception {
        if (data.subscriptionsOf(user.id, bookId).isEmpty()) {
            throw fail(404, "34", "This book is not on your shelf.");
        }
        if (body.trim().isEmpty()) {
            throw fail(400, "29", "No reading position was sent.");
        }
        data.lastRead.put(user.id + "/" + bookId, body.trim());
        return json(200, success("The reading position was saved."));
    }

    private Answer details(ReaderData.User user, String bookId, boolean ignoreSubscriptionCheck) throws Exception {
        long now = System.currentTimeMillis();
        ReaderData.Book book = data.books.get(bookId);
        if (book == null) {
            throw fail(404, "34", "No such book.");
        }
        if (!ignoreSubscriptionCheck) {
            if (data.subscriptionsOf(user.id, bookId).isEmpty()) {
                throw fail(403, "34", "This book is not on your shelf.");
            }
            if (!data.hasAccess(user.id, bookId, now)) {
                String message = data.isRevoked(user.id, bookId) ? book.revokeMessage : "";
                throw fail(403, "34", message.isEmpty() ? "Your access to this book has ended." : message);
            }
        }
        return json(200, bookJson(user, book, now, true));
    }

    private Answer sync(ReaderData.User user, String bookId, JSONObject in) throws Exception {
        requireOnShelf(data, user, bookId);
        if (in.has("syncData")) {
            in = parse(in.getString("syncData"));
        }
        long since;
        try {
            since = Long.parseLong(in.optString("lastSyncTime", "0").trim());
        } catch (NumberFormatException e) {
            since = 0;
        }
        long now = System.currentTimeMillis();
        ReaderData.SyncState state = data.syncState(user.id, bookId);
        Set<String> sentIds = new HashSet<>();
        JSONArray list = in.optJSONArray("annotations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject annotation = list.optJSONObject(i);
            String id = annotation == null ? "" : annotation.optString("id");
            if (!id.isEmpty()) {
                state.annotations.put(id, annotation);
                state.annotationTimes.put(id, now);
                state.deletedAnnotations.remove(id);
                sentIds.add(id);
            }
        }
        list = in.optJSONArray("deletedAnnotations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            String id = item != null ? item.optString("id") : list.optString(i);
            state.annotations.remove(id);
            state.annotationTimes.remove(id);
            state.deletedAnnotations.put(id, now);
            sentIds.add(id);
        }
        list = in.optJSONArray("bookmarks");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject bookmark = list.optJSONObject(i);
            String id = bookmark == null ? "" : bookmark.optString("id");
            if (id.isEmpty()) {
                continue;
            }
            if (bookmark.optBoolean("isDeleted")) {
                state.bookmarks.remove(id);
            } else {
                bookmark.put("isDirty", false);
                state.bookmarks.put(id, bookmark);
            }
        }
        list = in.optJSONArray("deletedBookmarks");
        for (int i = 0; list != null && i < list.length(); i++) {
            state.bookmarks.remove(list.optString(i));
        }
        if (in.optJSONObject("settings") != null) {
            state.settings = in.optJSONObject("settings");
        }
        // The annotations just sent come back too: the app stores what the server answers as synced.
        JSONArray annotations = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : state.annotations.entrySet()) {
            if (state.annotationTimes.get(entry.getKey()) > since) {
                annotations.put(entry.getValue());
            }
        }
        JSONArray deleted = new JSONArray();
        for (Map.Entry<String, Long> entry : state.deletedAnnotations.entrySet()) {
            if (entry.getValue() > since && !sentIds.contains(entry.getKey())) {
                deleted.put(entry.getKey());
            }
        }
        JSONObject out = new JSONObject();
        out.put("lastSyncTime", String.valueOf(now));
        out.put("annotations", annotations);
        if (deleted.length() > 0) {
            out.put("deletedAnnotations", deleted);
        }
        out.put("bookmarks", new JSONArray(state.bookmarks.values()));
        out.put("settings", state.settings);
        return json(200, out);
    }

    /** Keeps the media file of one of the user's annotations (a recording, or one file of a file annotation). */
    private Answer media(ReaderData.User user, String bookId, String contentType, byte[] raw) throws Exception {
        requireOnShelf(data, user, bookId);
        Map<String, byte[]> parts = multipart(contentType, raw);
        String annotationId = parts.containsKey("annotationId") ? new String(parts.get("annotationId"), StandardCharsets.UTF_8) : "";
        if (!parts.containsKey("filename") || annotationId.isEmpty()) {
            throw fail(400, "29", "No file or annotation was sent.");
        }
        String fileId = parts.containsKey("fileId") ? new String(parts.get("fileId"), StandardCharsets.UTF_8) : "";
        media.put(user.id + "/" + bookId + "/" + annotationId + "/" + fileId, parts.get("filename"));
        JSONObject out = new JSONObject();
        out.put("error", "0");
        out.put("message", "The file was uploaded.");
        return json(200, out);
    }

    private Answer invite(String code, String token) throws Exception {
        ReaderData.Invite invite = data.invites.get(code);
        if (invite == null) {
            throw fail(404, "33", "This invitation is not valid.");
        }
        String userId = token == null ? null : data.tokens.get(token);
        JSONObject out = new JSONObject();
        out.put("bookId", invite.bookId);
        out.put("groupId", invite.groupId);
        out.put("hasSubscription", userId != null && data.hasAccess(userId, invite.bookId, System.currentTimeMillis()));
        return json(200, out);
    }

    // ---- files ----

    private Answer file(String[] p) throws Exception {
        String name = p[2];
        if (p[1].equals("users") && p.length == 3 && name.endsWith(".png")
                && data.users.containsKey(name.substring(0, name.length() - 4))) {
            return found(Files.readAllBytes(data.folder.resolve("user.png")), "image/png");
        }
        if (p[1].equals("covers") && p.length == 3 && name.endsWith(".png")
                && data.books.containsKey(name.substring(0, name.length() - 4))) {
            Path cover = data.folder.resolve("covers").resolve(name);
            if (Files.exists(cover)) {
                return found(Files.readAllBytes(cover), "image/png");
            }
        }
        if (p[1].equals("books") && p.length == 3) {
            for (ReaderData.Book book : data.books.values()) {
                if (name.equals(book.isbn + ".epub")) {
                    return found(book.file, "application/epub+zip");
                }
                if (name.equals(book.isbn + Constants.dbExtension)) {
                    return found(searchDb, "application/octet-stream");
                }
            }
        }
        if (p[1].equals("content") && data.books.containsKey(name)) {
            // the book's files, under its online base (opcr_url)
            Path file = bookTree.resolve(String.join("/", java.util.Arrays.copyOfRange(p, 3, p.length))).normalize();
            if (file.startsWith(bookTree) && Files.isRegularFile(file)) {
                String type = URLConnection.guessContentTypeFromName(file.toString());
                return found(Files.readAllBytes(file), type == null ? "application/xhtml+xml" : type);
            }
        }
        throw fail(404, "404", "No such file.");
    }

    // ---- helpers ----

    /** Refuses a book the server doesn't have or the user has no subscription to. */
    static void requireOnShelf(ReaderData data, ReaderData.User user, String bookId) throws Failure {
        if (!data.books.containsKey(bookId) || data.subscriptionsOf(user.id, bookId).isEmpty()) {
            throw fail(404, "34", "This book is not on your shelf.");
        }
    }

    static void expect(String method, String wanted) throws Failure {
        if (!method.equals(wanted)) {
            throw fail(405, "405", "Use " + wanted + " here.");
        }
    }

    private static JSONObject parse(String body) throws Failure {
        if (body.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw fail(400, "29", "The request is not valid JSON.");
        }
    }

    static JSONObject success(String message) throws JSONException {
        JSONObject out = new JSONObject();
        out.put(Constants.successKey, "true");
        out.put("message", message);
        return out;
    }

    static Failure fail(int status, String code, String message) {
        return new Failure(error(status, code, message));
    }

    private static Answer error(int status, String code, String message) {
        JSONObject out = new JSONObject();
        try {
            out.put("error", code);
            out.put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json(status, out);
    }

    static Answer json(int status, JSONObject body) {
        return new Answer(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Answer found(byte[] body, String type) {
        return new Answer(200, type, body);
    }

    /** The parts of a multipart/form-data body: each part's name and its bytes as sent. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) throws Failure {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw fail(400, "29", "Send the file as multipart/form-data.");
        }
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int next = indexOf(body, boundary, start + boundary.length);
            int headEnd = indexOf(body, blank, start + boundary.length);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start + boundary.length, headEnd - start - boundary.length, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + blank.length, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        for (int i = Math.max(0, from); i <= in.length - what.length; i++) {
            int j = 0;
            while (j < what.length && in[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }

    private static PrivateKey readPrivateKey(Path pem) throws Exception {
        String text = new String(Files.readAllBytes(pem), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(text.trim())));
    }
}
