// Stand-in for the reader service's groups, which can't be had: the group paths of
// com.tordenex.main.config.ApiUrls, handed here by ReaderServer ({b} book id, {g} group id):
//   GET    /books/{b}/groups?groups=ids    the user's groups of the book: subscribedGroups (those not
//                                          among the ids sent) and unsubscribedGroups (sent ids the
//                                          user is no longer in)
//   POST   /books/{b}/groups               create a group {title, lastModifiedTime} (instructors)
//   POST   /books/{b}/groups/join/{code}   join by the group's code
//   POST   /books/{b}/groups/{g}/exit      leave
//   POST   /books/{b}/groups/{g}/invites   invite {userEmails} (owners); sending again re-opens an
//                                          invitation that was rejected
//   POST   /books/{b}/invites/{g}          answer the invitation to group g {accept}
//   GET    /groups/{g}                     title, code, owners, invitedMembers (with "rejected"),
//                                          subscribers
//   PUT    /groups/{g}                     edit {title, deletedUsers, deletedInvites,
//                                          lastModifiedTime} (owners); the owners and subscribers
//                                          the app sends are its view of the members, and the
//                                          server keeps its own
//   DELETE /groups/{g}                     delete (owners)
// and the groups of the bookshelf's and the book details' answers (groups, totalGroups,
// pendingInvites). Groups are held in memory, seeded from "groups" of seed.json, plus each user's
// own group of each book (groupType "private": the primary group of the user's annotations); an
// invitation is held by e-mail address. Errors are {"error": code, "message": text} with codes the app's
// ErrorCodeHandler routes: 29 a request without what it needs, 33 no such group, code or
// invitation, 34 a book not on the user's shelf, 21 already a member, 1002 not allowed.
package standin;

import com.tordenex.tracking.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import standin.ReaderServer.Answer;
import standin.ReaderServer.Failure;

import static standin.ReaderServer.expect;
import static standin.ReaderServer.fail;
import static standin.ReaderServer.json;
import static standin.ReaderServer.success;

final class GroupRoutes {

    static final class Group {
        String id, bookId, title, groupType, code, lastModifiedTime;
        final List<String> owners = new ArrayList<>();
        final List<String> subscribers = new ArrayList<>();
        /** e-mail (lower case) -> whether the invitation was rejected */
        final Map<String, Boolean> invitations = new LinkedHashMap<>();
    }

    private final ReaderData data;
    private final Map<String, Group> groups = new LinkedHashMap<>();

    GroupRoutes(ReaderData data) throws JSONException {
        this.data = data;
        restore();
    }

    /** Puts the groups back as seeded. */
    void restore() throws JSONException {
        groups.clear();
        JSONArray seed = data.seededGroups;
        for (int i = 0; i < seed.length(); i++) {
            JSONObject s = seed.getJSONObject(i);
            Group group = new Group();
            group.id = s.getString("id");
            group.bookId = s.getString("bookId");
            group.title = s.getString("title");
            group.groupType = s.optString("groupType", "study");
            group.code = s.getString("code");
            group.lastModifiedTime = timestamp(data.startTime + s.optLong("lastModifiedDays", 0) * ReaderData.DAY);
            ReaderData.addAll(group.owners, s.getJSONArray("owners"));
            ReaderData.addAll(group.subscribers, s.optJSONArray("subscribers"));
            JSONArray invitations = s.optJSONArray("invitations");
            for (int j = 0; invitations != null && j < invitations.length(); j++) {
                JSONObject v = invitations.getJSONObject(j);
                group.invitations.put(v.getString("email").toLowerCase(Locale.ROOT), v.optBoolean("rejected"));
            }
            groups.put(group.id, group);
        }
    }

    /** Whether the path, split at "/", is a group path. */
    static boolean handles(String[] p) {
        return (p[0].equals("books") && p.length >= 3 && (p[2].equals("groups") || (p[2].equals("invites") && p.length == 4)))
                || (p[0].equals("groups") && p.length == 2);
    }

    Answer route(String method, String[] p, String query, ReaderData.User user, JSONObject in) throws Failure, JSONException {
        if (p[0].equals("groups")) {
            Group group = find(p[1]);
            switch (method) {
                case "GET":
                    return json(200, details(member(group, user)));
                case "PUT":
                    return edit(owned(group, user), in);
                case "DELETE":
                    groups.remove(owned(group, user).id);
                    return json(200, success("The group was deleted."));
                default:
                    throw fail(405, "405", "Use GET, PUT or DELETE here.");
            }
        }
        String bookId = p[1];
        ReaderServer.requireOnShelf(data, user, bookId);
        if (p[2].equals("invites")) {
            expect(method, "POST");
            return answerInvitation(inBook(find(p[3]), bookId), user, in.optBoolean("accept"));
        }
        if (p.length == 3) {
            if (method.equals("GET")) {
                return list(bookId, user, query);
            }
            expect(method, "POST");
            return create(bookId, user, in);
        }
        if (p.length == 5 && p[3].equals("join")) {
            expect(method, "POST");
            return join(bookId, user, p[4]);
        }
        if (p.length == 5 && p[4].equals("exit")) {
            expect(method, "POST");
            return leave(inBook(find(p[3]), bookId), user);
        }
        if (p.length == 5 && p[4].equals("invites")) {
            expect(method, "POST");
            return invite(owned(inBook(find(p[3]), bookId), user), in);
        }
        throw fail(404, "404", "The stand-in server has no " + method + " " + String.join("/", p) + ".");
    }

    /** The user's groups of the book into a book of the bookshelf's or the details' answer. */
    void bookFields(JSONObject book, ReaderData.User user, String bookId) throws JSONException {
        ownGroup(user, bookId);
        JSONArray list = book.optJSONArray("groups");
        if (list == null) {
            list = new JSONArray();
        }
        int joined = 0;
        int pending = 0;
        for (Group group : groups.values()) {
            if (!group.bookId.equals(bookId)) {
                continue;
            }
            if (isMember(group, user)) {
                list.put(groupJson(group));
                joined += group.groupType.equals("private") ? 0 : 1;
            } else if (Boolean.FALSE.equals(group.invitations.get(email(user)))) {
                pending++;
            }
        }
        book.put("groups", list);
        book.put("totalGroups", String.valueOf(joined));
        book.put("pendingInvites", pending);
    }

    // ---- the calls ----

    private Answer list(String bookId, ReaderData.User user, String query) throws JSONException {
        ownGroup(user, bookId);
        Set<String> held = new HashSet<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("groups=")) {
                for (String id : decode(pair.substring(7)).split(",")) {
                    if (!id.trim().isEmpty()) {
                        held.add(id.trim());
                    }
                }
            }
        }
        JSONArray subscribed = new JSONArray();
        Set<String> mine = new HashSet<>();
        for (Group group : groups.values()) {
            if (group.bookId.equals(bookId) && isMember(group, user)) {
                mine.add(group.id);
                if (!held.contains(group.id)) {
                    subscribed.put(groupJson(group));
                }
            }
        }
        JSONArray unsubscribed = new JSONArray();
        for (String id : held) {
            if (!mine.contains(id)) {
                unsubscribed.put(id);
            }
        }
        JSONObject out = new JSONObject();
        out.put("subscribedGroups", subscribed);
        out.put("unsubscribedGroups", unsubscribed);
        return json(200, out);
    }

    private Answer create(String bookId, ReaderData.User user, JSONObject in) throws Failure, JSONException {
        if (!isInstructor(user, bookId)) {
            throw fail(403, "1002", "Only instructors can create groups.");
        }
        String title = in.optString("title", "").trim();
        if (title.isEmpty()) {
            throw fail(400, "29", "A group needs a name.");
        }
        Group group = new Group();
        group.id = data.newId("g");
        group.bookId = bookId;
        group.title = title;
        group.groupType = "study";
        group.code = newCode(title);
        group.lastModifiedTime = in.optString("lastModifiedTime", timestamp(System.currentTimeMillis()));
        group.owners.add(user.id);
        groups.put(group.id, group);
        return json(200, groupJson(group));
    }

    private Answer join(String bookId, ReaderData.User user, String code) throws Failure, JSONException {
        String wanted = code.trim();
        for (Group group : groups.values()) {
            if (group.bookId.equals(bookId) && group.code.equalsIgnoreCase(wanted)) {
                if (isMember(group, user)) {
                    throw fail(409, "21", "You are already in this group.");
                }
                group.subscribers.add(user.id);
                group.invitations.remove(email(user));
                return json(200, groupJson(group));
            }
        }
        throw fail(404, "33", "No group of this book has the code " + wanted + ".");
    }

    private Answer answerInvitation(Group group, ReaderData.User user, boolean accept) throws Failure, JSONException {
        if (isMember(group, user)) {
            throw fail(409, "21", "You are already in this group.");
        }
        if (!group.invitations.containsKey(email(user))) {
            throw fail(404, "33", "You have no invitation to this group.");
        }
        if (accept) {
            group.invitations.remove(email(user));
            group.subscribers.add(user.id);
        } else {
            group.invitations.put(email(user), true);
        }
        JSONObject out = groupJson(group);
        out.put(Constants.successKey, "true");
        out.put("message", accept ? "You have joined the group." : "The invitation was declined.");
        return json(200, out);
    }

    private Answer leave(Group group, ReaderData.User user) throws Failure, JSONException {
        if (group.subscribers.remove(user.id)) {
            return json(200, success("You have left the group."));
        }
        if (group.owners.contains(user.id)) {
            if (group.owners.size() == 1) {
                throw fail(403, "1002", "The group's only owner can't leave it; delete it instead.");
            }
            group.owners.remove(user.id);
            return json(200, success("You have left the group."));
        }
        throw fail(404, "33", "You are not in this group.");
    }

    private Answer invite(Group group, JSONObject in) throws Failure, JSONException {
        JSONArray emails = in.optJSONArray("userEmails");
        if (emails == null || emails.length() == 0) {
            throw fail(400, "29", "No e-mail addresses were sent.");
        }
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < emails.length(); i++) {
            String email = emails.optString(i).trim().toLowerCase(Locale.ROOT);
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw fail(400, "29", "This is not an e-mail address: " + emails.optString(i));
            }
            wanted.add(email);
        }
        JSONArray invited = new JSONArray();
        for (String email : wanted) {
            ReaderData.User invitee = data.findByUserName(email);
            if (invitee != null && isMember(group, invitee)) {
                continue;
            }
            group.invitations.put(email, false);
            invited.put(email);
            System.out.println("standin: invitation to group " + group.id + " sent to " + email);
        }
        JSONObject out = success("The invitations were sent.");
        out.put("invited", invited);
        return json(200, out);
    }

    private Answer edit(Group group, JSONObject in) throws Failure, JSONException {
        if (in.has("title")) {
            String title = in.optString("title", "").trim();
            if (title.isEmpty()) {
                throw fail(400, "29", "A group needs a name.");
            }
            group.title = title;
        }
        JSONArray removed = in.optJSONArray("deletedUsers");
        for (int i = 0; removed != null && i < removed.length(); i++) {
            String id = removed.optString(i);
            group.subscribers.remove(id);
            if (group.owners.size() > 1) {
                group.owners.remove(id);
            }
        }
        removed = in.optJSONArray("deletedInvites");
        for (int i = 0; removed != null && i < removed.length(); i++) {
            group.invitations.remove(removed.optString(i).trim().toLowerCase(Locale.ROOT));
        }
        group.lastModifiedTime = in.optString("lastModifiedTime", timestamp(System.currentTimeMillis()));
        JSONObject out = details(group);
        out.put(Constants.successKey, "true");
        out.put("message", "The group was updated.");
        return json(200, out);
    }

    // ---- records ----

    private JSONObject groupJson(Group group) throws JSONException {
        JSONArray owners = new JSONArray();
        for (String id : group.owners) {
            owners.put(new JSONObject().put("id", id).put("name", data.users.get(id).name));
        }
        JSONObject out = new JSONObject();
        out.put("id", group.id);
        out.put("title", group.title);
        out.put("groupType", group.groupType);
        out.put("owners", owners);
        out.put("totalSubscribers", group.subscribers.size());
        out.put("lastModifiedTime", group.lastModifiedTime);
        out.put("groupCode", group.code);
        return out;
    }

    private JSONObject details(Group group) throws JSONException {
        JSONObject out = groupJson(group);
        out.put("owners", people(group.owners));
        out.put("subscribers", people(group.subscribers));
        JSONArray invited = new JSONArray();
        for (Map.Entry<String, Boolean> invitation : group.invitations.entrySet()) {
            ReaderData.User invitee = data.findByUserName(invitation.getKey());
            invited.put(new JSONObject().put("id", invitee == null ? "" : invitee.id)
                    .put("name", invitee == null ? "" : invitee.name).put("email", invitation.getKey())
                    .put("rejected", invitation.getValue().booleanValue()));
        }
        out.put("invitedMembers", invited);
        return out;
    }

    private JSONArray people(List<String> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : ids) {
            ReaderData.User user = data.users.get(id);
            out.put(new JSONObject().put("id", id).put("name", user.name).put("email", user.userName));
        }
        return out;
    }

    /**
     * The user's own group of the book (groupType "private", not counted in totalGroups): the
     * primary group every annotation the user makes is in. Made when first needed.
     */
    private void ownGroup(ReaderData.User user, String bookId) {
        String id = "private-" + user.id + "-" + bookId;
        if (!groups.containsKey(id)) {
            Group group = new Group();
            group.id = id;
            group.bookId = bookId;
            group.title = user.name;
            group.groupType = "private";
            group.code = "";
            group.lastModifiedTime = timestamp(data.startTime);
            group.owners.add(user.id);
            groups.put(id, group);
        }
    }

    // ---- rules ----

    private Group find(String id) throws Failure {
        Group group = groups.get(id);
        if (group == null) {
            throw fail(404, "33", "No such group.");
        }
        return group;
    }

    private static Group inBook(Group group, String bookId) throws Failure {
        if (!group.bookId.equals(bookId)) {
            throw fail(404, "33", "This group belongs to another book.");
        }
        return group;
    }

    private static Group owned(Group group, ReaderData.User user) throws Failure {
        if (!group.owners.contains(user.id)) {
            throw fail(403, "1002", "Only the group's owners can do this.");
        }
        return group;
    }

    private static Group member(Group group, ReaderData.User user) throws Failure {
        if (!isMember(group, user)) {
            throw fail(403, "1002", "You are not in this group.");
        }
        return group;
    }

    private static boolean isMember(Group group, ReaderData.User user) {
        return group.owners.contains(user.id) || group.subscribers.contains(user.id);
    }

    /** Role "2" (instructor), or an instructor's subscription of the book. */
    private boolean isInstructor(ReaderData.User user, String bookId) {
        if ("2".equals(user.role)) {
            return true;
        }
        for (ReaderData.Subscription sub : data.subscriptionsOf(user.id, bookId)) {
            if ("INSTRUCTOR".equals(sub.accessLevel)) {
                return true;
            }
        }
        return false;
    }

    private static String email(ReaderData.User user) {
        return user.userName.toLowerCase(Locale.ROOT);
    }

    /** The title's first letters and digits, a hyphen and a number, not yet used: "TIDEWATC-38". */
    private String newCode(String title) {
        String stem = title.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        stem = stem.isEmpty() ? "GROUP" : stem.substring(0, Math.min(8, stem.length()));
        while (true) {
            String code = stem + "-" + (10 + data.random.nextInt(90));
            boolean used = false;
            for (Group group : groups.values()) {
                used |= group.code.equalsIgnoreCase(code);
            }
            if (!used) {
                return code;
            }
        }
    }

    /** The app's own timestamp form (AppUtils.getCurrentTimestamp). */
    private static String timestamp(long time) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.US).format(new Date(time));
    }

    // ---- helpers ----

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }
}
