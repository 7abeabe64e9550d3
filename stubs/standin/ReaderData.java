// Stand-in for the reader service's records (users, devices, sessions, recovery codes, books,
// memberships, subscriptions, access codes, invites, plans, reading positions and synced
// annotations), which can't be had: held in memory and seeded at start from
// stubs/standin/data/seed.json. Day counts in the seed are relative to the start.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ReaderData {

    static final long DAY = 24L * 60 * 60 * 1000;
    /** The end of a subscription that has none: the app shows no expiry for a date in 2599. */
    static final long NEVER;

    static {
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2599, Calendar.DECEMBER, 31, 23, 59, 59);
        NEVER = end.getTimeInMillis();
    }

    static final class User {
        String id, userName, password, name, role, organizationCode, ssoToken;
        int maxDevices;
        final Set<String> devices = new LinkedHashSet<>();
        final Set<String> oneTimePassCodes = new LinkedHashSet<>();
        final Map<String, Membership> memberships = new LinkedHashMap<>();
    }

    static final class Membership {
        String type, name;
        /** null: no end ("-1" to the app) */
        Long expiry;
        boolean drmMobileEnabled;
        int maxBooksAllowed;
    }

    static final class Book {
        String id, isbn, title, author, publisher, copyright, description, version, revokeMessage;
        /** the pass phrase of this book's file, made at start */
        String passPhrase;
        byte[] file;
    }

    static final class Subscription {
        String id, userId, bookId, type, accessLevel;
        long start, expiry;
        boolean sample, revoked;
    }

    static final class AccessCode {
        String code, bookId, type, accessLevel;
        /** days of access the code gives; null: no end */
        Integer days;
        long validUntil;
        /** set for a code that grants a membership instead of a book */
        JSONObject membership;
    }

    static final class Invite {
        String code, bookId, groupId;
    }

    static final class Plan {
        String planId, subjectName;
        final List<String> bookIds = new ArrayList<>();
    }

    /** What one user synced for one book. */
    static final class SyncState {
        final Map<String, JSONObject> annotations = new LinkedHashMap<>();
        final Map<String, Long> annotationTimes = new HashMap<>();
        final Map<String, Long> deletedAnnotations = new LinkedHashMap<>();
        final Map<String, JSONObject> bookmarks = new LinkedHashMap<>();
        JSONObject settings = new JSONObject();
    }

    final long startTime = System.currentTimeMillis();
    final SecureRandom random = new SecureRandom();
    final Path folder;
    String minAppVersion;
    JSONObject newUser;
    final Map<String, String> organizations = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Book> books = new LinkedHashMap<>();
    final List<Subscription> subscriptions = new ArrayList<>();
    /** the subscriptions as seeded, for ReaderServer.restoreShelves */
    final List<Subscription> seededSubscriptions = new ArrayList<>();
    final Map<String, AccessCode> accessCodes = new LinkedHashMap<>();
    final Map<String, Invite> invites = new LinkedHashMap<>();
    final Map<String, Plan> plans = new LinkedHashMap<>();
    /** access token -> user id */
    final Map<String, String> tokens = new HashMap<>();
    /** recovery code -> user id */
    final Map<String, String> recoveryCodes = new HashMap<>();
    /** user name (lower case) -> the recovery code last "mailed" to that user */
    final Map<String, String> mailbox = new HashMap<>();
    /** user id + "/" + book id -> the reading position last stored */
    final Map<String, String> lastRead = new HashMap<>();
    final Map<String, SyncState> sync = new HashMap<>();
    /** the seed's groups, which GroupRoutes holds */
    final JSONArray seededGroups;
    private int nextId = 5000;

    ReaderData(Path folder) throws IOException, JSONException {
        this.folder = folder;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(folder.resolve("seed.json")), StandardCharsets.UTF_8));
        minAppVersion = seed.optString("minAppVersion", "0");
        newUser = seed.getJSONObject("newUser");
        JSONArray list = seed.getJSONArray("organizations");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            organizations.put(o.getString("code").toLowerCase(Locale.ROOT), o.getString("id"));
        }
        list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject u = list.getJSONObject(i);
            User user = newUser(u.getString("userId"), u.getString("userName"), u.getString("password"),
                    u.optString("name"), u.optString("role"), u.optString("organizationCode"),
                    u.optInt("maxDevices", 1), u.getJSONArray("memberships"), startTime);
            user.ssoToken = u.optString("ssoToken", null);
            addAll(user.devices, u.optJSONArray("devices"));
            addAll(user.oneTimePassCodes, u.optJSONArray("oneTimePassCodes"));
        }
        list = seed.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            Book book = new Book();
            book.id = b.getString("id");
            book.isbn = b.getString("isbn");
            book.title = b.getString("title");
            book.author = b.optString("author");
            book.publisher = b.optString("publisher");
            book.copyright = b.optString("copyright");
            book.description = b.optString("description");
            book.version = b.optString("version", "1.0.0");
            book.revokeMessage = b.optString("revokeMessage");
            books.put(book.id, book);
        }
        list = seed.getJSONArray("subscriptions");
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            Subscription sub = new Subscription();
            sub.id = s.getString("id");
            sub.userId = s.getString("userId");
            sub.bookId = s.getString("bookId");
            sub.type = s.getString("type");
            sub.accessLevel = s.optString("accessLevel", "STUDENT");
            sub.start = startTime + s.optLong("startDays", 0) * DAY;
            sub.expiry = s.isNull("expiryDays") ? NEVER : startTime + s.getLong("expiryDays") * DAY;
            sub.sample = s.optBoolean("isSample");
            sub.revoked = s.optBoolean("revoked");
            subscriptions.add(sub);
        }
        seededSubscriptions.addAll(subscriptions);
        list = seed.getJSONArray("accessCodes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            AccessCode code = new AccessCode();
            code.code = c.getString("code");
            code.bookId = c.optString("bookId", null);
            code.type = c.optString("type", null);
            code.accessLevel = c.optString("accessLevel", "STUDENT");
            code.days = c.isNull("days") ? null : Integer.valueOf(c.getInt("days"));
            code.validUntil = startTime + c.optLong("validDays", 365) * DAY;
            code.membership = c.optJSONObject("membership");
            accessCodes.put(code.code.toUpperCase(Locale.ROOT), code);
        }
        list = seed.getJSONArray("invites");
        for (int i = 0; i < list.length(); i++) {
            JSONObject v = list.getJSONObject(i);
            Invite invite = new Invite();
            invite.code = v.getString("code");
            invite.bookId = v.getString("bookId");
            invite.groupId = v.getString("groupId");
            invites.put(invite.code, invite);
        }
        list = seed.getJSONArray("plans");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            Plan plan = new Plan();
            plan.planId = p.getString("planId");
            plan.subjectName = p.optString("subjectName");
            addAll(plan.bookIds, p.getJSONArray("bookIds"));
            plans.put(plan.planId, plan);
        }
        list = seed.optJSONArray("groups");
        seededGroups = list == null ? new JSONArray() : list;
    }

    static void addAll(java.util.Collection<String> to, JSONArray from) {
        for (int i = 0; from != null && i < from.length(); i++) {
            to.add(from.optString(i));
        }
    }

    String newId(String prefix) {
        return prefix + (nextId++);
    }

    String newToken() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }

    User newUser(String id, String userName, String password, String name, String role, String organizationCode,
            int maxDevices, JSONArray memberships, long from) throws JSONException {
        User user = new User();
        user.id = id;
        user.userName = userName;
        user.password = password;
        user.name = name;
        user.role = role;
        user.organizationCode = organizationCode;
        user.maxDevices = maxDevices;
        for (int i = 0; i < memberships.length(); i++) {
            addMembership(user, memberships.getJSONObject(i), from);
        }
        users.put(id, user);
        return user;
    }

    Membership addMembership(User user, JSONObject m, long from) throws JSONException {
        Membership membership = new Membership();
        membership.type = m.getString("type");
        membership.name = m.optString("name", membership.type);
        membership.expiry = m.isNull("expiryDays") ? null : Long.valueOf(from + m.getLong("expiryDays") * DAY);
        membership.drmMobileEnabled = m.optBoolean("drmMobileEnabled", true);
        membership.maxBooksAllowed = m.optInt("maxBooksAllowed", -1);
        user.memberships.put(membership.type, membership);
        return membership;
    }

    User findByUserName(String userName) {
        for (User user : users.values()) {
            if (user.userName.equalsIgnoreCase(userName.trim())) {
                return user;
            }
        }
        return null;
    }

    List<Subscription> subscriptionsOf(String userId, String bookId) {
        List<Subscription> found = new ArrayList<>();
        for (Subscription sub : subscriptions) {
            if (sub.userId.equals(userId) && (bookId == null || sub.bookId.equals(bookId))) {
                found.add(sub);
            }
        }
        return found;
    }

    /** The user's books, in the order their first subscriptions were made. */
    List<Book> booksOf(String userId) {
        Set<String> ids = new LinkedHashSet<>();
        for (Subscription sub : subscriptionsOf(userId, null)) {
            ids.add(sub.bookId);
        }
        List<Book> found = new ArrayList<>();
        for (String id : ids) {
            found.add(books.get(id));
        }
        return found;
    }

    static boolean isActive(Subscription sub, long now) {
        return !sub.revoked && sub.start <= now && sub.expiry > now;
    }

    /** Revoked when every subscription the user holds for the book is revoked. */
    boolean isRevoked(String userId, String bookId) {
        List<Subscription> subs = subscriptionsOf(userId, bookId);
        for (Subscription sub : subs) {
            if (!sub.revoked) {
                return false;
            }
        }
        return !subs.isEmpty();
    }

    boolean hasAccess(String userId, String bookId, long now) {
        for (Subscription sub : subscriptionsOf(userId, bookId)) {
            if (isActive(sub, now)) {
                return true;
            }
        }
        return false;
    }

    SyncState syncState(String userId, String bookId) {
        return sync.computeIfAbsent(userId + "/" + bookId, k -> new SyncState());
    }

    /** The app's date format (AppUtils.parseDate). */
    static String formatDate(long time) {
        return new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Locale.US).format(new Date(time));
    }

    /** Compares dotted version numbers part by part, e.g. "1.0.9" < "1.0.10". */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parseLong(x[i]) : 0;
            long q = i < y.length ? parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
